package com.soltera.pomaquy.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.facebook.imagepipeline.b.u_2;

public class ImageCacheConfig {

    /**
     * 31457280 = 30 × 1024 × 1024, so 30 MiB for the main disk cache. The smaller one is 10 MiB.
     */
    private static long diskCacheLimit = 31457280L;
    private static long smallDiskCacheLimit = 10485760L;
    private static String cacheDirName = "img_cache";

    public static com.facebook.imagepipeline.d.h createImagePipelineConfig(Context context) {
        com.facebook.imagepipeline.d.h.a_2 config = com.facebook.imagepipeline.d.h.a(context);
        // ARGB_4444 uses 2 bytes per pixel, half of ARGB_8888, at the cost of colour depth.
        config.a(true).a(com.facebook.common.g.d.a())
                .a(Bitmap.Config.ARGB_4444);
        configureBuilder(config, context);
        defaultBase();
        return config.a();
    }

    private static void defaultBase(){
        com.facebook.common.g.d.a().a(new com.facebook.common.g.b() {});
    }

    public static void configureBuilder(com.facebook.imagepipeline.d.h.a_2 config, final Context context) {
        // From Lollipop on, the memory cache gets 10 MiB and 56 entries. Older releases get 8 MiB
        // and 32 entries.
        final boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        final u_2 memoryParams = new u_2(
                lollipop ? 10485760 : 8388608, // Max total size of elements in the cache
                lollipop ? 56 : 32, // Max entries in the cache
                lollipop ? 10485760 : 8388608, // Max total size of elements in eviction queue
                Integer.MAX_VALUE, // Max cache entry size
                Integer.MAX_VALUE);  // Max length of eviction queue

        // Always returns the same params object, so the memory limits stay fixed for the life of
        // the pipeline.
        com.facebook.common.d.k memoryParamsSupplier = new com.facebook.common.d.k() {
            public u_2 a() {
                return memoryParams;
            }

            @Override
            public Object b() {
                return a();
            }
        };
        // The disk cache folder is placed under the parent of the app's cache directory, not
        // inside the cache directory itself.
        config.a(memoryParamsSupplier).a(com.facebook.b.b.c.a(context).a(context.getCacheDir().getParentFile()).a(cacheDirName).b(diskCacheLimit).c(smallDiskCacheLimit).a(209715200L).a());
    }

}

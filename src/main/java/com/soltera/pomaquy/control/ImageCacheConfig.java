/*
 * Builds the Fresco ImagePipelineConfig. createImagePipelineConfig turns on downsampling, uses a
 * no-op memory trim registry, ARGB_4444 bitmaps and Java-side buffers and transcoding. It then
 * passes the builder to configureBuilder for the bitmap memory cache and main disk cache limits,
 * and only then builds. configureBuilder is public, so it can be applied to any builder.
 */
package com.soltera.pomaquy.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

public class ImageCacheConfig {

    /**
     * Disk cache caps in bytes: 31457280 (30 MiB) when disk space is low and 10485760 (10 MiB)
     * when it is very low; the normal cap of 209715200 (200 MiB) is written inline in
     * configureBuilder.
     */
    private static long diskCacheLimit = 31457280L;
    private static long smallDiskCacheLimit = 10485760L;
    private static String cacheDirName = "img_cache";

    public static ImagePipelineConfig createImagePipelineConfig(Context context) {
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(context);
        config.setDownsampleEnabled(true).setMemoryTrimmableRegistry(NoOpMemoryTrimmableRegistry.getInstance())
                .setBitmapsConfig(Bitmap.Config.ARGB_4444)
                // Java byte buffers and Java JPEG transcoding: Fresco's native memory and
                // transcoder libraries aren't there on every host.
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        configureBuilder(config, context);
        // Registers a trimmable whose trim does nothing with the same no-op registry singleton
        // that the builder was given.
        registerNoOpTrimmable();
        return config.build();
    }

    private static void registerNoOpTrimmable(){
        NoOpMemoryTrimmableRegistry.getInstance().registerMemoryTrimmable(new MemoryTrimmable() {
            @Override
            public void trim(MemoryTrimType trimType) {}
        });
    }

    public static void configureBuilder(ImagePipelineConfig.Builder config, final Context context) {
        // On Lollipop and later the bitmap cache gets 10485760 bytes and 56 entries, otherwise
        // 8388608 bytes and 32 entries; the per-entry size and eviction-queue length are
        // effectively unbounded.
        final boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        final MemoryCacheParams memoryParams = new MemoryCacheParams(
                lollipop ? 10485760 : 8388608, // Max total size of elements in the cache
                lollipop ? 56 : 32, // Max entries in the cache
                lollipop ? 10485760 : 8388608, // Max total size of elements in eviction queue
                Integer.MAX_VALUE, // Max cache entry size
                Integer.MAX_VALUE);  // Max length of eviction queue

        // The supplier hands back the same params object on every call, so these limits never
        // change after configuration.
        Supplier<MemoryCacheParams> memoryParamsSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return memoryParams;
            }
        };
        // The disk cache folder, named by cacheDirName, is placed under the parent of the app's
        // cache directory.
        config.setBitmapMemoryCacheParamsSupplier(memoryParamsSupplier).setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context).setBaseDirectoryPath(context.getCacheDir().getParentFile()).setBaseDirectoryName(cacheDirName).setMaxCacheSizeOnLowDiskSpace(diskCacheLimit).setMaxCacheSizeOnVeryLowDiskSpace(smallDiskCacheLimit).setMaxCacheSize(209715200L).build());
    }

}

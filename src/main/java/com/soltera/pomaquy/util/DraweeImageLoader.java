package com.soltera.pomaquy.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.d.j;

public class DraweeImageLoader {

    /**
     * 加载 res 资源图片
     */
    public static void loadResImage(SimpleDraweeView draweeView, Context context,int resID){
        Uri uri = Uri.parse("res://" + context.getPackageName() + "/" +
                resID);
        com.facebook.imagepipeline.k.a_2 request = com.facebook.imagepipeline.k.b.a(uri).n();
        com.facebook.drawee.backends.pipeline.e cb =
                (com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e) com.facebook.drawee.backends.pipeline.c.a()
                .b(request)).a(true)).a(draweeView.getController());
        draweeView.setController(cb.k());
    }

    /**
     * 加载 File 图片
     */
    public static void loadFileImage(SimpleDraweeView draweeView, String filename, int width, int height){
        com.facebook.drawee.d.a_2 hierarchy =
                new com.facebook.drawee.d.b(draweeView.getResources()).t();
        com.facebook.drawee.d.e roundingParams = com.facebook.drawee.d.e.e();
        if(width != 0 && height != 0) {
            roundingParams.a(height, width);
        }
        hierarchy.a(roundingParams);
        draweeView.setHierarchy(hierarchy);

        Uri uri = Uri.parse("file://" + filename);
        com.facebook.imagepipeline.k.a_2 request = com.facebook.imagepipeline.k.b.a(uri).n();
        com.facebook.drawee.backends.pipeline.e cb =
                (com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e) com.facebook.drawee.backends.pipeline.c.a()
                .b(request)).a(draweeView.getController());
        draweeView.setController(cb.k());
    }

    /**
     * 加载 File 图片
     */
    public static void loadFileImageResized(SimpleDraweeView draweeView, String filename, int width, int height, boolean cached){
        Uri uri = Uri.parse("file://" + filename);
        com.facebook.imagepipeline.k.a_2 request =
                com.facebook.imagepipeline.k.b.a(uri).a(new com.facebook.imagepipeline.c.d(width, height)).n();
        com.facebook.drawee.backends.pipeline.e cb =
                (com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e)com.facebook.drawee.backends.pipeline.c.a()
                .b(request)).a(cached)).a(draweeView.getController());
        draweeView.setController(cb.k());
    }

    public static void loadFileImageWithPlaceholder(SimpleDraweeView draweeView, String filename, int width, int height, boolean cached, Drawable placeholder){
        if(!cached){
            j.a().i().c(Uri.parse(filename));
        }

        com.facebook.drawee.d.a_2 hierarchy =
                new com.facebook.drawee.d.b(draweeView.getResources()).t();
        hierarchy.c(placeholder);
        draweeView.setHierarchy(hierarchy);

        Uri uri = Uri.parse(filename);
        com.facebook.imagepipeline.k.a_2 request =
                com.facebook.imagepipeline.k.b.a(uri).a(new com.facebook.imagepipeline.c.d(width, height)).n();
        com.facebook.drawee.backends.pipeline.e cb =
                (com.facebook.drawee.backends.pipeline.e)(
                        (com.facebook.drawee.backends.pipeline.e) com.facebook.drawee.backends.pipeline.c.a()
                        .b(request))
                        .a(draweeView.getController());

        draweeView.setController(cb.k());
    }

    /**
     * 加载 File 图片
     */
    public static void loadFileImageCached(SimpleDraweeView draweeView, String filename, boolean cached){
        Uri uri = Uri.parse("file://" + filename);
        com.facebook.imagepipeline.k.a_2 request = com.facebook.imagepipeline.k.b.a(uri).n();
        com.facebook.drawee.backends.pipeline.e cb =
                (com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e)((com.facebook.drawee.backends.pipeline.e)com.facebook.drawee.backends.pipeline.c.a()
                .b(request)).a(cached)).a(draweeView.getController());
        draweeView.setController(cb.k());
    }
}

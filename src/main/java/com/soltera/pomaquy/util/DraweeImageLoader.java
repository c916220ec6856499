/*
 * Static helpers that point a Fresco SimpleDraweeView at an image. Each builds an ImageRequest
 * from a URI and wraps it in a controller that reuses the view's current one through
 * setOldController. That controller is then set on the view. Some first replace the view's
 * hierarchy to add circular cropping or a placeholder, and some downsample with ResizeOptions or
 * autoplay animations. Fresco must be initialized before any call.
 */
package com.soltera.pomaquy.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class DraweeImageLoader {

    /**
     * 加载 res 资源图片
     */
    public static void loadResImage(SimpleDraweeView draweeView, Context context,int resID){
        Uri uri = Uri.parse("res://" + context.getPackageName() + "/" +
                resID);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        PipelineDraweeControllerBuilder cb = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setAutoPlayAnimations(true).setOldController(draweeView.getController());
        draweeView.setController(cb.build());
    }

    /**
     * 加载 File 图片
     */
    public static void loadFileImage(SimpleDraweeView draweeView, String filename, int width, int height){
        // A fresh hierarchy built with default settings replaces the view's current one, so
        // hierarchy options set earlier on the view are lost.
        GenericDraweeHierarchy hierarchy =
                new GenericDraweeHierarchyBuilder(draweeView.getResources()).build();
        RoundingParams roundingParams = RoundingParams.asCircle();
        // A border is added only when both width and height are nonzero; a zero in either leaves a
        // plain circle.
        if(width != 0 && height != 0) {
            roundingParams.setBorder(height, width);
        }
        hierarchy.setRoundingParams(roundingParams);
        draweeView.setHierarchy(hierarchy);

        Uri uri = Uri.parse("file://" + filename);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        PipelineDraweeControllerBuilder cb = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setOldController(draweeView.getController());
        draweeView.setController(cb.build());
    }

    /**
     * 加载 File 图片
     */
    public static void loadFileImageResized(SimpleDraweeView draweeView, String filename, int width, int height, boolean autoPlay){
        Uri uri = Uri.parse("file://" + filename);
        // ResizeOptions lets the pipeline decode near width by height instead of at full size,
        // which cuts memory for large files.
        ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height)).build();
        PipelineDraweeControllerBuilder cb = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setAutoPlayAnimations(autoPlay).setOldController(draweeView.getController());
        draweeView.setController(cb.build());
    }

    public static void loadFileImageWithPlaceholder(SimpleDraweeView draweeView, String url, int width, int height, boolean cached, Drawable placeholder){
        // Eviction runs before the new request, so a copy already cached for this URI is not
        // reused and the image loads again.
        if(!cached){
            ImagePipelineFactory.getInstance().getImagePipeline().evictFromCache(Uri.parse(url));
        }

        GenericDraweeHierarchy hierarchy =
                new GenericDraweeHierarchyBuilder(draweeView.getResources()).build();
        // The placeholder shows until the image finishes loading.
        hierarchy.setPlaceholderImage(placeholder);
        draweeView.setHierarchy(hierarchy);

        Uri uri = Uri.parse(url);
        ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height)).build();
        PipelineDraweeControllerBuilder cb = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setOldController(draweeView.getController());

        draweeView.setController(cb.build());
    }

    /**
     * 加载 File 图片
     */
    public static void loadFileImageCached(SimpleDraweeView draweeView, String filename, boolean autoPlay){
        // Loads like loadFileImageResized but without resizing, and leaves the view's existing
        // hierarchy untouched.
        Uri uri = Uri.parse("file://" + filename);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        PipelineDraweeControllerBuilder cb = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setAutoPlayAnimations(autoPlay).setOldController(draweeView.getController());
        draweeView.setController(cb.build());
    }
}

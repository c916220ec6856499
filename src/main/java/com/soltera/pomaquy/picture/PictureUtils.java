package com.soltera.pomaquy.picture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

public class PictureUtils {

    /**
     * 创建一个 PictureDrawable
     *
     * @param context  Context
     * @param resId    资源 id
     * @param bgColor  背景色
     * @param fgColor  图标色
     * @param reqWidth 期望宽度
     * @param reqHeight 期望高度
     * @return PictureDrawable
     */
    public static PictureDrawable createDrawable(Context context, int resId, int bgColor, int fgColor, int reqWidth, int reqHeight) {
        // reqWidth and reqHeight are passed to PictureRenderer unchanged. The drawable wraps the
        // holder's Picture only.
        PictureHolder holder = PictureRenderer.create(context.getResources(), resId, bgColor, fgColor, reqWidth, reqHeight);
        return new PictureDrawable(holder.getPicture());
    }

    /**
     * 向 ImageView 插入一张 PictureDrawable
     *
     * @param context   Context
     * @param image     ImageView
     * @param resId     资源 id
     * @param reqWidth  期望宽度
     * @param reqHeight 期望高度
     */
    public static void showPicture(Context context, ImageView image, int resId, int reqWidth, int reqHeight) {
        if (context == null || image == null) return;
        if (resId == 0) {
            image.setImageDrawable(null);
            return;
        }
        int bgColor = Color.BLACK;
        // ARGB string: alpha 0xE6 = 230 of 255, which is about 90% opaque white.
        int fgColor = Color.parseColor("#E6ffffff"); 
        PictureDrawable mPictureDrawable = createDrawable(context, resId, bgColor, fgColor, reqWidth, reqHeight);
        // setLayerType exists only from API 11. A software layer is needed because
        // hardware-accelerated canvases before API 23 cannot draw a Picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        image.setImageDrawable(mPictureDrawable);
    }

    /**
     * 向 ImageView 插入一张 PictureDrawable
     *
     * @param context   Context
     * @param image     ImageView
     * @param resId     资源 id
     * @param bgColor     背景色
     * @param fgColor     图标色
     * @param reqWidth  期望宽度
     * @param reqHeight 期望高度
     */
    public static void showPictureWithStyle(Context context, ImageView image, int resId, int bgColor, int fgColor, int reqWidth, int reqHeight) {
        if (context == null || image == null) return;
        if (resId == 0) {
            image.setImageDrawable(null);
            return;
        }
        PictureDrawable mPictureDrawable = createDrawable(context, resId, bgColor, fgColor, reqWidth, reqHeight);
        // Same layer rule as showPicture; only the colours come from the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        image.setImageDrawable(mPictureDrawable);
    }

}

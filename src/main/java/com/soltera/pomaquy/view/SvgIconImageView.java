/*
 * An image view that draws in a software layer on API 11 and up, and draws a vector resource as
 * its icon through PictureUtils at a square size.
 */
package com.soltera.pomaquy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.soltera.pomaquy.picture.PictureUtils;

public class SvgIconImageView extends ImageView {

    public SvgIconImageView(Context context) {
        this(context, null, 0);
    }

    public SvgIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the software layer is set whichever one code or the
     * inflater calls.
     */
    public SvgIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSoftwareLayer();
    }

    @SuppressLint("NewApi")
    protected void setSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * width is used for both dimensions, so the icon is square; Color.BLACK is always passed ahead
     * of strokeColor.
     */
    public void setIcon(int svgRes,int width, int strokeColor) {
        PictureUtils.showPictureWithStyle(getContext(), this,  svgRes, Color.BLACK, strokeColor, width, width);
    }

}

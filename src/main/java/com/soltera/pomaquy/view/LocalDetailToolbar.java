/*
 * A support Toolbar that, when attached, pads itself below the status bar on API 19 and 20 and on
 * any API replaces its background with a dark-to-clear vertical gradient.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.soltera.pomaquy.util.CommonUtils;

public class LocalDetailToolbar extends Toolbar {
    public LocalDetailToolbar(Context context,AttributeSet attrs){
        super(context,attrs);
    }
    private void applyStatusBarStyle(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
            // The height grows by the status bar height so the added top padding does not squeeze
            // the toolbar's content.
            getLayoutParams().height += statusBarHeight;
            setPadding(0,statusBarHeight,0,0);
        }
        // The gradient runs top to bottom from translucent black to fully transparent.
        int[] colors ={Color.parseColor("#3f000000"),Color.TRANSPARENT};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        setBackgroundDrawable(gradientDrawable);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyStatusBarStyle();
    }
}

/*
 * Grows a RelativeLayout by the status bar height and pads its top by the same amount, once and
 * only on API 19 and 20.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.soltera.pomaquy.util.CommonUtils;

/**
 * 自定义相对布局
 */
public class MyRelativeLayout extends RelativeLayout {

    /**
     * Only tested for being nonzero in onMeasure; the 144dp value itself never enters the height.
     */
    private int baseHeight;
    private boolean paddingApplied;

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseHeight = CommonUtils.dpToPx(context, 144);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (baseHeight != 0 && !paddingApplied) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
                ViewGroup.LayoutParams params = getLayoutParams();
                // Adds to the existing layout height rather than replacing it, so a 200px height
                // with a 50px status bar becomes 250px.
                params.height += statusBarHeight;
                setPadding(0, statusBarHeight, 0, 0);
            }
            paddingApplied = true;
        }
    }
}

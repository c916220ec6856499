/*
 * Adds room for the status bar to a LinearLayout on API 19 and 20 only: on its first measure it
 * sets its layout height to 44dp plus the status bar height and pads its top by the status bar
 * height.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soltera.pomaquy.util.CommonUtils;

/**
 * LinearLayout with correct top padding for toolbars
 * for versions under Android5.
 */
public class MyLinearLayout extends LinearLayout {
    int baseHeight;
    private boolean paddingApplied;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseHeight = CommonUtils.dpToPx(context, 44);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs once, because paddingApplied is set even when the version test fails, so later
        // measure passes skip this block on every version.
        if (baseHeight != 0 && !paddingApplied) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
                ViewGroup.LayoutParams params = getLayoutParams();
                // Written after super.onMeasure, so the new height affects later layout passes,
                // not this one. For example, 44dp at density 2 with a 50px status bar gives 138px.
                params.height = baseHeight + statusBarHeight;
                setPadding(0, statusBarHeight, 0, 0);
            }
            paddingApplied = true;
        }
    }
}

package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.soltera.pomaquy.util.CommonUtils;

/**
 * Top bar for the detail screen. It extends under the status bar and has a dark-to-clear gradient
 * behind it.
 */
public class DetailActionbar extends RelativeLayout {
    public DetailActionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyStatusBarPadding(){
        // There is no upper API bound here, so on API 19 and later a bar of fixed height grows by
        // the status bar height (once: a re-attach finds the padding already there) and pads its
        // content below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
            if (getLayoutParams().height > 0) {
                getLayoutParams().height += statusBarHeight - getPaddingTop();
            }
            setPadding(0,statusBarHeight,0,0);
        }
        // The gradient runs from black at alpha 0x3f (about 25%) at the top to fully transparent
        // at the bottom.
        int[] colors ={Color.parseColor("#3f000000"),Color.TRANSPARENT};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        setBackgroundDrawable(gradientDrawable);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyStatusBarPadding();
    }
}

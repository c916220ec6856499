/*
 * Sizes a logo area to the screen height left over after a reserved height, with a 72dp minimum.
 * It collapses that area to 8dp when the layout's height shrinks by more than 50px, and restores
 * it otherwise. The logo container and image are found by id in onFinishInflate, and each size
 * change is also passed to an optional listener.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;

public class ResizeRelativeLayout extends RelativeLayout {
    private OnResizeListener resizeListener;
    private int minHeight;
    private int availableHeight;
    private int reservedHeight;
    private View logoImage;
    private View logoLayout;
    private int compactHeight;

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        minHeight = CommonUtils.dpToPx(context, 72);
        // Space reserved for the rest of the screen, in pixels: 380dp plus the action bar size
        // dimension plus the status bar height.
        reservedHeight = CommonUtils.dpToPx(context, 380) + (int) context.getResources().getDimension(R.dimen.actionBarSize) + CommonUtils.getStatusBarHeight(context);
        availableHeight = context.getResources().getDisplayMetrics().heightPixels - reservedHeight;

        // Floors the logo area at 72dp: with a 1280px screen and 1300px reserved, the difference
        // is negative, so 72dp is used instead.
        if (availableHeight < minHeight) {
            availableHeight = minHeight;
        }
        compactHeight = CommonUtils.dpToPx(context, 8);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logoLayout = findViewById(R.id.lin_logo);
        logoLayout.getLayoutParams().height = availableHeight;
        logoImage = findViewById(R.id.img_logo);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int dis = oldh - h;
        // dis is in pixels, so the threshold does not scale with density. A first call with oldh 0
        // restores the full height.
        if (dis > 50) {
            // height shrank noticeably: collapse the logo area
            post(new Runnable() {
                @Override
                public void run() {
                    logoLayout.getLayoutParams().height = compactHeight;
                    logoImage.setVisibility(View.GONE);
                    logoLayout.requestLayout();
                }
            });
        } else {
            // otherwise restore the logo area
            post(new Runnable() {
                @Override
                public void run() {
                    logoLayout.getLayoutParams().height = availableHeight;
                    logoImage.setVisibility(View.VISIBLE);
                    logoLayout.requestLayout();
                }
            });
        }
        if (resizeListener != null) {
            resizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public void setOnResizeListener(OnResizeListener listener) {
        resizeListener = listener;
    }

    public interface OnResizeListener {
        void onResize(int w, int h, int oldW, int oldh);
    }
}

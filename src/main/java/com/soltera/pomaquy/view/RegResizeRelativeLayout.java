/*
 * Collapses or restores a logo area when the layout's height changes, and moves a done view to
 * match. onFinishInflate looks up the logo container, the logo image and the done view by id, so
 * all three must be in the inflated layout. onSizeChanged posts the change and reports the new
 * size to an optional listener.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;

/**
 * 注册view 重定义 View类
 */
public class RegResizeRelativeLayout extends RelativeLayout {
    private OnResizeListener resizeListener;
    /**
     * Logo container heights in pixels: shownLogoHeight (72dp) when visible and hiddenLogoHeight
     * (0) when collapsed.
     */
    private int defaultLogoHeight;
    private int shownLogoHeight;
    private int hiddenLogoHeight;
    private View logoLayout;
    private View logoImage;
    private View doneView;

    public RegResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultLogoHeight = CommonUtils.dpToPx(context, 72);
        shownLogoHeight = defaultLogoHeight;
        hiddenLogoHeight = 0;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logoLayout = findViewById(R.id.lin_logo);
        logoLayout.getLayoutParams().height = shownLogoHeight;

        doneView = findViewById(R.id.tv_done);

        logoImage = findViewById(R.id.img_logo);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int dis = oldh - h;
        // dis is in pixels: oldh 1800 and h 1100 give 700, so the logo hides. The first size
        // change has oldh 0, so it, like any growth or a shrink of 50px or less, takes the show
        // branch.
        if (dis > 50) {
            // height shrank noticeably: hide the logo
            post(new Runnable() {
                @Override
                public void run() {
                    logoLayout.getLayoutParams().height = hiddenLogoHeight;
                    logoImage.setVisibility(View.GONE);
                    // requestLayout also marks the parents, so the done view's new top margin is
                    // applied in the same pass. The done view must be a direct child, since its
                    // params are cast to RelativeLayout params.
                    logoLayout.requestLayout();

                    ((LayoutParams) doneView.getLayoutParams()).topMargin = CommonUtils.dpToPx(getContext(), 188);
                }
            });
        } else {
            // otherwise show the logo again
            post(new Runnable() {
                @Override
                public void run() {
                    logoLayout.getLayoutParams().height = shownLogoHeight;
                    logoImage.setVisibility(View.VISIBLE);
                    logoLayout.requestLayout();

                    ((LayoutParams) doneView.getLayoutParams()).topMargin = CommonUtils.dpToPx(getContext(), 260);
                }
            });
        }
        // The listener runs at once, before either posted runnable has changed the logo.
        if (resizeListener != null) {
            resizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

    public interface OnResizeListener {
        void onResize(int w, int h, int oldW, int oldh);
    }
}

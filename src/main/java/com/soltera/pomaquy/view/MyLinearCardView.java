package com.soltera.pomaquy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Card that stacks its children vertically, one below the other.
 */
public class MyLinearCardView extends NoPaddingCardView {


    /**
     * Requires the two-argument constructor path, so the card is configured by the parent's
     * constructor before any child is added.
     */
    public MyLinearCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measure a child view without taking the padding of the parent into account.
     *
     * @param child             the child view to be measured
     * @param parentWidthMeasureSpec  the width measureSpec for this view
     * @param parentHeightMeasureSpec the height measureSpec for this view
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
            int parentHeightMeasureSpec) {
        // Padding 0 means each child gets the full parent spec and may be as wide as the card.
        final LayoutParams lp =
                (LayoutParams) child.getLayoutParams();
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                0, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                0, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
    /**
     * The frame layout runs first so each child has a height, then children are re-placed one
     * below another from y = 0. For example, heights 40 and 60 give tops 0 and 40.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed,left, top, right, bottom);
        int h = 0;
        int num = getChildCount();
        for (int m = 0;m<num;m++){
            View cv = getChildAt(m);
            int ch = cv.getHeight();
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)cv.getLayoutParams();
            cv.layout(mlp.leftMargin, h, right - left, h + ch);
            h += ch;
        }
    }
    /**
     * Width is the spec size as given; height is the sum of measured child heights. For example,
     * 40 + 60 gives 100. Padding and margins add nothing.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxwidth = MeasureSpec.getSize(widthMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        for (int i = 0;i<getChildCount();i++){
            View cv = getChildAt(i);
            height += cv.getMeasuredHeight() ;
        }
        setMeasuredDimension(maxwidth,height);
    }
}

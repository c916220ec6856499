/*
 * A CardView that, whenever layout params with margins are set, shrinks each margin by the view's
 * padding beyond its content padding, so that extra padding sits inside the requested margin.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class NewShareView extends CardView {
    public NewShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void setLayoutParams (ViewGroup.LayoutParams params){
        if (params instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)params;
            // For example, bottomMargin 16 with paddingBottom 10 and contentPaddingBottom 4 gives
            // 10. The params are changed in place, so setting the same object again subtracts
            // again.
            lp.bottomMargin -= getPaddingBottom() - getContentPaddingBottom();
            lp.leftMargin -= getPaddingLeft() - getContentPaddingLeft();
            lp.rightMargin -= getPaddingRight() - getContentPaddingRight();
            lp.topMargin -= getPaddingTop() - getContentPaddingTop();

        }
        super.setLayoutParams(params);
    }
}

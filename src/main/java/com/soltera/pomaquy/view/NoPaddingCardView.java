/*
 * A CardView base for the cards that extend it. It turns off corner-overlap prevention, enables
 * compat padding below API 21, and reduces its margins by whatever padding exceeds its content
 * padding, so that padding sits inside the margin the layout asked for.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Cardview widget that removes the padding inherited on Pre-Android 5.
 */
public class NoPaddingCardView extends CardView {

    public NoPaddingCardView(Context context) {
        super(context);
        configureCard();
    }

    public NoPaddingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureCard();
    }

    public NoPaddingCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureCard();
    }

    /**
     * Called from every constructor after super, so cards built from code and from XML are set up
     * alike.
     */
    private void configureCard() {
        setPreventCornerOverlap(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setUseCompatPadding(true);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Each margin drops by padding minus content padding, changing the params in place; params
        // without margins pass through unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin -= getPaddingBottom() -
                    getContentPaddingBottom();
            ((ViewGroup.MarginLayoutParams) params).leftMargin -= getPaddingLeft() -
                    getContentPaddingLeft();
            ((ViewGroup.MarginLayoutParams) params).rightMargin -= getPaddingRight() -
                    getContentPaddingRight();
            ((ViewGroup.MarginLayoutParams) params).topMargin -= getPaddingTop() -
                    getContentPaddingTop();
        }
        super.setLayoutParams(params);
    }
}

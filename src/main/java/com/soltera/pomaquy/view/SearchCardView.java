/*
 * A NoPaddingCardView that, below API 21, also sets its card elevation and its maximum elevation
 * to zero.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

public class SearchCardView extends NoPaddingCardView {

    public SearchCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureCard();
    }

    /**
     * Private, so it does not override the parent's configureCard; both run, and the parent's runs
     * first, from its own constructor.
     */
    private void configureCard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setCardElevation(0f);
            setMaxCardElevation(0f);
        }
    }

    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
    }
}

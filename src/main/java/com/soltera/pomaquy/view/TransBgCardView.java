/*
 * A card with a transparent background and zero elevation, set once at construction, so it shows
 * neither fill nor shadow.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class TransBgCardView extends NoPaddingCardView {
    public TransBgCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCardBackgroundColor(Color.TRANSPARENT);
        setCardElevation(0);
    }
}

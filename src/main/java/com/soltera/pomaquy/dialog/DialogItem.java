/*
 * Holds a row's text, colour and listener in package fields that BottomDialog reads directly when
 * building the row; the colour defaults to black.
 */
package com.soltera.pomaquy.dialog;

import android.graphics.Color;
import android.view.View;

/**
 * One row of a BottomDialog. A row without a click listener does nothing when tapped.
 */
public class DialogItem {
    String text;
    int textColor = Color.BLACK;
    View.OnClickListener listener;

    public DialogItem(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}

/*
 * A static helper setting a view's vertical translation, which moves the view without a new
 * layout.
 */
package com.soltera.pomaquy.view.observablescrollview.helper;

import android.view.View;

public final class ScrollUtils {

    private ScrollUtils() {
    }

    public static void translateY(View view, float y) {
        view.setTranslationY(y);
    }
}

/*
 * Callback carrying scroll offset, first-scroll flag, drag state and scroll direction.
 */
package com.soltera.pomaquy.control;

import com.soltera.pomaquy.view.observablescrollview.ScrollDirection;

public interface ScrollListener {

    void onScrollChanged(int scrollY, boolean firstScroll, int dragState, ScrollDirection scrollDirection);

}

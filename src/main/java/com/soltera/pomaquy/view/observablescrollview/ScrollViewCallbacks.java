/*
 * Implemented by the listener given to setScrollViewCallbacks; the two motion methods get the
 * direction of the latest scroll when a touch starts and when it ends.
 */
package com.soltera.pomaquy.view.observablescrollview;

/**
 * Scroll and touch events of an {@link ObservableRecyclerView}.
 */
public interface ScrollViewCallbacks {

    /**
     * Called on every scroll with the tracked vertical offset in px. firstScroll is true for the
     * first scroll after a touch down, dragging while the finger is on the list.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent(ScrollDirection scrollDirection);

    void onUpMotionEvent(ScrollDirection scrollDirection);
}

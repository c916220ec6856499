/*
 * Set by ObservableRecyclerView.onScrolled from the sign of dy; nothing there sets it back to
 * STOP.
 */
package com.soltera.pomaquy.view.observablescrollview;

/**
 * Direction of the latest scroll: UP when the content moves up (scrollY grows), DOWN when it
 * moves down, STOP before any scroll.
 */
public enum ScrollDirection {
    STOP,
    UP,
    DOWN
}

/*
 * Adds up the pixels each vertical scroll actually moves, giving callers a running offset from the
 * top without measuring child views.
 */
package com.soltera.pomaquy.control;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager that keeps the distance its content has scrolled.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    private int scrollOffset;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Pixels the content has scrolled toward the end since the top.
     */
    public int getScrollOffset() {
        return scrollOffset;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        // Adds what super really scrolled rather than dy, since scrolling stops at the ends:
        // asking for 300 px with 120 left adds 120.
        scrollOffset += scrolled;
        return scrolled;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        // A jump to position 0 zeroes the offset; jumps elsewhere leave it unchanged.
        if (position == 0) {
            scrollOffset = 0;
        }
    }
}

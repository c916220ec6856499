/*
 * Keeps its own scrollY by summing the dy of each onScrolled call, clamped at 0. A touch down seen
 * in onInterceptTouchEvent sets firstScroll and dragging and reports the last direction; an up or
 * cancel in onTouchEvent clears both and reports again. onScrolled passes the offset and both
 * flags to the callbacks, then clears firstScroll, so only the first scroll after a down is marked
 * first.
 */
package com.soltera.pomaquy.view.observablescrollview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView that tracks its vertical scroll offset and reports scrolls and touches to a
 * {@link ScrollViewCallbacks}. It extends RecyclerView directly: ListLoader reads RecyclerView's
 * private fields through getSuperclass().
 */
public class ObservableRecyclerView extends RecyclerView {
    private ScrollViewCallbacks callbacks;
    private int scrollY;
    private ScrollDirection scrollState = ScrollDirection.STOP;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int getCurrentScrollY() {
        return scrollY;
    }

    public ScrollDirection getCurrenScrollState() {
        return scrollState;
    }

    /**
     * Scrolls so that the tracked offset becomes y; 0 brings the first item back to the top.
     */
    public void scrollVerticallyTo(int y) {
        if (y <= 0) {
            scrollToPosition(0);
        } else {
            // Scrolls by the difference from the tracked offset: at 300, asking for 500 scrolls by
            // 200, and onScrolled then brings the offset to 500.
            scrollBy(0, y - scrollY);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        if (position == 0) {
            // Only position 0 resets the offset; jumps to other positions leave the tracked sum
            // unchanged.
            scrollY = 0;
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy == 0) {
            return;
        }
        // Clamped so the tracked offset never goes below 0.
        scrollY = Math.max(0, scrollY + dy);
        scrollState = dy > 0 ? ScrollDirection.UP : ScrollDirection.DOWN;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        firstScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down is caught here because a child may consume it before this view's
            // onTouchEvent would ever run.
            firstScroll = dragging = true;
            if (callbacks != null) {
                callbacks.onDownMotionEvent(scrollState);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            firstScroll = dragging = false;
            if (callbacks != null) {
                callbacks.onUpMotionEvent(scrollState);
            }
        }
        return super.onTouchEvent(ev);
    }
}

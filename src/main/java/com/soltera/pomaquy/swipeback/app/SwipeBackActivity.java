/*
 * Watches every touch before the views get it. ACTION_DOWN records where the finger started and
 * whether that was inside the left edge strip. ACTION_UP finishes the activity when the finger has
 * moved far enough right, and ACTION_CANCEL ends tracking. Subclasses turn the gesture off by
 * overriding allowsSwipeBack().
 */
package com.soltera.pomaquy.swipeback.app;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

/**
 * An activity the user can close by swiping right from its left edge. A swipe that starts within
 * the edge strip and ends more than a third of the screen width to the right finishes it.
 */
public class SwipeBackActivity extends AppCompatActivity {
    private static final int EDGE_DP = 24;
    private boolean tracking;
    private float startX;

    /**
     * Whether the edge swipe closes this activity.
     */
    public boolean allowsSwipeBack() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (allowsSwipeBack()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = ev.getX();
                    // 24 dp at density 3 makes a 72 px strip.
                    tracking = startX < EDGE_DP * getResources().getDisplayMetrics().density;
                    break;
                case MotionEvent.ACTION_UP:
                    // Only the start and end X count: on a 1080 px wide screen the finger must end
                    // more than 360 px right of its start, whatever it did in between or
                    // vertically.
                    if (tracking && ev.getX() - startX > getResources().getDisplayMetrics().widthPixels / 3f) {
                        tracking = false;
                        finish();
                        // Returning true without calling super keeps this ACTION_UP from reaching
                        // the views.
                        return true;
                    }
                    tracking = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}

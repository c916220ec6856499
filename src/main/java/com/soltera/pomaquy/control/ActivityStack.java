package com.soltera.pomaquy.control;

import android.app.Activity;
import android.util.Log;

import com.soltera.pomaquy.MainActivity;

import java.util.Iterator;
import java.util.Stack;

/**
 * This is the Activity Management class
 */
public class ActivityStack {

    /**
     * Save all the current opening of the Activity's stack.
     */
    private static Stack<Activity> activities;

    /**
     * ActivityStack singleton modle
     */
    private static ActivityStack instance;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private ActivityStack() {}

    /**
     * Get the ActivityStack singleton instance.
     */
    public static ActivityStack getInstance() {
        // Created on first use. There is no locking here.
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Control the number of stack Activity: once more than 11 are open, the first
     * activity past the second one that is not the MainActivity is finished.
     */
    private void trimStack() {
        // Only trims once a push has made the size 12 or more. index is 1-based from the bottom
        // (oldest) and counts MainActivity entries too, so the two oldest entries are always kept
        // and MainActivity is never finished. At most one activity is finished and removed per
        // call, which holds the size at 11 when pushes come one at a time. If every entry past the
        // second is a MainActivity, nothing is removed.
        if (activities != null && activities.size() > 11) {
            int index = 0;
            Iterator<Activity> iterator = activities.iterator();
            while (iterator.hasNext()) {
                Activity item = iterator.next();
                index ++;
                if(item instanceof  MainActivity)continue;
                if (index > 2){
                    item.finish();
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * The shared stack is created lazily on the first push. The new activity goes on top before
     * trimming, so it is never the one removed.
     */
    public void push(Activity info) {
        if (activities == null) {
            activities = new Stack<Activity>();
        }
        activities.add(info);
        trimStack();
    }

    /**
     * this method will clear the current stack.
     * but it doesn't finished all the activity.
     */
    public void clear() {
        // Debug builds log every entry before the stack is emptied.
        if (Logger.isDebug()) {
            for (Activity activity : activities) {
                if (activity != null && !activity.isFinishing()) {
                }
                if(activity != null){
                    Log.e("TAG", "tree activity info:" + activity.toString());
                }
            }
        }
        if (activities != null) {
            activities.clear();
        }
    }

    /**
     * Returns whether the given activity is on top of the stack.
     *
     * @param info
     * @return
     */
    public boolean isTop(Activity info) {
        // A null stack gives false. An existing but empty stack makes Stack.peek throw
        // EmptyStackException.
        if (activities != null && info == activities.peek()) {
            return true;
        }
        return false;
    }

    /**
     * Removed from the activity stack.
     *
     * @param info
     */
    public void remove(Activity info) {
        if (activities != null) {
            // An activity that is not in the stack is ignored.
            activities.remove(info);
        }
    }

    /**
     * get the activity's position from top in activity stack, or -1 if it is not in the stack
     *
     * @param info
     * @return position from top
     */
    public int getPositionFromTop(Activity info) {
        // position is 1-based from the bottom, so the top entry gives 0. With 5 entries and info
        // third from the bottom, the result is 5 - 3 = 2. Matching is by reference, and push must
        // have created the stack first.
        int position = 0;
        boolean isPosCurrent = false;
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            position++;
            Activity  c = iterator.next();
            if (c == info) {
                isPosCurrent = true;
                break;
            }
        }
        return isPosCurrent ? (activities.size() - position) : -1;
    }

}

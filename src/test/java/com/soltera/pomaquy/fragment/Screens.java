/*
 * Shared Robolectric helpers for the list-screen tests. show hosts a fragment in a new
 * FragmentActivity and waitFor polls a condition while draining the main looper, so answers from
 * network threads can land. items counts a list screen's adapter entries and freshDatabase clears
 * CacheDao's shared instance by reflection. Tests call freshDatabase before showing a screen, so
 * the next CacheDao.getInstance builds a new one.
 */
package com.soltera.pomaquy.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.cache.CacheDao;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Shows the app's list screens under Robolectric and waits for what the server sends them.
 */
public final class Screens {

    public interface Condition {
        /**
         * May throw, so conditions can cast views or read fields by reflection without wrapping.
         */
        boolean holds() throws Exception;
    }

    private Screens() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(Condition condition) throws Exception {
        // A 15-second wall-clock deadline. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any sleep, so one that already holds returns at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives network threads time to answer; idling then runs the callbacks they
            // posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The fragment in a new activity; destroy the returned controller at the end of the test. */
    public static ActivityController<FragmentActivity> show(Fragment fragment) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return controller;
    }

    /** Items in the list of a list screen (its RecyclerView "listview"). */
    public static int items(View root) {
        BaseListAdapter adapter = (BaseListAdapter) ((RecyclerView) root.findViewById(R.id.listview)).getAdapter();
        // Returns 0 while the adapter or its items are not set yet, so it can be polled before
        // data arrives. root must contain a RecyclerView with id listview.
        return adapter == null || adapter.getItems() == null ? 0 : adapter.getItems().size();
    }

    /** Each test starts on an empty database (CacheDao keeps the first test's one otherwise). */
    public static void freshDatabase() throws Exception {
        // Sets the private static field "instance" to null.
        Field instance = CacheDao.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

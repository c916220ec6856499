/*
 * Drives list loading through real screens against the stub server. A WaterFallFragment, or a
 * LocalActivity favourites list, is shown and its items are counted. Touch drags scroll to the end
 * to ask for further pages. ApiUrls fields are swapped for unreachable addresses to force
 * failures, and are always restored in finally blocks. A failure is only left to settle once no
 * calls remain. Pages of 10 are assumed throughout.
 */
package com.soltera.pomaquy.loader;

import static com.soltera.pomaquy.fragment.Screens.items;
import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.LocalActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.fragment.Screens;
import com.soltera.pomaquy.fragment.WaterFallFragment;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.view.ErrorView;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * ListLoader driving a channel list (WaterFallFragment) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ListLoaderTest {
    /**
     * The activity holding the channel fragment, destroyed after each test. It stays null in tests
     * that build their own activity.
     */
    private ActivityController<FragmentActivity> host;

    @BeforeClass
    public static void startServer() {
        // The server is started once for the class. These tests reach it only through ApiUrls.
        TestServer.start();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.destroy();
        }
    }

    /** A channel list as its pager shows it: added to an activity and made visible. */
    private View showChannel(int labelId) {
        // A label id of -1 gives a channel with items. Another test uses 424242 for one whose
        // answer is empty.
        WaterFallFragment fragment = WaterFallFragment.newInstance(1, labelId);
        host = Screens.show(fragment);
        // The visible hint is set after the fragment is attached, the way a pager sets it.
        fragment.setUserVisibleHint(true);
        return fragment.getView();
    }

    private static int errorState(View root) {
        return ((ErrorView) root.findViewById(R.id.error_view)).getState();
    }

    /** A finger drags the list up by most of its height and lets go without a fling. */
    private static void dragUp(RecyclerView list) {
        // The finger starts at 90% of the height. With a height of 1000 it starts at 900, then
        // moves through 810, 720 … down to 0.
        float x = list.getWidth() / 2f;
        float from = list.getHeight() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from - i * from / 10, 0));
        }
        // The finger is lifted 2 s after the last move at the same spot. Near-zero speed means the
        // list stops without a fling.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 0, 0));
        // Idling the main looper runs the scroll callbacks that ask for the next page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the list up until it holds more than the given items, at most ten times. */
    private static void dragUntilMoreThan(int shown, View root) throws InterruptedException {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.listview);
        // Each drag waits for its page: a second drag while the answer is on its way asks for one more.
        for (int i = 0; i < 10 && items(root) == shown; i++) {
            dragUp(list);
            // Waits at most 40 × 50 ms, about 2 s, for the item count to change.
            for (int j = 0; j < 40 && items(root) == shown; j++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void firstPageThenTheNextOnScrollingToTheEnd() throws Exception {
        final View root = showChannel(-1);
        // A channel can be pulled to refresh from the start.
        assertTrue(root.findViewById(R.id.swipe_refresh).isEnabled());
        waitFor(() -> items(root) == 10);
        // State 10 is what the error view reports once a page has arrived.
        assertEquals(10, errorState(root));

        dragUntilMoreThan(10, root);
        // Exactly 20 means one more page came, not two.
        assertEquals(20, items(root));
    }

    @Test
    public void aFailedNextPageOfAShownFavouritesListIsAskedForAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A clean store and a logged-in user, so the favourites list holds only what is uploaded
        // next.
        Screens.freshDatabase();
        TestServer.login(context, "13700000251");
        JSONArray favs = new JSONArray();
        for (int id = 1001; id <= 1015; id++) {
            favs.put(new JSONObject().put("id", id).put("isFav", 1));
        }
        Request collect = new Request.Builder().url(ApiUrls.FAVORITES_UPLOAD_URL)
                .post(new FormBody.Builder().add("data", favs.toString()).build()).build();
        // The upload goes through the shared client so the login session is sent. The response is
        // closed unread.
        HttpClientHolder.getInstance().getClient().newCall(collect).execute().close();

        ActivityController<LocalActivity> local = Robolectric.buildActivity(LocalActivity.class,
                new Intent(context, LocalActivity.class).putExtra("_type", 1)).setup();
        final View root = local.get().findViewById(R.id.frame_content);
        try {
            waitFor(() -> items(root) == 10);
            RecyclerView list = (RecyclerView) root.findViewById(R.id.listview);
            String url = ApiUrls.FAVORITES_PAGE_URL;
            // Only the next-page address is broken. The first page has already loaded from the
            // working one.
            ApiUrls.FAVORITES_PAGE_URL = TestServer.unreachableUrl("/api/collect/collection?page=%d");
            try {
                dragUp(list);
                final Dispatcher calls = HttpClientHolder.getInstance().getClient().dispatcher();
                // Waits until the failed request has run and been answered before the address is
                // put back. Restoring it earlier could let the request succeed.
                waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
            } finally {
                ApiUrls.FAVORITES_PAGE_URL = url;
            }
            // The failed page adds nothing.
            assertEquals(10, items(root));

            dragUntilMoreThan(10, root);
            // 15 is the first 10 plus the remaining 5, so the failed second page was asked for
            // again.
            assertEquals(15, items(root));
        } finally {
            local.destroy();
        }
    }

    @Test
    public void anEmptyAnswerShowsTheEmptyState() throws Exception {
        final View root = showChannel(424242);
        waitFor(() -> errorState(root) == 3);
        assertEquals(0, items(root));
    }

    @Test
    public void aFailureShowsTheErrorStateAndRetryLoads() throws Exception {
        String url = ApiUrls.THEME_LIST_URL;
        // The first page must fail. The address is restored only after the error state appears, so
        // the retry below reaches the server.
        ApiUrls.THEME_LIST_URL = TestServer.unreachableUrl("/api/pic/list?id=%d&page=%d");
        final View root;
        try {
            root = showChannel(-1);
            waitFor(() -> errorState(root) == 4);
        } finally {
            ApiUrls.THEME_LIST_URL = url;
        }
        assertEquals(0, items(root));

        // Clicking the error area retries with the working address.
        root.findViewById(R.id.rl_error_view).performClick();
        waitFor(() -> items(root) == 10);
        // Once items arrive, the error view is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.error_view).getVisibility());
    }
}

/*
 * Exercises the search screens against the stub server: hot words, result paging, the title box's
 * length limit, and the saved history. Expected data is fetched directly from the server through
 * the app's own HTTP client, then compared with what the adapters hold. Fragments are found by the
 * tags "history" and "result". Asynchronous work is waited out by idling the main looper in a
 * polling loop.
 */
package com.soltera.pomaquy.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.SearchActivity;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.fragment.SearchFragment;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.SearchInfo;
import com.soltera.pomaquy.testing.TestServer;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s. The looper is idled before each check so posted
     * callbacks run first. Running out of tries throws AssertionError.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A synchronous GET on the client the app uses, so expectations come from the same server.
     */
    private static JSONObject get(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        return new JSONObject(HttpClientHolder.getInstance().getClient().newCall(request).execute().body().string());
    }

    private static JSONObject searchPage(String keyword, int page) throws Exception {
        // The keyword is URL-encoded as UTF-8 because the queries are Chinese. SEARCH_URL takes
        // the keyword, then the page number. The "data" object holds "list" and "totalPage".
        return get(String.format(ApiUrls.SEARCH_URL, URLEncoder.encode(keyword, "UTF-8"), page)).getJSONObject("data");
    }

    /**
     * Throws NullPointerException if no fragment carries the tag. Both fragments keep their list
     * in R.id.listview.
     */
    private static BaseListAdapter<?> list(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (BaseListAdapter<?>) ((RecyclerView) fragment.getView().findViewById(R.id.listview)).getAdapter();
    }

    /**
     * Assumes the adapter holds GifInfo items, as the result list does.
     */
    private static List<Integer> ids(BaseListAdapter<?> adapter) {
        List<Integer> ids = new ArrayList<>();
        for (Object info : adapter.getItems()) {
            ids.add(((GifInfo) info).gifId);
        }
        return ids;
    }

    private static List<Integer> ids(JSONArray list) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    /** A finger dragging the list up by this many pixels, then lifted still. */
    private static void drag(RecyclerView view, int pixels) {
        // The finger starts at y=400 and moves up in 20 steps 50 ms apart. With pixels=2000, each
        // step is 100 px and it ends at -1600.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, 400 - pixels * i / 20f, 0));
        }
        // A still move about 2 s later, at the end point, leaves no speed, so lifting the finger
        // does not fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, 100, 400 - pixels, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 100, 400 - pixels, 0));
    }

    private static void submit(SearchActivity activity, String query) {
        EditText edit = (EditText) activity.findViewById(R.id.et_search);
        edit.setText(query);
        // Acts as the keyboard's search key would, then lets the resulting work run.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> history(FragmentActivity activity) {
        List<String> words = new ArrayList<>();
        List<?> items = list(activity, "history").getItems();
        if (items == null) {
            return words; // not loaded yet
        }
        for (Object info : items) {
            words.add(((SearchInfo) info).keyword);
        }
        return words;
    }

    @Test
    public void searchTabShowsTheServersHotWordsAndOpensTheirResults() throws Exception {
        // A bare FragmentActivity hosts the fragment. commitNow makes its views exist straight
        // away.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SearchFragment.newInstance()).commitNow();
        final ViewGroup words = (ViewGroup) host.findViewById(R.id.hotwords_view);
        await(() -> words.getChildCount() > 0);

        JSONArray expected = get(ApiUrls.HOT_WORDS_URL).getJSONArray("data");
        // The chips must match the server's words one for one, in order.
        assertEquals(expected.length(), words.getChildCount());
        for (int i = 0; i < expected.length(); i++) {
            TextView chip = (TextView) words.getChildAt(i).findViewById(R.id.tv_words);
            assertEquals(expected.getJSONObject(i).getString("word"), chip.getText().toString());
        }
        words.getChildAt(0).performClick();
        // Clicking the first chip starts SearchActivity with that word as "_title".
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(expected.getJSONObject(0).getString("word"), started.getStringExtra("_title"));
    }

    @Test
    public void hotWordsAreAskedForAgainOnResumeAfterABadAnswer() throws Exception {
        String url = ApiUrls.HOT_WORDS_URL;
        // The first request goes to another path, so the fragment gets no usable words.
        ApiUrls.HOT_WORDS_URL = url.replace("/api/search/hotwords", "/api/search/nowords");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            host.get().getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SearchFragment.newInstance()).commitNow();
            final Dispatcher calls = HttpClientHolder.getInstance().getClient().dispatcher();
            // Waits until the bad request is done before the address is restored. Restoring it
            // earlier could let the first load succeed.
            await(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        } finally {
            ApiUrls.HOT_WORDS_URL = url;
        }
        final ViewGroup words = (ViewGroup) host.get().findViewById(R.id.hotwords_view);
        assertEquals(0, words.getChildCount());

        // Pausing and resuming is expected to make the fragment ask again, now with the working
        // address.
        host.pause().resume();
        await(() -> words.getChildCount() > 0);
        assertEquals(get(ApiUrls.HOT_WORDS_URL).getJSONArray("data").length(), words.getChildCount());
        host.destroy();
    }

    @Test
    public void aLongTitleIsCutToTheBoxsLength() throws Exception {
        // 25 characters of two GBK units each; the box keeps 40 units.
        String title = "一二三四五六七八九十一二三四五六七八九十一二三四五";
        // The title box keeps 40 units, so 20 of these characters fit.
        Intent intent = new Intent().putExtra("_title", title);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.et_search);
        assertEquals(title.substring(0, 20), edit.getText().toString());
        // The cursor is placed at the end of the cut text.
        assertEquals(20, edit.getSelectionEnd());
    }

    @Test
    public void hotWordShowsTheServersMatchesPageByPage() throws Exception {
        Intent intent = new Intent().putExtra("_title", "喵星人");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final BaseListAdapter<?> results = list(activity, "result");
        // Opening with a title searches straight away, and the results come from page 1.
        await(() -> !results.isListEmpty());
        JSONObject first = searchPage("喵星人", 1);
        // More than one page is needed so the drag below can load page 2.
        assertTrue(first.getInt("totalPage") > 1);
        assertEquals(ids(first.getJSONArray("list")), ids(results));

        RecyclerView view = (RecyclerView) activity.findViewById(R.id.listview);
        drag(view, 2000);
        List<Integer> all = ids(first.getJSONArray("list"));
        all.addAll(ids(searchPage("喵星人", 2).getJSONArray("list")));
        // More than 10 items means page 2 has been appended. The full list must be page 1 followed
        // by page 2, in order.
        await(() -> results.getItems().size() > 10);
        assertEquals(all, ids(results));
    }

    @Test
    public void typedQueriesAreSavedNewestFirstAndCleared() throws Exception {
        CacheDao dao = CacheDao.getInstance(RuntimeEnvironment.getApplication());
        // Starts from an empty history so the counts below hold.
        dao.clearSearchHistory();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened without a title, the page shows the history alone.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("history").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("result").isVisible());
        // A blank query is not saved.
        submit(activity, "   ");
        assertTrue(dao.getSearchHistory().isEmpty());

        submit(activity, "搞笑");
        // "搞笑" is moved 30 days back, so "早安" is newer by time as well as by order of entry.
        dao.updateSearchTime("搞笑", System.currentTimeMillis() - Duration.ofDays(30).toMillis());
        submit(activity, "早安");
        // Clearing the box brings the history back. It then lists the saved words newest first.
        activity.findViewById(R.id.img_clear).performClick();
        await(() -> history(activity).size() == 2);
        assertEquals("早安", history(activity).get(0));
        assertEquals("搞笑", history(activity).get(1));

        RecyclerView rows = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("history")
                .getView().findViewById(R.id.listview);
        // Measuring and laying out makes the RecyclerView create its row views, so a row can be
        // clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        // Clicking the last row opens a dialog. Confirming it is expected to empty the history,
        // both stored and shown.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dao.getSearchHistory().isEmpty());
        assertTrue(history(activity).isEmpty());
    }

    @Test
    public void sameQueryAfterClearingSearchesAgain() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        submit(activity, "晚安");
        final BaseListAdapter<?> results = list(activity, "result");
        await(() -> !results.isListEmpty());
        activity.findViewById(R.id.img_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the box hides the results.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("result").isVisible());

        submit(activity, "晚安");
        // The same query shows the results again right away. The same adapter is then expected to
        // refill with page 1.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("result").isVisible());
        await(() -> !results.isListEmpty());
        assertEquals(ids(searchPage("晚安", 1).getJSONArray("list")), ids(results));
    }
}

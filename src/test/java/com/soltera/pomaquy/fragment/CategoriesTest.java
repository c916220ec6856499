/*
 * Hosts GifClassFragment in a bare FragmentActivity against the stub server. The server's six
 * categories fill the fragment's list, and four tags for a category appear in a child fragment in
 * frame_content. A tag card opens ChildTagActivity, whose GIFs must all carry that tag on the
 * server. Further tests check the error view and retry when the category URL points to an unserved
 * path, and that removing the fragment before the answer arrives reaches RxJava's error hook with
 * nothing while the answer is still stored. Each test starts with CacheDao's shared instance
 * cleared, so no earlier labels pre-fill the list.
 */
package com.soltera.pomaquy.fragment;

import static com.soltera.pomaquy.fragment.Screens.items;
import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChildTagActivity;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.view.ErrorView;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ApiServer;

/**
 * The class tab: categories from the server, a category's tags, and a tag's GIFs.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    /**
     * Kept so aTagOpensItsGifs can ask the server for each listed GIF's detail.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Without this, labels cached by an earlier test would fill the list before the server
        // answers, and the counts of 0 and 6 below would not hold.
        Screens.freshDatabase();
    }

    /**
     * Returns null until the child fragment has been added and has a view, which is why the waits
     * test for null before counting items.
     */
    private static View tagsShown(GifClassFragment classes) {
        Fragment tags = classes.getChildFragmentManager().findFragmentById(R.id.frame_content);
        return tags == null ? null : tags.getView();
    }

    @Test
    public void aBadAnswerShowsTheErrorAndRetryLoads() throws Exception {
        String url = ApiUrls.labelListUrl;
        // The static URL is pointed at a path the server does not serve. It is put back in
        // finally, so the retry and later tests use the real one even if the wait times out.
        ApiUrls.labelListUrl = url.replace("/api/tag/newcate", "/api/tag/nocate");
        final GifClassFragment classes = new GifClassFragment();
        ActivityController<FragmentActivity> host;
        try {
            host = Screens.show(classes);
            // Waits until the error view reports state 4 after the failed request.
            waitFor(() -> ((ErrorView) classes.getView().findViewById(R.id.error_view)).getState() == 4);
        } finally {
            ApiUrls.labelListUrl = url;
        }
        // The failed answer leaves the list empty.
        assertEquals(0, items(classes.getView()));

        // The retry goes out with the restored URL, so the six real categories arrive.
        classes.getView().findViewById(R.id.rl_error_view).performClick();
        waitFor(() -> items(classes.getView()) == 6);
        host.destroy();
    }

    @Test
    public void leavingTheTabBeforeItsLabelsArrive() throws Exception {
        // A throw in the answer's handler reaches RxJava's error hook, which on a device ends the app.
        List<Throwable> crashes = new ArrayList<>();
        // Errors go into a list instead of the default handler; the handler is reset to null in
        // finally so other tests keep the default.
        RxJavaPlugins.setErrorHandler(crashes::add);
        GifClassFragment classes = new GifClassFragment();
        ActivityController<FragmentActivity> host = Screens.show(classes);
        try {
            // commitNow removes the fragment at once, before the label request can complete.
            host.get().getSupportFragmentManager().beginTransaction().remove(classes).commitNow();
            final Dispatcher calls = HttpClientHolder.getInstance().getClient().dispatcher();
            // Waits on the shared OkHttp client's dispatcher until no call is running or queued.
            // Idling the main looper afterwards runs any handler the answer posted, before the
            // crash list is checked.
            waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
        // The answer is still kept for the next visit.
        assertEquals(6, CacheDao.getInstance(host.get()).getAllLabels().size());
        host.destroy();
    }

    @Test
    public void aTagOpensItsGifs() throws Exception {
        final GifClassFragment classes = new GifClassFragment();
        ActivityController<FragmentActivity> host = Screens.show(classes);
        // First the six categories, then a child tag list with four items.
        waitFor(() -> items(classes.getView()) == 6);
        waitFor(() -> tagsShown(classes) != null && items(tagsShown(classes)) == 4);
        View tags = tagsShown(classes);

        RecyclerView tagList = (RecyclerView) tags.findViewById(R.id.listview);
        View card = null;
        // Walks the visible rows and stops at the first one whose view tag is a TagInfo; other
        // rows are skipped.
        for (int i = 0; card == null && i < tagList.getChildCount(); i++) {
            card = tagList.getChildAt(i).getTag() instanceof TagInfo ? tagList.getChildAt(i) : null;
        }
        TagInfo tag = (TagInfo) card.getTag();
        card.performClick();
        // Under Robolectric the click only records the intent, so the child activity is built from
        // it by hand.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ChildTagActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ChildTagActivity> child = Robolectric.buildActivity(ChildTagActivity.class, intent).setup();
        // The child screen is titled with the clicked tag's name, carried in the intent.
        assertEquals(tag.name, child.get().getTitle().toString());
        final View gifs = child.get().findViewById(R.id.frame_content);
        waitFor(() -> items(gifs) > 0);
        RecyclerView gifList = (RecyclerView) gifs.findViewById(R.id.listview);
        // Every GIF listed for the tag must have a server detail whose JSON contains "name" equal
        // to that tag's name.
        for (Object item : ((BaseListAdapter) gifList.getAdapter()).getItems()) {
            String detail = server.pic(((GifInfo) item).gifId);
            assertTrue(detail, detail.contains("\"name\":\"" + tag.name + "\""));
        }
        child.destroy();
        host.destroy();
    }
}

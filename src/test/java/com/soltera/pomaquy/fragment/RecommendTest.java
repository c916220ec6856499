/*
 * Covers MainGroupFragment's channel tabs. On first show the strip lists the default channels
 * followed by the server's new recommendations, and the visible channel loads ten GIFs. In
 * ChannelManageActivity a channel is removed, one is dragged and one is added. The tabs and the
 * stored selection must follow, including after a login and two simulated restarts. Helpers read
 * tab titles, the shown page, the toolbar back arrow and grid cells, and fake a long-press drag
 * with touch events while stepping the main looper. Each test clears CacheDao's shared instance
 * and the HTTP client first.
 */
package com.soltera.pomaquy.fragment;

import static com.soltera.pomaquy.fragment.Screens.items;
import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChannelManageActivity;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.LabelInfoComparator;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.view.IndicatorTitleView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The recommend tab: channel tabs from the server, each a GIF list, and channel management.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /** The default channels followed by the server's recommended channels that are new. */
    private static final List<String> CHANNELS = Arrays.asList("热门", "搞笑", "酷炫", "美女", "糗事", "汪星人",
            "喵星人", "开心", "早安", "卡通", "熊猫");

    @BeforeClass
    public static void startServer() {
        // Only started here; these tests check the screens and the cache, not the server's
        // records.
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Screens.freshDatabase();
        HttpClientHolder.reset(); // a new client: the server keeps channels per client session
    }

    /**
     * Reads each tab's title in container order, so the list matches the order shown on screen.
     */
    private static List<String> tabs(View root) {
        ViewGroup container = (ViewGroup) ((com.soltera.pomaquy.view.indicator.PagerSlidingTabStrip)
                root.findViewById(R.id.indicator)).getTabsContainer();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            titles.add(((IndicatorTitleView) container.getChildAt(i).findViewById(R.id.tab_title)).getText());
        }
        return titles;
    }

    /**
     * Pages next to the shown one also have views inside the pager, so the user-visible hint picks
     * out the current page. Returns null while no such page is attached.
     */
    private static View currentChannel(MainGroupFragment group) {
        ViewPager pager = (ViewPager) group.getView().findViewById(R.id.viewpage);
        for (Fragment child : group.getChildFragmentManager().getFragments()) {
            if (child != null && child.getUserVisibleHint() && child.getView() != null
                    && child.getView().getParent() == pager) {
                return child.getView();
            }
        }
        return null;
    }

    /** The toolbar's back arrow. */
    private static View backButton(Activity activity) {
        // Returns the first ImageButton child of the toolbar; fails the test if there is none.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no back button");
    }

    /** The text of a cell of a channel grid. */
    private static String title(RecyclerView grid, int position) {
        // The position must be laid out, or findViewHolderForAdapterPosition yields null.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title))
                .getText().toString();
    }

    private static void settle() {
        // Advances the main looper's clock by 100 ms and runs everything due, letting posted work
        // and short animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void channelsComeFromTheServerAndTheCurrentOneLoads() throws Exception {
        final MainGroupFragment group = new MainGroupFragment();
        ActivityController<FragmentActivity> host = Screens.show(group);
        // Waits for all eleven tabs, then checks their exact order.
        waitFor(() -> tabs(group.getView()).size() == CHANNELS.size());
        assertEquals(CHANNELS, tabs(group.getView()));
        waitFor(() -> currentChannel(group) != null && items(currentChannel(group)) == 10);
        host.destroy();
    }

    /** A long press on a channel and a drag onto another cell, as a finger does. */
    private static void drag(RecyclerView grid, int from, int to) {
        // Both cells must be laid out on screen.
        View cell = grid.findViewHolderForAdapterPosition(from).itemView;
        View target = grid.findViewHolderForAdapterPosition(to).itemView;
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // A little past the target cell: a cell becomes the drop target once the finger passes it.
        float dx = (target.getLeft() - cell.getLeft()) * 1.2f;
        float dy = (target.getTop() - cell.getTop()) * 1.2f;
        long t = SystemClock.uptimeMillis();
        // The pointer goes down at the cell's centre before the long click, so the following move
        // events belong to that press.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.performLongClick();
        // Ten moves 20 ms apart, each covering a tenth of the way, with a settle after each so the
        // grid can react between steps. Release comes at 400 ms at the final point.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
            settle();
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    @Test
    public void removedAddedAndReorderedChannelsAreSavedAndTheTabsFollowOverALoginAndTwoStarts() throws Exception {
        final MainGroupFragment group = new MainGroupFragment();
        ActivityController<FragmentActivity> host = Screens.show(group);
        waitFor(() -> tabs(group.getView()).size() == CHANNELS.size());
        waitFor(() -> MyApplication.getInstance().isMessageEnabled()); // the pull of every channel is stored

        // The click records the intent for the channel manager; the manager is built from it by
        // hand.
        group.getView().findViewById(R.id.lin_do_play_gif).performClick();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<ChannelManageActivity> manage =
                Robolectric.buildActivity(ChannelManageActivity.class, intent).setup();
        settle();
        RecyclerView grid = (RecyclerView) manage.get().findViewById(R.id.rv_channel);
        assertEquals("热门", title(grid, 0));
        // The first cell, "热门", is checked as shown with its content visible.
        assertEquals(View.VISIBLE,
                grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_content).getVisibility());
        // Editing mode is turned on before a cell's remove button is clicked.
        manage.get().findViewById(R.id.tv_edit).performClick();
        settle();
        // Removes position 1, "搞笑"; the grid becomes 热门, 酷炫, 美女, 糗事 and the rest.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_remove).performClick();
        settle();
        // Drags 美女 from position 2 onto position 1, giving 热门, 美女, 酷炫, 糗事 and the rest.
        drag(grid, 2, 1);
        RecyclerView more = (RecyclerView) manage.get().findViewById(R.id.rv_more_channel);
        // The title is read before the click moves the channel out of the "more" grid.
        String added = title(more, 0);
        more.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        // Leaving the manager by the back arrow is what brings the new order back to the tabs.
        backButton(manage.get()).performClick();
        settle();

        List<String> expected = new ArrayList<>(CHANNELS);
        expected.remove("搞笑");
        // Mirrors the steps above: drop 搞笑, move the item at index 2 to index 1, then append the
        // added channel at the end.
        expected.add(1, expected.remove(2));
        expected.add(added);
        assertEquals(expected, tabs(group.getView()));

        List<LabelInfo> saved = CacheDao.getInstance(host.get()).getSelectedLabels();
        // Stored rows are sorted with the app's comparator, so their order can be compared with
        // the tab order.
        Collections.sort(saved, new LabelInfoComparator());
        List<String> savedNames = new ArrayList<>();
        for (LabelInfo label : saved) {
            savedNames.add(label.name);
        }
        assertEquals(expected, savedNames);
        manage.destroy();
        host.destroy();
        // A new user logs in: the list chosen before becomes theirs.
        TestServer.login(RuntimeEnvironment.getApplication(), "13966600001");

        // Each pass clears the flags a new process would start with. It then waits for
        // isMessageEnabled, which, going by the comment at 474, marks every channel's pull as
        // stored. Both starts must show the same tabs as before the login.
        for (int start = 0; start < 2; start++) {
            MyApplication.getInstance().setUserInfoLoaded(false); // as a new process starts
            MyApplication.getInstance().setMessageEnabled(false);
            MainGroupFragment restarted = new MainGroupFragment();
            host = Screens.show(restarted);
            waitFor(() -> MyApplication.getInstance().isMessageEnabled());
            settle();
            assertEquals(expected, tabs(restarted.getView()));
            host.destroy();
        }
    }
}

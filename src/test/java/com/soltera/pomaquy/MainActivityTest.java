/*
 * Robolectric tests of MainActivity against TestServer. start builds the activity and waits until
 * a visible RecyclerView has children, so each test begins with the first channel's items loaded.
 * Helpers walk the decor view for visible texts, tap bottom-bar items by label and read the
 * selected index. The tests check the first screen, tab switching with the back-key exit, the mine
 * tab for a saved user, and playback following connectivity broadcasts.
 */
package com.soltera.pomaquy;

import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.fragment.Screens;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.view.IndicatorTitleView;
import com.soltera.pomaquy.view.navigation.CustomBottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The shell: start, the bottom bar's tabs, back presses, the mine tab and the connectivity reaction.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The server starts once for the class and every test shares it.
     */
    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Screens.freshDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor comes from Screens; start returns only once a visible list has at least one
        // child.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return hasGifs(activity.getWindow().getDecorView());
            }
        });
        return activity;
    }

    private static boolean hasGifs(View view) {
        if (view instanceof RecyclerView) {
            // A RecyclerView decides for its own subtree: a hidden or empty list ends the search
            // below it, but later siblings are still checked.
            return view.isShown() && ((RecyclerView) view).getChildCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasGifs(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are listed too, and the branches are exclusive, so the walk never looks
        // inside an IndicatorTitleView.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof IndicatorTitleView) {
            texts.add(((IndicatorTitleView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Taps the bottom bar's item with this label. */
    private static void tap(MainActivity activity, String label) {
        View bar = activity.findViewById(R.id.bottom_navigation_view);
        List<View> found = new ArrayList<>();
        // findViewsWithText takes an ArrayList, so the double cast hands it the found list.
        // FIND_VIEWS_WITH_TEXT matches labels containing the text, ignoring case, and the first
        // match is taken.
        bar.findViewsWithText((ArrayList<View>) (List<?>) found, label, View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // The label is usually a child of the clickable item, so the walk climbs parents until one
        // has a click listener; it relies on one existing above the label.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Idles the main looper so the fragment changes posted by the click finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int selected(MainActivity activity) {
        // Read straight from the bar; the tests expect 0 for the first item and 1 for 分类.
        return ((CustomBottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).getCurrenSelect();
    }

    @Test
    public void startShowsTheBarAndTheFirstChannel() throws Exception {
        MainActivity activity = start();
        List<String> texts = texts(activity);
        // Checks the bar's labels and 热门 in the content above them; order is not checked, and
        // texts.toString() is the failure message.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("推荐", "分类", "搜索", "我的", "热门")));
        assertEquals(0, selected(activity));
    }

    @Test
    public void tabsSwitchKeepTheirStateAndBackLeadsOut() throws Exception {
        MainActivity activity = start();
        // Kept so that after back the test can check the same instance returns, not a new one.
        Fragment recommend = activity.getSupportFragmentManager().findFragmentByTag("find");
        tap(activity, "分类");
        assertEquals(1, selected(activity));
        // Fragments are found by the tags "find" for the first tab and "class" for 分类.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("class").isVisible());
        assertFalse(recommend.isVisible());

        // The bar's bounds change (as on a resize): the chosen tab stays chosen and shown.
        View bar = activity.findViewById(R.id.bottom_navigation_view);
        int height = bar.getHeight();
        // Changing the height and requesting layout stands in for a resize; the next assertion
        // confirms the new layout ran.
        bar.getLayoutParams().height = height + 10;
        bar.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height + 10, bar.getHeight());
        assertEquals(1, selected(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("class").isVisible());

        // Back from another tab returns to the recommend tab as it was; on it, a second back exits.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, selected(activity));
        assertSame(recommend, activity.getSupportFragmentManager().findFragmentByTag("find"));
        assertTrue(recommend.isVisible());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back on the first tab only shows the exit toast; the second one, sent right
        // away, finishes the activity.
        assertEquals(activity.getString(R.string.msg_press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mineTabShowsTheLoggedInUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON has the shape UserInfo2.parse reads; saving it before start lets the mine tab
        // show this user from the first draw.
        UserManager.saveUser(context, UserInfo2.parse(new JSONObject("{\"status\":true,\"msg\":\"ok\",\"data\":"
                + "{\"uid\":\"77\",\"nickname\":\"小鱼\",\"description\":\"爱斗图\"}}")));
        MainActivity activity = start();
        tap(activity, "我的");
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("小鱼"));
        assertTrue(texts.contains("爱斗图"));
        // The logged-out label must not show alongside the saved user.
        assertFalse(texts.contains("未登录"));

        // The switch's row says what the switch means: it is on while GIF playback is paused.
        assertTrue(texts.contains("暂停播放GIF"));
        SwitchCompat pause = (SwitchCompat) activity.findViewById(R.id.switch_gif);
        assertFalse(pause.isChecked());
        // The click goes to the row, not the switch: the row turns playback off and the switch
        // follows, checked while paused.
        activity.findViewById(R.id.rl_pause_gif).performClick();
        assertFalse(GifSubjectImpl.getInstance().isPlayGif());
        assertTrue(pause.isChecked());
    }

    @Test
    public void playbackPausesOffWifiAndResumesOnWifi() throws Exception {
        MainActivity activity = start();
        // Checked first, so the later off state can only come from the broadcast.
        assertTrue(GifSubjectImpl.getInstance().isPlayGif());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks report connected; they differ only in type.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // Clearing first leaves mobile as the only network and the active one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // The broadcast is delivered when the main looper idles; on mobile, playback must be off.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GifSubjectImpl.getInstance().isPlayGif());

        // Wi-Fi becomes active while mobile stays registered; playback must resume.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GifSubjectImpl.getInstance().isPlayGif());
    }
}

/*
 * Checks that LocalActivity's favourites list, opened with "_type" 1, shows GIFs already collected
 * in CacheDao. It also checks that the list follows TAG_FAV updates published through
 * ActivitySubjectImpl, adding a card when isFav is true and removing it when false. items counts
 * the list's items and gifsShown counts the laid-out cards, so both the data and the drawn rows
 * are checked. setUp gives each test a fresh database and mounted external storage.
 */
package com.soltera.pomaquy.activitys;

import static com.soltera.pomaquy.fragment.Screens.items;
import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.adapter.GifWaterfallAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.fragment.Screens;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.testing.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Screens.freshDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void favouritesListCollectedGifsAndFollowTheDetailPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.login(context, "13700000201");
        // Collected on a detail page before the list is opened.
        CacheDao.getInstance(context).saveGif(GifInfo.fromJson(new JSONObject(server.pic(1002)), true), true);

        Intent intent = new Intent(context, LocalActivity.class).putExtra("_type", 1);
        LocalActivity activity = Robolectric.buildActivity(LocalActivity.class, intent).setup().get();
        final View list = activity.findViewById(com.soltera.pomaquy.R.id.frame_content);
        // The stored favourite loads asynchronously, so the test waits until it is the only item.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return items(list) == 1;
            }
        });

        // Collected and then dropped on a detail page while the list is open.
        GifInfo other = GifInfo.fromJson(new JSONObject(server.pic(1003)), true);
        other.isFav = true;
        // The list handles the update synchronously: both counts are asserted right away, with no
        // wait.
        ActivitySubjectImpl.getInstance().update(ActivitySubjectImpl.TAG_FAV, other);
        assertEquals(2, items(list));
        assertEquals(2, gifsShown(list));
        // The same GifInfo sent again with isFav false must remove the item that was just added.
        other.isFav = false;
        ActivitySubjectImpl.getInstance().update(ActivitySubjectImpl.TAG_FAV, other);
        assertEquals(1, items(list));
        assertEquals(1, gifsShown(list));
    }

    /** GIF cards the list lays out for its items (cards of removed items still fading out are not counted). */
    private static int gifsShown(View root) {
        RecyclerView view = (RecyclerView) root.findViewById(com.soltera.pomaquy.R.id.listview);
        // Measures and lays out by hand at 480x2000, so the RecyclerView's children match the
        // adapter's current items.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        int shown = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
            // A holder at NO_POSITION belongs to a removed item, which is how cards still fading
            // out are left out of the count.
            if (holder instanceof GifWaterfallAdapter.GifViewHolder && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                shown++;
            }
        }
        return shown;
    }
}

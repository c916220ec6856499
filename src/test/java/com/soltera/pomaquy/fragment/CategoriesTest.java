package com.soltera.pomaquy.fragment;

import static com.soltera.pomaquy.fragment.Screens.items;
import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChildTagActivity;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.testing.TestServer;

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
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Screens.freshDatabase();
    }

    private static View tagsShown(GifClassFragment classes) {
        Fragment tags = classes.getChildFragmentManager().findFragmentById(R.id.frame_content);
        return tags == null ? null : tags.getView();
    }

    @Test
    public void aTagOpensItsGifs() throws Exception {
        final GifClassFragment classes = new GifClassFragment();
        ActivityController<FragmentActivity> host = Screens.show(classes);
        waitFor(() -> items(classes.getView()) == 6);
        waitFor(() -> tagsShown(classes) != null && items(tagsShown(classes)) == 4);
        View tags = tagsShown(classes);

        RecyclerView tagList = (RecyclerView) tags.findViewById(R.id.listview);
        View card = null;
        for (int i = 0; card == null && i < tagList.getChildCount(); i++) {
            card = tagList.getChildAt(i).getTag() instanceof TagInfo ? tagList.getChildAt(i) : null;
        }
        TagInfo tag = (TagInfo) card.getTag();
        card.performClick();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ChildTagActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ChildTagActivity> child = Robolectric.buildActivity(ChildTagActivity.class, intent).setup();
        assertEquals(tag.name, child.get().getTitle().toString());
        final View gifs = child.get().findViewById(R.id.frame_content);
        waitFor(() -> items(gifs) > 0);
        RecyclerView gifList = (RecyclerView) gifs.findViewById(R.id.listview);
        for (Object item : ((BaseListAdapter) gifList.getAdapter()).getItems()) {
            String detail = server.pic(((GifInfo) item).gifId);
            assertTrue(detail, detail.contains("\"name\":\"" + tag.name + "\""));
        }
        child.destroy();
        host.destroy();
    }
}

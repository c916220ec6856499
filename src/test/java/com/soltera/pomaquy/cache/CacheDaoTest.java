/*
 * Exercises CacheDao's local tables through the Robolectric application context. It covers
 * favourite GIFs with their sync flag, search keywords with timestamps, like states waiting for
 * upload, per-GIF view and share counters, and labels. Sync is a two-step cycle: read the unsynced
 * rows, then hand that same list back to mark them done, after which nothing is pending. Each test
 * gets a new dao in setUp.
 */
package com.soltera.pomaquy.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.member.LikeState;
import com.soltera.pomaquy.member.SearchInfo;
import com.soltera.pomaquy.member.ViewsInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDaoTest {

    private CacheDao dao;

    @Before
    public void setUp() {
        // Built with its constructor rather than CacheDao.getInstance, so these tests do not use
        // the shared instance the screen tests reset.
        dao = new CacheDao(RuntimeEnvironment.getApplication());
    }

    /**
     * A 200×100 GIF whose three URLs all embed the id, so each asserted URL can be traced back to
     * the row it came from. itemHeight is left unset here.
     */
    private static GifInfo gif(int id) {
        GifInfo info = new GifInfo();
        info.gifId = id;
        info.picUrl = "http://127.0.0.1/pic/" + id + "_200*100.gif";
        info.animatedWebpUrl = "http://127.0.0.1/awebp/" + id + "_200*100.webp";
        info.webpUrl = "http://127.0.0.1/webp/" + id + "_200*100.webp";
        info.width = 200;
        info.height = 100;
        return info;
    }

    @Test
    public void favouritesAreListedSyncedAndRemoved() {
        dao.saveGif(gif(7), true);
        List<GifInfo> favs = dao.getFavGifs();
        assertEquals(1, favs.size());
        assertEquals(7, favs.get(0).gifId);
        assertEquals("http://127.0.0.1/awebp/7_200*100.webp", favs.get(0).animatedWebpUrl);
        // gif() never sets itemHeight, so a positive value shows the dao fills it in when it saves
        // or reads the row.
        assertTrue(favs.get(0).itemHeight > 0);
        assertTrue(dao.isGifFav(7));

        // Unsynced rows go up to the server with their flag, then count as synced.
        List<GifInfo> pending = dao.getUnsyncedGifs();
        assertEquals(7, pending.get(0).gifId);
        assertTrue(pending.get(0).isFav);
        // The list returned by getUnsyncedGifs is passed straight back; afterwards no row is
        // pending.
        dao.markGifsSynced(pending);
        assertTrue(dao.getUnsyncedGifs().isEmpty());

        // Favourites fetched from the server never overwrite a local choice.
        dao.saveGif(gif(7), false);
        dao.saveNewGifs(Arrays.asList(gif(7), gif(8)));
        assertTrue(dao.isGifUnfaved(7));
        assertEquals(1, dao.getFavGifs().size());
        assertEquals(8, dao.getFavGifs().get(0).gifId);
    }

    @Test
    public void searchHistoryKeepsKeywordsAndTimes() {
        dao.addSearchHistory("猫");
        dao.addSearchHistory("狗");
        assertTrue(dao.hasSearchHistory("猫"));
        // The timestamp is overwritten with exactly the given value: 42 is read back unchanged.
        dao.updateSearchTime("猫", 42L);
        dao.deleteSearchHistory("狗");
        List<SearchInfo> history = dao.getSearchHistory();
        assertEquals(1, history.size());
        assertEquals("猫", history.get(0).keyword);
        assertEquals(42L, history.get(0).timestamp);
        dao.clearSearchHistory();
        assertTrue(dao.getSearchHistory().isEmpty());
    }

    @Test
    public void likesAreRememberedUntilUploaded() {
        // Going by the assertions, the last number lands in likeCount when the second argument is
        // 1 (row 3 gives 12) and in dislikeCount when it is 2 (row 4 gives 5).
        dao.saveLikeState(3, 1, false, 12);
        dao.saveLikeState(4, 2, false, 5);
        LikeState liked = dao.getLikeState(3);
        assertTrue(liked.exists);
        assertEquals(1, liked.likedFlag);
        assertEquals(12, liked.likeCount);
        assertEquals(5, dao.getLikeState(4).dislikeCount);
        // An unknown id gives a LikeState whose exists flag is false, not a null.
        assertFalse(dao.getLikeState(99).exists);

        List<LikeState> pending = dao.getUnsyncedLikeStates();
        assertEquals(2, pending.size());
        // Both pending rows are passed back, so nothing is left to upload.
        dao.markLikeStatesSynced(pending);
        assertTrue(dao.getUnsyncedLikeStates().isEmpty());
    }

    @Test
    public void viewAndShareCountsAddUp() {
        // All four calls are for id 5 and end up in one row. Two incrementViews calls give
        // viewCount 2. incrementCounter with 3 and with 6 gives wechatCount 1 and moreCount 1, and
        // together the two calls give downCount 2.
        dao.incrementViews(5);
        dao.incrementViews(5);
        dao.incrementCounter(5, 3);
        dao.incrementCounter(5, 6);
        List<ViewsInfo> views = dao.getAllViews();
        assertEquals(1, views.size());
        ViewsInfo row = views.get(0);
        assertEquals(5, row.id);
        assertEquals(2, row.viewCount);
        assertEquals(2, row.downCount);
        assertEquals(1, row.wechatCount);
        assertEquals(1, row.moreCount);
        dao.clearViews();
        assertTrue(dao.getAllViews().isEmpty());
    }

    @Test
    public void labelsAreReplacedAndSelectionKept() {
        dao.replaceLabels(Arrays.asList(LabelInfo.createLabel("旧", 1), LabelInfo.createLabel("留", 2)));
        // replaceLabels drops every label missing from the new list. Both "旧" and "留" go, even
        // though "留" was created with the same second argument, 2, as "新".
        dao.replaceLabels(Arrays.asList(LabelInfo.createLabel("新", 2)));
        List<LabelInfo> classes = dao.getAllLabels();
        assertEquals(1, classes.size());
        assertEquals("新", classes.get(0).name);

        LabelInfo channel = LabelInfo.createHotLabel("频道", 30, true);
        // Saved with false as the second argument, yet getLabelStatus reads 1 for id 30. The label
        // comes back from getSelectedLabels with its hot flag kept.
        dao.saveLabel(channel, false);
        assertEquals(1, dao.getLabelStatus(30));
        assertTrue(dao.getSelectedLabels().get(0).hot);
    }
}

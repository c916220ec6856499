/*
 * Checks that BackGroundServer uploads what the local cache has queued. It covers a favourite, a
 * like, a view and a share, and the stub server must record each one. The cache's unsynced queues
 * must be empty afterwards. The database is reset before each test, so only rows made here are
 * queued.
 */
package com.soltera.pomaquy.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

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

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackGroundServerTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // The server is kept so its stored favourites, likes and picture counters can be read
        // back.
        server = TestServer.start();
    }

    @Before
    public void freshStore() throws Exception {
        Screens.freshDatabase();
    }

    @Test
    public void viewsFavouritesAndLikesAreUploaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.login(context, "13700000101");
        CacheDao dao = CacheDao.getInstance(context);
        // The current counters are read first, so the asserts can check an increase of exactly
        // one.
        int views = new JSONObject(server.pic(1003)).getInt("view");
        int shares = new JSONObject(server.pic(1003)).getInt("share");
        dao.saveGif(GifInfo.fromJson(new JSONObject(server.pic(1002)), true), true);
        dao.saveLikeState(1004, 1, false, 1);
        dao.incrementViews(1003);
        dao.incrementCounter(1003, 3); // a share to WeChat friends, as ShareDialog counts it

        Intent intent = new Intent(BackGroundServer.UPLOAD_ACTION).putExtra("_type", 1);
        BackGroundServer service = Robolectric.buildService(BackGroundServer.class, intent).create().get();
        // onHandleIntent is called directly, so the upload runs on the test thread and is finished
        // before the asserts.
        service.onHandleIntent(intent);

        assertTrue(server.favorites("13700000101").contains(1002));
        assertEquals(Integer.valueOf(1), server.likes("13700000101").get(1004));
        assertEquals(views + 1, new JSONObject(server.pic(1003)).getInt("view"));
        assertEquals(shares + 1, new JSONObject(server.pic(1003)).getInt("share"));
        // A successful upload also empties the local queues, so nothing is sent twice.
        assertTrue(dao.getUnsyncedGifs().isEmpty());
        assertTrue(dao.getUnsyncedLikeStates().isEmpty());
        assertTrue(dao.getAllViews().isEmpty());
    }
}

/*
 * Drives DetailActivity in Robolectric against the ApiServer started once for the class and checks
 * the GIF page, its related list, like and collect storage, saving, every share target, shuffle
 * and edit. Each test opens the page through open, which waits until the adapter holds related
 * items and the ShareView reports STATE_SHARED. By then the GIF sits in the share cache at
 * ApiUrls.cacheDir plus the hash code of its picUrl, the path that cached rebuilds. Tests then
 * click views and poll with waitFor until the async work lands, and freshStore gives each test its
 * own database.
 */
package com.soltera.pomaquy.activitys;

import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.GifListAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.fragment.Screens;
import com.soltera.pomaquy.gifcam.CameraActivity;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.ShareView;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.tauth.Tencent;

import java.io.File;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The detail page against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Held statically so tests can read the server's JSON for a pic id and arm failures with
     * failNextGif.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class; every test reuses the same server.
        server = TestServer.start();
    }

    /** CacheDao is a process singleton; each test's application gets its own database. */
    @Before
    public void freshStore() throws Exception {
        Screens.freshDatabase();
    }

    /**
     * The list's adapter holds both the page data (gif and tags) and the related items, so all
     * page assertions go through it.
     */
    private static GifListAdapter adapter(DetailActivity activity) {
        return (GifListAdapter) ((RecyclerView) activity.findViewById(R.id.listview)).getAdapter();
    }

    private static ActivityController<DetailActivity> page(int id) {
        // The "_id" extra selects which pic the page requests from the server.
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("_id", id));
    }

    /** Opens the page and waits for the GIF, its related list and its download to the share cache. */
    private static DetailActivity open(int id) throws Exception {
        return open(page(id));
    }

    private static DetailActivity open(ActivityController<DetailActivity> page) throws Exception {
        // setup runs create, start and resume, so loading has already begun before the waits
        // below.
        final DetailActivity activity = page.setup().get();
        // Items may be null before the first related page arrives, so null is checked before
        // isEmpty.
        waitFor(() -> adapter(activity).getItems() != null && !adapter(activity).getItems().isEmpty());
        final ShareView shareView = (ShareView) activity.findViewById(R.id.btn_share);
        // STATE_SHARED means the download into the share cache has finished; every test that reads
        // cached() relies on this wait.
        waitFor(() -> shareView.getState() == ShareView.STATE_SHARED);
        return activity;
    }

    private static String cached(DetailActivity activity) {
        // The name is the picUrl's String.hashCode with no extension, e.g. a hash of -12345 gives
        // cacheDir + "-12345".
        return ApiUrls.cacheDir + adapter(activity).getPageData().gif.picUrl.hashCode();
    }

    private static ShareDialog shareSheet() {
        // Casts whatever dialog was shown last, so it must be called right after the share button
        // opened the sheet, or the cast throws.
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheServersGifWithItsRelatedGifsPagedBelow() throws Exception {
        DetailActivity activity = open(1001);
        // The page is compared with the very JSON the server sends for this id, not with fixed
        // values.
        JSONObject pic = new JSONObject(server.pic(1001));
        GifListAdapter.GifPageData page = adapter(activity).getPageData();
        assertEquals(pic.getString("pic"), page.gif.picUrl);
        assertEquals(pic.getJSONArray("tag").length(), page.tags.size());
        assertEquals(pic.getJSONArray("tag").getJSONObject(0).getString("name"), page.tags.get(0).name);
        final GifListAdapter adapter = adapter(activity);
        // The first page of related GIFs holds exactly 10 items.
        assertEquals(10, adapter.getItems().size());
        assertTrue(new File(cached(activity)).isFile());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listview);
        // Scrolling to the last position loads the next page; the item at index 10 comes from that
        // page and must differ from the first one.
        list.smoothScrollToPosition(adapter.getItemCount() - 1);
        waitFor(() -> adapter.getItems().size() > 10);
        assertNotEquals(adapter.getItems().get(0), adapter.getItems().get(10));
    }

    @Test
    public void likeAndCollectAreStoredForTheSync() throws Exception {
        // A user is logged in before the page opens, so like and collect are recorded for that
        // user.
        TestServer.login(RuntimeEnvironment.getApplication(), "13700000201");
        DetailActivity activity = open(1002);
        int likes = new JSONObject(server.pic(1002)).getInt("like");

        activity.findViewById(R.id.fav_img).performClick();
        // The collect flag lands in CacheDao as soon as fav is clicked, with no wait.
        assertTrue(CacheDao.getInstance(activity).isGifFav(1002));

        activity.findViewById(R.id.rate_img).performClick();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The first entry of the rate dialog records a like: flag 1 and a count one above the
        // server's, so a server count of 7 must be stored as 8.
        shadowOf(rate.getListView()).performItemClick(0);
        assertEquals(1, CacheDao.getInstance(activity).getLikeState(1002).likedFlag);
        assertEquals(likes + 1, CacheDao.getInstance(activity).getLikeState(1002).likeCount);
    }

    @Test
    public void saveCopiesTheDownloadToTheGallery() throws Exception {
        // External storage is marked mounted before the page opens, since saving writes under
        // ApiUrls.downloadDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DetailActivity activity = open(1003);
        String picUrl = adapter(activity).getPageData().gif.picUrl;
        // The name is hashed twice: first downloadDir plus the hash of picUrl, then the hash of
        // that whole string, plus picUrl's extension from CommonUtils.
        File saved = new File(ApiUrls.downloadDir + (ApiUrls.downloadDir + picUrl.hashCode()).hashCode()
                + "." + CommonUtils.getFileExtension(picUrl));
        // The file must not exist yet, so the later length check proves that the click wrote it.
        assertFalse(saved.exists());
        activity.findViewById(R.id.sav_img).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.down_success), ShadowToast.getTextOfLatestToast());
        // An equal length to the share-cache file shows the saved copy is the downloaded GIF.
        assertEquals(new File(cached(activity)).length(), saved.length());
    }

    @Test
    public void eachShareTargetGetsTheDownloadedGif() throws Exception {
        final DetailActivity activity = open(1004);
        final String path = cached(activity);
        View shareView = activity.findViewById(R.id.btn_share);

        // Each round reopens the sheet, picks one target and waits for that target's recorded
        // request.
        shareView.performClick();
        shareSheet().findViewById(R.id.rl_share_wexin).performClick();
        final com.tencent.mm.sdk.openapi.IWXAPI wechat = MyApplication.getInstance().getWxApi();
        // The wexin request carries the cached file as the emoji path.
        waitFor(() -> wechat.lastReq instanceof SendMessageToWX.Req);
        assertEquals(path, ((WXEmojiObject) ((SendMessageToWX.Req) wechat.lastReq).message.mediaObject).emojiPath);

        // The static last-share records are reset before each target, so waitFor sees only this
        // click's share.
        Tencent.lastShare = null;
        shareView.performClick();
        shareSheet().findViewById(R.id.rl_share_qzone).performClick();
        waitFor(() -> Tencent.lastShare != null);
        assertEquals(path, Tencent.lastShare.getString("imageLocalUrl"));
        assertEquals(1, Tencent.lastShare.getInt("cflag"));

        StatusesAPI.lastImagePath = null;
        shareView.performClick();
        shareSheet().findViewById(R.id.rl_share_sina).performClick();
        waitFor(() -> StatusesAPI.lastImagePath != null);
        assertEquals(path, StatusesAPI.lastImagePath);

        shareView.performClick();
        shareSheet().findViewById(R.id.rl_share_more).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The "more" target starts a chooser whose EXTRA_INTENT is the send intent carrying the
        // file URI in EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The share button of the first related GIF's row. */
    private static View relatedShareButton(DetailActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listview);
        // Scrolling and then idling the looper lays the rows out; the loop then takes the first
        // child whose holder is a GifItemHolder, skipping rows of other types.
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = null;
        for (int i = 0; row == null && i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof GifListAdapter.GifItemHolder) {
                row = list.getChildAt(i).findViewById(R.id.img_share);
            }
        }
        // Returns null when no GifItemHolder row is laid out.
        return row;
    }

    @Test
    public void aRelatedGifIsDownloadedOnceThenShared() throws Exception {
        View row = relatedShareButton(open(1005));
        // The share button's tag carries the row's GifInfo, whose picUrl hash names that GIF's
        // cache file.
        GifInfo info = (GifInfo) row.getTag();
        Tencent.lastShare = null;
        row.performClick();
        // Sharing a related GIF downloads it first, so the sheet shows up later; the wait checks
        // both its type and that it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        shareSheet().findViewById(R.id.rl_share_qq).performClick();
        waitFor(() -> Tencent.lastShare != null);
        assertEquals(ApiUrls.cacheDir + info.picUrl.hashCode(), Tencent.lastShare.getString("imageLocalUrl"));
    }

    @Test
    public void leavingThePageDuringARelatedGifsShareDownloadOpensNothing() throws Exception {
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<DetailActivity> page = page(1009);
        DetailActivity activity = open(page);
        View row = relatedShareButton(activity);
        final File file = new File(ApiUrls.cacheDir + ((GifInfo) row.getTag()).picUrl.hashCode());
        // Deleting the cached file forces a download, so a progress dialog shows instead of the
        // sheet.
        file.delete();
        row.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        activity.finish();
        // Destroying the page dismisses the progress dialog, but the download goes on and still
        // writes the file.
        page.pause().stop().destroy();
        assertFalse(progress.isShowing());
        waitFor(file::isFile);
        // Once the file lands, the sleep and idle let any queued completion callback run; the
        // latest dialog must still not be a ShareDialog.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    /** The page's GIF as the server sends it, and its copy in the share cache once the page reports it downloaded. */
    private static DetailActivity assertDownloadedInFull(int id) throws Exception {
        // The URL is read from the server so that its cache file can be deleted before opening,
        // which forces a fresh download.
        String picUrl = new JSONObject(server.pic(id)).getString("pic");
        File file = new File(ApiUrls.cacheDir + picUrl.hashCode());
        file.delete();
        DetailActivity activity = open(id);
        Request request = new Request.Builder().url(picUrl).build();
        // Fetches the same URL directly through the app's HTTP client to learn the full length the
        // cache file must reach.
        long length = HttpClientHolder.getInstance().getClient().newCall(request).execute().body().bytes().length;
        assertEquals(length, file.length());
        return activity;
    }

    @Test
    public void aFailedDownloadIsFetchedAgainInFull() throws Exception {
        // Whether the reply is a 404 or a cut-off body, the page must end up with the whole file,
        // so it has to fetch again after a failure.
        server.failNextGif(1007, false); // answered 404
        assertDownloadedInFull(1007);
        server.failNextGif(1008, true); // cut off halfway
        DetailActivity activity = assertDownloadedInFull(1008);

        // The share sheet downloads a copy that is gone; one cut off is not shared, the next try shares it whole.
        File file = new File(cached(activity));
        // The whole file's length, kept to compare with after the download is repeated.
        long length = file.length();
        file.delete();
        server.failNextGif(1008, true);
        View shareView = activity.findViewById(R.id.btn_share);
        // Two rounds: the first download is cut off and must not be shared, and the second must
        // share the whole file; because lastShare is reset each round, only the second round's
        // share can remain.
        for (int i = 0; i < 2; i++) {
            Tencent.lastShare = null;
            shareView.performClick();
            shareSheet().findViewById(R.id.rl_share_qq).performClick();
            // The sleep plus idle lets each download finish and its callback run before the next
            // round starts.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> Tencent.lastShare != null);
        assertEquals(length, file.length());
    }

    @Test
    public void shuffleShowsAnotherGifAndEditOpensTheGifMaker() throws Exception {
        final DetailActivity activity = open(1006);
        // lin_rand loads another pic; the test waits until the gif id differs from 1006 and then
        // until that GIF is downloaded too, before editing.
        activity.findViewById(R.id.lin_rand).performClick();
        waitFor(() -> adapter(activity).getPageData().gif.gifId != 1006);
        final ShareView shareView = (ShareView) activity.findViewById(R.id.btn_share);
        waitFor(() -> shareView.getState() == ShareView.STATE_SHARED);

        activity.findViewById(R.id.edit_img).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent's data is the new GIF's cached path, so the maker opens the local file.
        assertEquals(cached(activity), edit.getData().toString());
    }
}

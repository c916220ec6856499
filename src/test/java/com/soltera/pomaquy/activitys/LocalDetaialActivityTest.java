/*
 * Opens LocalDetaialActivity on a GIF file written into ApiUrls.LOCAL_GIF_DIR. It checks that edit
 * hands that path to CameraActivity and that every share target receives the file itself. share
 * clicks lin_share and then a target inside the latest ShareDialog, while await idles the main
 * looper and polls until the target's recorded result appears.
 */
package com.soltera.pomaquy.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.gifcam.CameraActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalDetaialActivityTest {

    /** A 1×1 GIF, as the GIF maker saves them. */
    private static final String GIF = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";

    /**
     * The condition that await polls.
     */
    private interface Check {
        boolean done();
    }

    private static void await(Check check) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 seconds in all, idling the main looper each round so
        // posted callbacks run; the final assert fails the test if the check never held.
        for (int i = 0; i < 200 && !check.done(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(check.done());
    }

    private static void share(LocalDetaialActivity activity, int target) {
        activity.findViewById(R.id.lin_share).performClick();
        // Takes the dialog that lin_share just opened; the target id picks which share path runs.
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(target).performClick();
    }

    private static File madeGif() throws Exception {
        // mkdirs creates LOCAL_GIF_DIR when the folder does not exist yet.
        File gif = new File(ApiUrls.LOCAL_GIF_DIR, "made.gif");
        gif.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // Base64.decode turns the constant into the file's bytes, and try-with-resources
            // closes the stream before the page reads the file.
            out.write(Base64.decode(GIF, Base64.DEFAULT));
        }
        return gif;
    }

    private static LocalDetaialActivity open(File gif) {
        // The "_path" extra names the file the page shows; setup runs the activity through resume.
        return Robolectric.buildActivity(LocalDetaialActivity.class,
                new Intent().putExtra("_path", gif.getAbsolutePath())).setup().get();
    }

    @Test
    public void editOpensTheGifMakerOnTheFile() throws Exception {
        File gif = madeGif();
        LocalDetaialActivity activity = open(gif);
        activity.findViewById(R.id.lin_edit).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The maker receives the absolute path as the intent's data.
        assertEquals(gif.getAbsolutePath(), intent.getData().toString());
    }

    @Test
    public void aMadeGifGoesToEachShareTargetAsItsOwnFile() throws Exception {
        File gif = madeGif();
        final String path = gif.getAbsolutePath();
        final LocalDetaialActivity activity = open(gif);

        share(activity, R.id.rl_share_wexin);
        final com.tencent.mm.sdk.openapi.IWXAPI wechat = MyApplication.getInstance().getWxApi();
        await(() -> wechat.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechat.lastReq;
        assertEquals(path, ((WXEmojiObject) req.message.mediaObject).emojiPath);
        // A thumbnail must also be attached to the request.
        assertNotNull(req.message.thumbData);

        // The static records are cleared before each target, so await sees only this share.
        Tencent.lastShare = null;
        share(activity, R.id.rl_share_qq);
        await(() -> Tencent.lastShare != null);
        assertEquals(path, Tencent.lastShare.getString("imageLocalUrl"));

        StatusesAPI.lastImagePath = null;
        share(activity, R.id.rl_share_sina);
        await(() -> StatusesAPI.lastImagePath != null);
        assertEquals(path, StatusesAPI.lastImagePath);

        share(activity, R.id.rl_share_more);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the send intent, whose EXTRA_STREAM must be the made file's own URI.
        assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

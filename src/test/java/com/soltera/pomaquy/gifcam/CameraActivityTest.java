/*
 * Drives CameraActivity with Robolectric's camera shadow and native graphics. Frames of one NV21
 * colour are pushed through the preview callback until recording stops. The save button then
 * writes a GIF into ApiUrls.LOCAL_GIF_DIR, which is decoded back with Glide's decoder to check
 * frame count, size, colour and delay. Other tests cover a single frame with auto capture off, the
 * loop-mode message during a fade, opening the camera once after a late permission grant, sharing
 * to WeChat, a text sticker drawn into frames, and re-saving a picked GIF with a GIF sticker.
 * Setup fixes the settings and empties the output directory, so savedFile finds exactly one file.
 */
package com.soltera.pomaquy.gifcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.gifcam.view.StickerView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXEmojiObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The GIF camera: frames from the camera preview recorded, built and saved as a GIF file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Nv21Shadow.class)
public class CameraActivityTest {
    /**
     * Set up in openCamera; pickedGifWithAGifStickerIsSavedAgainFrameByFrame swaps activity for a
     * second instance built from an intent.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void openCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Three frames of 200×200 per recording; frame count and size in the first test follow
        // from these settings.
        app.getSharedPreferences("gif_setting", 0).edit().putInt("gif_frame_count", 3)
                .putInt("gif_t_width", 200).putInt("gif_t_height", 200).commit();
        // Empties the output directory so the one file there afterwards is the one this test
        // saved.
        File[] old = new File(ApiUrls.LOCAL_GIF_DIR).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void recordedFramesAreSavedAsGif() throws Exception {
        activity.findViewById(R.id.record_button).performClick();
        feedFrames(3, (byte) 81, (byte) 90, (byte) 240);
        List<Bitmap> frames = save();
        assertEquals(3, frames.size());
        assertEquals(200, frames.get(0).getWidth());
        assertEquals(200, frames.get(0).getHeight());
        int pixel = frames.get(2).getPixel(100, 100);
        // The last frame's centre must come out strongly red: red above 200, green and blue below
        // 60. The hex pixel is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        assertEquals("成功保存到相册", ShadowToast.getTextOfLatestToast());
        // A delay of 10 hundredths, i.e. 100 ms per frame.
        assertEquals(10, firstDelay(savedFile()));
    }

    @Test
    public void oneFrameTakenWithAutoCaptureOffIsPreviewedAndSaved() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("gif_setting", 0).edit()
                .putBoolean("auto_capture", false).commit();
        activity.findViewById(R.id.record_button).performClick();
        feedFrames(1, (byte) 81, (byte) 90, (byte) 240);
        // Read by reflection because the recorder is a private field of the activity.
        GifRecorder recorder = ReflectionHelpers.getField(activity, "gifRecorder");
        assertTrue(recorder.isPreviewing());
        assertEquals(1, save().size());
        assertEquals("成功保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondLoopMessageShowsWhileTheFirstFades() throws Exception {
        activity.findViewById(R.id.record_button).performClick();
        feedFrames(3, (byte) 81, (byte) 90, (byte) 240);
        TextView toast = (TextView) activity.findViewById(R.id.toast_textview);
        // The framework's own fade, timed by the clock and stepped by draws (Robolectric's stand-in
        // runner ends a fade within a frame).
        ShadowView.setUseRealViewAnimations(true);
        // Real view animations are a static switch, so they are switched off again in finally to
        // keep other tests unaffected.
        try {
            // The first click shows a message and a draw starts its fade. After 1000 ms and
            // another draw, a second click arrives while the fade runs. The second message must be
            // the text shown and the view must be visible.
            activity.findViewById(R.id.set_loop).performClick();
            drawFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            drawFrame();
            activity.findViewById(R.id.set_loop).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            drawFrame();
            assertEquals("来回循环", toast.getText().toString());
            assertEquals(View.VISIBLE, toast.getVisibility());
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** First launch: the camera permission is asked for, granted while paused, then the screen resumes. */
    @Test
    public void cameraGrantedAtTheFirstLaunchIsOpenedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission denied at start, setup must end in a camera permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity started = first.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(started).getLastRequestedPermission().requestedPermissions[0]);
        first.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered while the screen is paused, with request code 1, and the camera
        // is opened then.
        started.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Camera opened = ReflectionHelpers.getField(ReflectionHelpers.getField(started, "cameraHolder"), "camera");
        first.resume();
        // Resuming must keep the camera opened on the grant rather than open a second one. The
        // following pause must release it.
        assertSame(opened, ReflectionHelpers.getField(ReflectionHelpers.getField(started, "cameraHolder"), "camera"));
        assertFalse(started.isFinishing());
        first.pause();
        assertTrue(shadowOf(opened).isReleased());
    }

    @Test
    public void theRecordedGifIsSavedThenShared() throws Exception {
        activity.findViewById(R.id.record_button).performClick();
        feedFrames(3, (byte) 81, (byte) 90, (byte) 240);
        activity.findViewById(R.id.share_gif).performClick();
        // Polls up to 200 times at 50 ms for the share dialog, because saving runs off the main
        // thread before it shows.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof ShareDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        IWXAPI wechat = MyApplication.getInstance().getWxApi();
        // Cleared so the wait below only sees the request made by this click.
        wechat.lastReq = null;
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_share_wexin).performClick();
        waitFor(() -> wechat.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechat.lastReq;
        // The request must point at the file just saved in LOCAL_GIF_DIR.
        assertEquals(savedFile().getPath(), ((WXEmojiObject) req.message.mediaObject).emojiPath);
    }

    @Test
    public void textStickerIsDrawnIntoTheSavedFrames() throws Exception {
        RecyclerView texts = (RecyclerView) activity.findViewById(R.id.decorate_texts);
        texts.getChildAt(0).performClick();
        // The first text decoration opens EditTextActivity for a result. The editor is built from
        // that intent, filled and completed. Its result is handed back by hand, since Robolectric
        // does not deliver results on its own.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.display_edit)).setText("HELLO");
        editor.findViewById(R.id.complete).performClick();
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Lets the activity add the sticker before it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, ((StickerView) activity.findViewById(R.id.stickerview)).getStickerCount());

        activity.findViewById(R.id.record_button).performClick();
        // Frames of one flat colour. The test counts pixels of the first saved frame with red and
        // blue both above 230; more than 50 shows the text was drawn in.
        feedFrames(3, (byte) 128, (byte) 128, (byte) 128);
        int white = 0;
        Bitmap frame = save().get(0);
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (Color.red(frame.getPixel(x, y)) > 230 && Color.blue(frame.getPixel(x, y)) > 230) {
                    white++;
                }
            }
        }
        assertTrue("white text pixels: " + white, white > 50);
    }

    @Test
    public void pickedGifWithAGifStickerIsSavedAgainFrameByFrame() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.gif");
        Giffle writer = new Giffle();
        writer.init(picked.getPath(), 100, 80, 25); // 250 ms a frame, not the settings' 100 ms
        for (int i = 0; i < 5; i++) {
            Bitmap frame = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(40 * i, 90, 160));
            writer.addBitmapFrame(frame, 100, 80);
        }
        // Close finishes the file before the activity reads it.
        writer.Close();
        // Only records the intent; the activity that edits the picked file is built from it.
        CameraActivity.startWithFile(activity, picked.getPath());
        activity = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // loadingGif turns false once the picked file has been loaded.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "loadingGif"));
        StickerView stickers = (StickerView) activity.findViewById(R.id.stickerview);
        ((RecyclerView) activity.findViewById(R.id.decorate_gifs)).getChildAt(0).performClick();
        waitFor(() -> stickers.getStickerCount() != 0);
        GifRecorder recorder = ReflectionHelpers.getField(activity, "gifRecorder");
        // Completing the edit re-renders the frames; previewing marks that this has finished.
        activity.findViewById(R.id.modify_complete).performClick();
        waitFor(() -> recorder.isPreviewing());
        List<Bitmap> frames = save();
        // Frame count, 100×80 size and the 25-hundredths delay all come from the picked file, not
        // from the settings.
        assertEquals(5, frames.size());
        assertEquals(100, frames.get(0).getWidth());
        assertEquals(80, frames.get(0).getHeight());
        assertEquals(25, firstDelay(savedFile()));
    }

    /** Feeds n preview frames of one NV21 colour, as the camera does, and waits until they are rendered. */
    private void feedFrames(int n, byte y, byte u, byte v) throws Exception {
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHolder"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 buffer holds width*height luma bytes, then interleaved V,U pairs over half that.
        // For a 640×480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, y);
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            frame[i] = v;
            frame[i + 1] = u;
        }
        GifRecorder recorder = ReflectionHelpers.getField(activity, "gifRecorder");
        // Frames go in every 110 ms for as long as the recorder reports recording, so the loop
        // ends only when recording stops.
        while (recorder.isRecording()) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(110);
        }
        // Then waits up to 100 × 50 ms for n rendered frames. It does not fail on a timeout; the
        // later assertions catch a short count.
        for (int i = 0; i < 100 && recorder.renderedFrames.size() < n; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the window once, as a screen frame does; a view's animation starts and steps on draws. */
    private void drawFrame() {
        View window = activity.getWindow().getDecorView();
        // Draws into a bitmap the size of the decor view, which must already be laid out.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private File savedFile() {
        File[] files = new File(ApiUrls.LOCAL_GIF_DIR).listFiles();
        // Exactly one GIF must be in the directory, as openCamera emptied it.
        assertEquals(1, files.length);
        return files[0];
    }

    /** The delay of the first frame, in 1/100 s, as written in its graphic control block. */
    private static int firstDelay(File gif) throws Exception {
        byte[] data = GifDecoder.readFile(gif.getPath());
        // Scanning starts at 13, past the GIF standard's 6-byte signature and 7-byte logical
        // screen descriptor. It looks for the graphic control extension 0x21 0xF9, whose delay is
        // the little-endian pair at i+4 and i+5; a delay of 10 is stored as 0x0A, 0x00. Returns -1
        // when no such block is found.
        for (int i = 13; i < data.length - 5; i++) {
            if ((data[i] & 255) == 0x21 && (data[i + 1] & 255) == 0xf9) {
                return (data[i + 4] & 255) | (data[i + 5] & 255) << 8;
            }
        }
        return -1;
    }

    /** Saves the GIF as the user does and reads the one file written back, frame by frame. */
    private List<Bitmap> save() throws Exception {
        GifRecorder recorder = ReflectionHelpers.getField(activity, "gifRecorder");
        activity.findViewById(R.id.save_gif).performClick();
        // Waits until the recorder has finished writing, then decodes the single saved file.
        waitFor(() -> !recorder.isSaving());
        byte[] data = GifDecoder.readFile(savedFile().getPath());
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider());
        decoder.setData(new GifHeaderParser().setData(data).parseHeader(), data);
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // advance must come before each getNextFrame so the decoder moves to the next frame.
            decoder.advance();
            frames.add(decoder.getNextFrame());
        }
        return frames;
    }
}

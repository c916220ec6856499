/*
 * Runs under Robolectric with native graphics. It starts TestServer once, builds MainActivity
 * through its whole start-up with external storage mounted, then polls the main looper for up to
 * 15 seconds until more than six texts are visible. The last texts collected are written to a file
 * and printed. The decor view is laid out, drawn into a bitmap and saved as PNG.
 */
package com.soltera.pomaquy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.view.IndicatorTitleView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the stand-in server, then MyApplication and MainActivity as the manifest declares them,
 * on a phone with its external storage mounted. Writes what the main screen shows to target/main-screen.txt
 * (its visible texts) and target/main-screen.png. Not part of the test suite: run it with
 * {@code mvn -q -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so its start-up already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Each pass runs queued main-thread work, waits 200ms for background work such as server
        // replies, then runs what that posted. The loop stops early once more than six texts show,
        // otherwise after 15 seconds with whatever was found.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared on each pass so the list is one snapshot, not a union of passes.
            texts.clear();
            collectTexts(screen, texts);
            if (texts.size() > 6) {
                break;
            }
        }
        // Resolved against the working directory.
        File dir = new File("target");
        try (PrintWriter out = new PrintWriter(new File(dir, "main-screen.txt"), "UTF-8")) {
            for (String text : texts) {
                out.println(text);
            }
        }
        // Measured and laid out again at its current size just before drawing, so the bitmap shows
        // the final layout.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "main-screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Main screen (" + screen.getWidth() + "x" + screen.getHeight() + "): " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views and everything below them are skipped, so only what a user would see is
        // listed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // IndicatorTitleView texts are collected too, even when empty.
        if (view instanceof IndicatorTitleView) {
            texts.add(((IndicatorTitleView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

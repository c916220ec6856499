/*
 * Checks that MotifyPicActivity writes entered text onto a picture. The test saves a plain blue
 * 160x120 PNG, points partialPath at it, enters text and clicks btn_change_text. It then waits for
 * img_display to show the result, expects exactly one "compose_" file in the cache directory,
 * counts text pixels on the shown bitmap and confirms the source file is still blue. NATIVE
 * graphics mode gives real bitmaps whose pixels can be read.
 */
package com.soltera.pomaquy.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.gifcam.Nv21Shadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Text written onto a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Nv21Shadow.class)
public class MotifyPicActivityTest {

    @Test
    public void enteredTextIsWrittenOntoACopyOfThePicture() throws Exception {
        MotifyPicActivity activity = Robolectric.buildActivity(MotifyPicActivity.class).setup().get();
        File picture = new File(activity.getCacheDir(), "partial.png");
        Bitmap blue = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // partialPath is set after setup, so the source picture is only read when the button is
        // clicked.
        activity.partialPath = picture.getPath();

        ((EditText) activity.findViewById(R.id.et_motify_content)).setText("WORD");
        activity.findViewById(R.id.btn_change_text).performClick();
        ImageView shown = (ImageView) activity.findViewById(R.id.img_display);
        // Composing is asynchronous: up to 100 rounds of 50 ms idle the main looper until a
        // drawable appears.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] made = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("compose_"));
        assertEquals(1, made.length);
        Bitmap result = ((BitmapDrawable) shown.getDrawable()).getBitmap(); // the composed picture is shown
        assertEquals(160, result.getWidth());
        int white = 0;
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                // Pure blue has a red of 0, so red above 200 marks pixels drawn by the text; more
                // than 20 such pixels out of 19200 shows text was drawn.
                if (Color.red(result.getPixel(x, y)) > 200) {
                    white++;
                }
            }
        }
        assertTrue("text pixels: " + white, white > 20);
        // The source's centre pixel (80, 60) is still blue, so the text went onto a copy.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(picture.getPath()).getPixel(80, 60));
    }
}

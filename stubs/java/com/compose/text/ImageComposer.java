/* Stand-in for the text composing library: draws a text onto a copy of a picture. */
package com.compose.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageComposer {

    /**
     * Writes the text across the lower part of a copy of the picture at path, saves the copy as a
     * PNG in the cache folder and returns its path; "" when the picture can't be read or saved.
     */
    public static String composeText(Context context, String path, String text) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return "";
        }
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(copy.getHeight() / 6f);
        new Canvas(copy).drawText(text, copy.getWidth() / 2f, copy.getHeight() * 0.9f, paint);
        File out = new File(context.getCacheDir(), "compose_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            try {
                copy.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return "";
        } finally {
            copy.recycle();
        }
        return out.getAbsolutePath();
    }
}

/*
 * Reads only the image bounds first, picks a sample size from them, then decodes once at that
 * size.
 */
package com.soltera.pomaquy.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Share thumbnail: decodes the image file at a path (a GIF's first frame), sampled down by
 * powers of two while its longer side stays at least 200 px. null when the file can't be decoded.
 */
public class ShareThumbnail {

    public static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that can't be decoded leaves the bounds at or below zero, so null is returned
        // before any pixel decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Worked example for a 1000 px side: 500 ≥ 200 gives 2, 250 ≥ 200 gives 4, 125 stops, so
        // the bitmap's longer side is 250 px.
        while (longer / (options.inSampleSize * 2) >= 200) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}

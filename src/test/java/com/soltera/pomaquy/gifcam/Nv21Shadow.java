/*
 * Gives YuvImage.compressToJpeg a working body under Robolectric. It reads the image's NV21 bytes,
 * turns them into opaque ARGB pixels for the requested rectangle, and lets Bitmap do the JPEG
 * encoding.
 */
package com.soltera.pomaquy.gifcam;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;

/** YuvImage's JPEG compression, which Robolectric's graphics runtime leaves empty: NV21 to JPEG. */
@Implements(YuvImage.class)
public class Nv21Shadow {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // The raw bytes come from the real object's private field. They are read as NV21: a full
        // w×h luma plane, then interleaved V/U pairs at half resolution.
        byte[] yuv = ReflectionHelpers.getField(real, "mData");
        int w = real.getWidth(), h = real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // One chroma row holds w/2 pairs, which is w bytes. For w=4, h=2 and pixel (3,1),
                // luma sits at index 7 and its pair at 8 + 0*4 + 1*2 = 10.
                int lum = yuv[y * w + x] & 255, uv = w * h + (y / 2) * w + (x / 2) * 2;
                // In NV21 the V byte comes before the U byte.
                int v = (yuv[uv] & 255) - 128, u = (yuv[uv + 1] & 255) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds, then pins the value to 0..255 so it fits one colour byte.
     */
    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}

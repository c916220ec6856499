package com.soltera.pomaquy.gifcam;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 *
 * Creates gif images from {@link Bitmap}s
 *
 */
public class Giffle {

    /**
     * @see #init(String, int, int, int)
     * @param imageWidth Width of the gif animation
     * @param imageHeight Height of the gif animation
     * @param maxColors Maximum number of colors to use in the animation, e.g. 256
     * @param quality when converting to 8-bit color, this sets the quality(speed), e.g 10
     * @param frameDelay delay of every frame, in hundredths of a second
     */
    public native int Init(String filePath, int imageWidth, int imageHeight, int maxColors, int quality, int frameDelay);

    /**
     * Use this to initialize a Giffle file
     * @param filePath
     * @param imageWidth Width of the gif animation
     * @param imageHeight Height of the gif animation
     * @param frameDelay delay of every frame, in hundredths of a second
     */
    public int init(String filePath, int imageWidth, int imageHeight, int frameDelay) {
        // Always 256 colors at quality 10.
        return Init(filePath, imageWidth, imageHeight, 256, 10, frameDelay);
    }

    /**
     * @param pixels array of ARGB pixel values
     */
    public native int AddFrame(int pixels[]);

    /**
     * properly close resources used to write animation
     */
    public native void Close();

    /**
     *
     * @param bitmap The bitmap to add
     * @param w width to scale to
     * @param h height of the frame
     */
    public void addBitmapFrame(Bitmap bitmap,int w,int h){
        // The factor comes from the width alone and scales the height too. A 480-wide bitmap with
        // w 240 gives 0.5.
        float scaleWith = (float)w/bitmap.getWidth();

        Bitmap bmp = bitmap;
        if(scaleWith!=1F) {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWith,scaleWith);
            bmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        }
        int[] pixels=new int[bmp.getWidth()*bmp.getHeight()];
        // Reads a w×h block with stride w, so the scaled bitmap must be at least w wide and h
        // tall.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        AddFrame(pixels);

        // Only the temporary scaled copy is recycled. The caller's bitmap stays usable.
        if(bmp!=bitmap){
            if(!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    static {
        // Loaded when the class is first used. The native methods fail if the library is missing.
        System.loadLibrary("gifflen");
    }
}

package com.soltera.pomaquy.gifcam;

import android.graphics.Bitmap;

/**
 * A surface that shows recorded frames one at a time.
 */
public interface FrameRenderer {

    /** Draws one frame; a null bitmap clears the surface. */
    void drawFrame(byte[] data, Bitmap bitmap);

    /** Whether the surface can draw now. */
    boolean isReady();
}

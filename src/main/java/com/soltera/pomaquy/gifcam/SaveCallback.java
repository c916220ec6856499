/*
 * Three hooks for writing a GIF: start, progress as max and count, and finish.
 */
package com.soltera.pomaquy.gifcam;

/**
 * Progress and result of writing the GIF file. Called on the main thread.
 */
public interface SaveCallback {

    void onSaveStart();

    void onSaveProgress(int max, int progress);

    void onSaveFinished(boolean success, String message);
}

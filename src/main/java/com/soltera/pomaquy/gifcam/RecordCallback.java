/*
 * Receives loading progress as max and current counts, then the result with size, success and
 * message.
 */
package com.soltera.pomaquy.gifcam;

/**
 * Progress and result of loading picked files into frames. Called on the main thread.
 */
public interface RecordCallback {

    void hideCloseButton();

    void updateProgress(int max, int current);

    void onGifSaved(int width, int height, boolean success, String message);
}

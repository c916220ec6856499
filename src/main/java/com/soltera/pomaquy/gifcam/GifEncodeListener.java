package com.soltera.pomaquy.gifcam;

/**
 * Callbacks for a gif encoding job: progress, loading state, and the final result with its
 * message.
 */
public interface GifEncodeListener {

    public void onResult(boolean captured,boolean result,String message);
    public void onProgress(int max,int progress,boolean recording);
    public void onLoadingChanged(boolean loading);

}

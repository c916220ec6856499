/*
 * Callback through which GifSubjectImpl pushes the current GIF-playback flag to listeners.
 */
package com.soltera.pomaquy.Observers;

public interface GifObserver {
    void play(boolean state);
}

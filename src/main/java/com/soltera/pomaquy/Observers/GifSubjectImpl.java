/*
 * Singleton holding the GIF-playback flag and its GifObserver listeners. setPlayGif stores the
 * flag, passes it to NetworkUtils.setPlayGif, then calls play on every observer.
 * setPlayGifFlagOnly changes only the in-memory flag. The flag starts false until one of them is
 * called.
 */
package com.soltera.pomaquy.Observers;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.control.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class GifSubjectImpl implements Subject<GifObserver> {

    private List<GifObserver> observers = new ArrayList<>();
    private static GifSubjectImpl mInstance;

    private boolean isPlayGif = false;

    public static GifSubjectImpl getInstance(){
        if(mInstance == null){
            mInstance = new GifSubjectImpl();
        }
        return mInstance;
    }


    public boolean isPlayGif() {
        return isPlayGif;
    }

    @Override
    public void notifyObservers() {
        for (GifObserver observer : observers) {
            observer.play(isPlayGif);
        }
    }

    @Override
    public void registerObserver(GifObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(GifObserver observer) {
        observers.remove(observer);
    }


    public void setPlayGif(boolean isPlayGif) {
        this.isPlayGif = isPlayGif;
        NetworkUtils.setPlayGif(MyApplication.getInstance().getBaseContext(),this.isPlayGif);
        notifyObservers();
    }

    /**
     * Skips NetworkUtils and notification, so registered observers keep their current play state
     * until the next setPlayGif call.
     */
    public  void setPlayGifFlagOnly(boolean isPlayGif){
        this.isPlayGif = isPlayGif;

}
}

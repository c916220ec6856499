/*
 * Holds the data for one frame: an optional bitmap, a timestamp, an int color array and a byte
 * pixel array, a delay, the frame dimensions, a reversed flag and the overlay items drawn on it.
 * Setters store the given references as they are, so arrays, lists and bitmaps stay shared with
 * the caller.
 */
package com.soltera.pomaquy.gifcam.model;

import android.graphics.Bitmap;

import java.util.List;

public class GifFrame {

    private Bitmap bitmap;
    private long timestamp;

    private int[] colors;
    private byte[] pixels;

    private int delay;

    private int frameWidth;
    private int frameHeight;

    private boolean reversed = false;

    /**
     * Null until setStickers is called.
     */
    private List<OverlayItem> stickers;

    public GifFrame() {
    }

    public GifFrame(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDelay(int d) {
        delay = d;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBitmap(Bitmap b) {
        bitmap = b;
    }

    public void setStickers(List<OverlayItem> stickers) {
        this.stickers = stickers;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setPixels(byte[] pixels) {
        this.pixels = pixels;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public byte[] getPixels() {
        return pixels;
    }

    public List<OverlayItem> getStickers() {
        return stickers;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public int getDelay() {
        return delay;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

/*
 * Decodes a whole GIF into memory once, then picks frames by time. read() takes the bytes and runs
 * glide's StandardGifDecoder over every frame. It keeps each bitmap together with a running sum of
 * the frame delays. getFrameIndex() maps any millisecond value onto that sum, and
 * getCurrentFrame() feeds it the wall clock. The kept bitmaps belong to this object until
 * recycle() frees them. read() must run before any lookup, since until then no frames exist and
 * getFrame(0) yields null.
 */
package com.soltera.pomaquy.gifcam;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A GIF sticker decoded up front: every frame is kept as its own bitmap, and the frame shown
 * at a moment follows the wall clock, looping over the frame delays.
 */
public class GifDecoder {

    /**
     * Filled only by read(); frames[i] ends at frameEnds[i], so both have the same length until
     * recycle() empties this list.
     */
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    /** End of each frame in ms from the start of a loop. */
    private long[] frameEnds = new long[0];
    private int width;
    private int height;

    /** Decodes the whole GIF and closes the stream; returns glide's decode status (0 = OK). */
    public int read(InputStream in) throws IOException {
        byte[] data;
        try {
            data = readAll(in);
        } finally {
            in.close();
        }
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        decoder.setData(header, data);
        int count = decoder.getFrameCount();
        frameEnds = new long[count];
        long end = 0;
        for (int i = 0; i < count; i++) {
            // advance() moves to the next frame before getNextFrame() renders it; the
            // BitmapProvider below allocates each bitmap new, so adding it to the list is enough
            // to keep it.
            decoder.advance();
            frames.add(decoder.getNextFrame());
            // Delays add up: delays of 100, 100 and 200 ms give ends of 100, 200 and 400.
            end += decoder.getDelay(i);
            frameEnds[i] = end;
        }
        width = decoder.getWidth();
        height = decoder.getHeight();
        // Width and height are read before clear(); the provider's release methods do nothing, so
        // the kept frames stay usable.
        decoder.clear();
        return decoder.getStatus();
    }

    public Bitmap getFrame(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index) : null;
    }

    public int getFrameIndex(long timePoint) {
        int count = frameEnds.length;
        // One frame, or a loop with no total length, always shows frame 0; this also keeps the
        // modulo below from dividing by zero.
        if (count <= 1 || frameEnds[count - 1] <= 0) {
            return 0;
        }
        // With ends of 100, 200 and 400, a time of 1250 gives t = 50 and frame 0, while 1300 gives
        // t = 100 and frame 1, since a frame's end time belongs to the next frame.
        long t = timePoint % frameEnds[count - 1];
        int i = 0;
        // The loop stops at the last index, so any t at or past the second-to-last end lands on
        // the last frame; a negative time gives a negative t and stays at frame 0.
        while (i < count - 1 && t >= frameEnds[i]) {
            i++;
        }
        return i;
    }

    public int getCurrentFrameIndex() {
        return getFrameIndex(System.currentTimeMillis());
    }

    public Bitmap getCurrentFrame() {
        return getFrame(getCurrentFrameIndex());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A new identity matrix on every call, so changing it affects no later call.
     */
    public Matrix getTransform() {
        return new Matrix();
    }

    /**
     * Frames are recycled and dropped but frameEnds is kept, so later time lookups still return
     * indexes while getFrame() returns null for each of them.
     */
    public void recycle() {
        for (Bitmap frame : frames) {
            if (frame != null && !frame.isRecycled()) {
                frame.recycle();
            }
        }
        frames.clear();
    }

    /** The whole content of a file. */
    public static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies to the end of the stream in 8 KB chunks without closing it; read() and readFile()
     * close it in their finally blocks.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Plain allocation for glide's decoder: every frame it returns is a new bitmap of its own. */
    public static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        /**
         * Nothing is pooled or freed here, so every bitmap the decoder hands out stays valid for
         * this class to keep until recycle().
         */
        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}

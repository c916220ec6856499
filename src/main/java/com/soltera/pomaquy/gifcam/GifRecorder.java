/*
 * Turns camera preview frames, still images or an animated file into lists of bitmaps, plays them
 * on a frame sink and writes them out through Giffle. Camera frames go from the preview callback
 * into frameQueue. The long-lived RenderThread takes each one, crops it to a square, draws
 * stickers on it and appends it to renderedFrames; BuildFramesTask fills the same list from a
 * file. LoadFilesTask instead fills loadedFrames, which PlaybackThread shows. PreviewThread and
 * SaveGifTask read renderedFrames in playOrder and skip indices whose frameFlags entry is nonzero,
 * and the shared lists are guarded by synchronizing on the list objects themselves.
 */
package com.soltera.pomaquy.gifcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.soltera.pomaquy.gifcam.camera.CameraSettings;
import com.soltera.pomaquy.gifcam.model.AnimatedOverlayItem;
import com.soltera.pomaquy.gifcam.model.GifFrame;
import com.soltera.pomaquy.gifcam.model.OverlayItem;
import com.soltera.pomaquy.gifcam.view.StickerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Callers set listener, frameSink, recordCallback, saveCallback and stickerView before use: the
 * preview callback, the threads and the tasks dereference stickerView and frameSink without null
 * checks.
 */
public class GifRecorder {
    Camera.PreviewCallback previewCallback;
    private final String TAG = "MYGIFCAM";
    /**
     * Side length in pixels of the square every camera or built frame is sized to, and the box
     * loaded images are fit into; set from the display width in the constructor.
     */
    int screenSize;
    /**
     * 1 plays frames in reverse, 2 plays forward then backward, and any other value plays in
     * order; read by PreviewThread and PlaybackThread and copied into each SaveGifTask.
     */
    private int playOrder = 0;
    /**
     * Sum of per-frame delays in milliseconds built up by LoadFilesTask; handed to BuildFramesTask
     * and zeroed by recycleLoadedFrames and reset.
     */
    int totalDuration;
    /**
     * Delay of the last decoded or built frame, or the configured delay; saveGif divides it by 10
     * to get the delay handed to SaveGifTask.
     */
    int frameDuration;
    /**
     * One entry per frame, reallocated all zero by resetCapture and finishBuild; PreviewThread and
     * SaveGifTask skip any index whose entry is nonzero.
     */
    int[] frameFlags;
    /**
     * Gate checked first in the preview callback; startCapture raises it and resetCapture lowers
     * it.
     */
    boolean recording = false;
    PlaybackThread playbackThread;
    boolean continuous = true;
    /**
     * Requested frame limit while capturing, then the number of frames held; PreviewThread treats
     * zero as nothing to show.
     */
    int frameCount;
    GifEncodeListener listener;
    FrameRenderer frameSink;
    RecordCallback recordCallback;
    SaveCallback saveCallback;
    boolean previewing = false;
    int previewWidth;
    int previewHeight;
    /**
     * Latest thread from startPreview; clearFrames asks it to stop.
     */
    PreviewThread previewThread;
    boolean frontCamera = false;
    LoadFilesTask loadTask;
    SaveGifTask gifTask;
    StickerView stickerView;
    /**
     * Unbounded handoff from the camera callback to RenderThread, so put in the callback does not
     * wait for rendering.
     */
    LinkedBlockingQueue<GifFrame> frameQueue;
    RenderThread renderThread;
    /**
     * Finished frames for preview and saving; its monitor is the lock shared by RenderThread,
     * BuildFramesTask, clearFrames, PreviewThread and SaveGifTask.
     */
    List<GifFrame> renderedFrames;
    /**
     * Zero means the next kept callback frame is the first of a capture; resetCapture and
     * finishCapture zero it again.
     */
    long startTime;
    long lastFrameTime;
    int capturedCount;
    boolean stickerMode = false;
    boolean saving = false;
    boolean loading = false;
    Activity activity;
    String outputPath;
    /**
     * Milliseconds between kept camera frames in normal capture mode, read from CameraSettings by
     * startCapture.
     */
    int frameDelay;
    /**
     * Size of the last built or loaded frame after scaling; zero means no frames, which sends
     * saveGif to its target-size branch.
     */
    int frameWidth;
    int frameHeight;
    /**
     * Size of the last decoded source bitmap before scaling to screenSize; saveGif writes at this
     * size when it fits within the target size from CameraSettings.
     */
    int rawWidth;
    int rawHeight;
    /**
     * Frames from loadFiles, shown by PlaybackThread; its monitor guards reads in PlaybackThread
     * and the clearing in recycleLoadedFrames.
     */
    List<GifFrame> loadedFrames;

    /**
     * Builds the preview callback, measures the display and starts RenderThread at once, so the
     * render thread is already waiting on frameQueue before the first capture.
     */
    public GifRecorder(Activity activity) {
        previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

                // Frames that arrive while not recording are dropped and nothing is queued.
                if (recording) {
                    // Sticker mode has no frame limit and uses a fixed spacing instead of
                    // frameDelay; capture only ends when finishCapture is called.
                    if (stickerMode) {
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                            lastFrameTime = startTime;
                        }
                        //每帧间隔为1000/14≈71毫秒。
                        long t = System.currentTimeMillis();
                        if (t - lastFrameTime >= 71) {

                            lastFrameTime = t;
                            // The frame keeps the raw preview bytes for RenderThread to convert
                            // later. The sticker state is taken now so overlays match the moment
                            // of capture, and the timestamp lets animated stickers be posed at
                            // that moment.
                            GifFrame gifFrame = new GifFrame(System.currentTimeMillis());
                            gifFrame.setPixels(data);
                            gifFrame.setReversed(true);
                            gifFrame.setDelay(71);
                            gifFrame.setStickers(stickerView.getCurrGifFrames());

                            capturedCount++;
                            try {
                                // The queue is unbounded, so put returns at once and the camera
                                // thread is not held up by rendering.
                                frameQueue.put(gifFrame);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                // The total is passed as 0 because sticker mode has no fixed
                                // length.
                                listener.onProgress(0, capturedCount, true);
                            }
                        }
                        return;
                    } else {
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                            lastFrameTime = startTime;
                        }
                        long t = System.currentTimeMillis();
                        // Spacing is measured from the last kept frame. Example: with callbacks
                        // every 33 ms and frameDelay 200, the callback at 231 ms is kept, so about
                        // one callback in seven is kept.
                        if (t - lastFrameTime >= frameDelay) {
                            lastFrameTime = t;
                            // The limit is checked on the first spaced callback after the last
                            // allowed frame. With frameCount 10, the tenth frame is queued, and
                            // the next spaced callback ends capture through resetCapture, which
                            // calls onResult.
                            if (capturedCount >= frameCount) {
                                resetCapture(true);
                            } else {
                                GifFrame gifFrame = new GifFrame(System.currentTimeMillis());
                                gifFrame.setPixels(data);
                                gifFrame.setDelay(frameDelay);
                                gifFrame.setStickers(stickerView.getCurrGifFrames());

                                capturedCount++;
                                try {
                                    frameQueue.put(gifFrame);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // With continuous off, each startCapture takes exactly one frame,
                                // and the capture ends as finishCapture ends it.
                                if (!continuous) {
                                    finishCapture();
                                }
                                if (listener != null) {
                                    listener.onProgress(frameCount, capturedCount, true);
                                }
                            }
                        }
                    }
                }
            }
        };

        this.activity = activity;

        // Only the width is used, so every camera frame becomes a square as wide as the display.
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

        //屏幕正方形的边长
        screenSize = metric.widthPixels;
        frameQueue = new LinkedBlockingQueue<GifFrame>();

        renderThread = new RenderThread();
        renderedFrames = new ArrayList<GifFrame>();
        loadedFrames = new ArrayList<GifFrame>();
        renderThread.start();
    }

    /**
     * Cuts a square whose side equals the source height, scales that side to targetWidth, rotates
     * it and recycles the source, which must not be used afterwards. The front camera takes the
     * rightmost square, starting at x = width - height, so the source must be at least as wide as
     * it is tall; the back camera takes the leftmost square. Example: a 1280x720 frame with
     * targetWidth 1080 gives scale 1.5, and the 720x720 square becomes 1080x1080, which a 90 or
     * 270 degree turn keeps square. targetHeight is only checked for zero.
     */
    private Bitmap zoomBitmap(Bitmap bit, int targetWidth, int targetHeight, int degrees) {
        int bitHeight = bit.getHeight();


        if (targetHeight == 0 || targetWidth == 0) {
            throw new IllegalArgumentException("zoomBmp 出错 : targetWidth = " + targetWidth + ", targetHeight = " + targetHeight);
        }

        //只填充满正方形的边
        float scale = (float) targetWidth / bitHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        if (degrees > 0) {
            matrix.postRotate(degrees);
        }
        Bitmap bitmap = Bitmap.createBitmap(bit, frontCamera ?
                bit.getWidth() - bit.getHeight() : 0, 0, bit.getHeight(), bit.getHeight(), matrix, true);
        bit.recycle();
        System.gc();
        return bitmap;
    }

    /**
     * Called by LoadFilesTask alone to report the loaded frame size and outcome; does nothing when
     * no recordCallback is set.
     */
    private void notifyCallback(int width, int height, boolean success, String errorMessage) {
        if (recordCallback != null) {
            recordCallback.onGifSaved(width, height, success, errorMessage);
        }
    }

    /**
     * Ends recording and allocates an all-zero frameFlags sized to the current frameCount, so
     * frameCount must already hold the final count, as finishCapture sets it first. With notify
     * true and a listener set, onResult receives true, true and null.
     */
    private void resetCapture(boolean notify) {
        startTime = 0;
        recording = false;

        frameFlags = new int[frameCount];

        if ((notify) && (listener != null)) {
            listener.onResult(notify, true, null);
        }
    }

    /**
     * Reads the first four bytes and the last byte and compares them against fixed values; any
     * failure to open or read yields false.
     */
    private boolean isGifFile(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            int[] magicBuffer = new int[5];
            magicBuffer[0] = fis.read();
            magicBuffer[1] = fis.read();
            magicBuffer[2] = fis.read();
            magicBuffer[3] = fis.read();

            // After four reads, available() is the remaining length, so skipping one less than
            // that leaves only the final byte to read.
            fis.skip(fis.available() - 1);

            magicBuffer[4] = fis.read();
            fis.close();

            return magicBuffer[0] == 71 && magicBuffer[1] == 73 && magicBuffer[2] == 70 &&
                    magicBuffer[3] == 56 && magicBuffer[4] == 59;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops playback, then recycles every loaded bitmap and empties the list while holding its
     * monitor, so PlaybackThread cannot fetch a frame mid-clear. It also zeroes totalDuration,
     * which LoadFilesTask rebuilds. The loop exits through its first branch once j reaches the
     * starting size.
     */
    private void recycleLoadedFrames() {
        synchronized (this.loadedFrames) {
            if (playbackThread != null) {
                playbackThread.requestStop();
            }
            int loadedCount = this.loadedFrames.size();
            for (int j = 0; ; j++) {
                if (j >= loadedCount) {
                    this.totalDuration = 0;
                    this.loadedFrames.clear();
                    System.gc();
                    return;
                }
                Bitmap bitmap = this.loadedFrames.get(j).getBitmap();
                if ((bitmap != null) && (!bitmap.isRecycled())) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Picks the largest power of two not above the smaller of the two shrink ratios, so both
     * decoded dimensions stay at least the target. Example: 4000x3000 into 1080x1080 gives ratios
     * 3.70 and 2.78, and 2 is kept because 4 exceeds 2.78. A source smaller than the target gives
     * 1.
     */
    int calcInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        double widthRatio = (double) srcWidth / dstWidth;
        double heightRatio = (double) srcHeight / dstHeight;
        double minScale = Math.min(widthRatio, heightRatio);

        float inSampleSize = 1;

        while (inSampleSize * 2 <= minScale) {
            inSampleSize *= 2;
        }

        return (int) inSampleSize;
    }

    /**
     * Scales uniformly by the smaller of the two target ratios so the result fits inside the
     * target box, then rotates when degrees is positive; the source bitmap is left for the caller
     * to recycle. Example: 1600x1200 into 1080x1080 uses 0.675 and gives 1080x810, and with 90
     * degrees that becomes 810x1080.
     */
    Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight, boolean filter, int degrees) {

        Matrix matrix = new Matrix();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float widthRatio = (float) targetWidth / bitmapWidth;
        float heightRatio = (float) targetHeight / bitmapHeight;

        float scale = Math.min(widthRatio, heightRatio);

        matrix.setScale(scale, scale);
        if (degrees > 0) {
            matrix.postRotate(degrees);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, filter);
    }

    /**
     * Does nothing unless recording. It replaces the requested frameCount with the number actually
     * captured, so preview, saving and frameFlags cover only real frames. capturedCount is zeroed
     * before resetCapture sizes frameFlags from the new frameCount.
     */
    public void finishCapture() {
        if (recording) {
            this.recording = false;
            startTime = 0;
            this.frameCount = this.capturedCount;
            this.capturedCount = 0;
            resetCapture(true);
        }
    }

    public void setPreviewHeight(int height) {
        this.previewHeight = height;
    }

    public void setListener(GifEncodeListener gifEncodeListener) {
        this.listener = gifEncodeListener;
    }

    public void setFrameSink(FrameRenderer frameRenderer) {
        this.frameSink = frameRenderer;
    }

    public void setRecordCallback(RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    public void setSaveCallback(SaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Empties both frame lists, then starts LoadFilesTask on the parallel executor. frameCount
     * starts as the number of paths and is replaced by a GIF's frame count if one is read. loading
     * stays true until finishLoad.
     */
    public void loadFiles(List<String> paths) {
        this.loading = true;
        clearFrames();
        recycleLoadedFrames();
        frontCamera = false;
        frameDelay = CameraSettings.getFrameDelay(this.activity);
        frameCount = paths.size();
        loadTask = new LoadFilesTask(paths.size());
        AsyncTaskCompat.executeParallel(loadTask, new List[]{paths});
    }

    /**
     * Ignored while already recording. With isRecordingGif false, the path passed as gifOutputPath
     * is read as the source file, and BuildFramesTask renders it into renderedFrames with stickers
     * shifted by the sticker view size. Otherwise it arms the camera callback: camera id 1 counts
     * as the front camera, and normal mode reads auto-capture, frame delay and frame count from
     * CameraSettings.
     */
    public void startCapture(boolean isRecordingGif, boolean isStickerMode,
                             String gifOutputPath, int stickerViewWidth, int stickerViewHeight) {

        if (!recording) {
            clearFrames();
            if (!isRecordingGif) {
                //如果不是录制，从文件生成帧
                AsyncTaskCompat.executeParallel(

                        new BuildFramesTask(gifOutputPath, stickerViewWidth, stickerViewHeight,
                                this.totalDuration), new Void[0]);

            } else {

                stickerMode = isStickerMode;
                frontCamera = CameraSettings.getCameraId(activity) == 1;

                capturedCount = 0;

                if (isStickerMode) {

                    if (this.renderedFrames != null && this.renderedFrames.size() > 0) {
                        this.renderedFrames.clear();
                    }
                } else {

                    continuous = CameraSettings.isAutoCapture(activity);
                    frameDelay = CameraSettings.getFrameDelay(activity);

                    frameCount = CameraSettings.getFrameCount(activity);
                }
                recording = true;
            }
        }
    }


    public void setPreviewWidth(int width) {
        this.previewWidth = width;
    }

    /**
     * Chooses the output size and delay, then starts SaveGifTask. When frames exist and the source
     * was no larger than the target size, they are written at their raw size; otherwise they are
     * scaled to the target width, keeping the frame's shape. Example: a target width of 540 and
     * 1080x810 frames give scale 0.5 and 540x405. A frameDuration of 100 gives a delay of 10. With
     * no frames, the target size is used and the delay stays 0, which SaveGifTask replaces from
     * the frame rate.
     */
    public void saveGif(String path) {
        this.saving = true;
        int width = 0;
        int height = 0;
        int delay = 0;

        if (this.frameWidth > 0) {

            if (this.rawWidth <= CameraSettings.getTargetWidth(this.activity) &&
                    this.rawHeight <= CameraSettings.getTargetHeight(this.activity)) {
                width = this.rawWidth;
                height = this.rawHeight;

            } else {
                float scale = (float) CameraSettings.getTargetWidth(this.activity) / this.frameWidth;
                width = (int) (this.frameWidth * scale);
                height = (int) (scale * this.frameHeight);
            }
            delay = this.frameDuration / 10;

            gifTask = new SaveGifTask(path, playOrder, width, height, delay);
            AsyncTaskCompat.executeParallel(gifTask, new List[0]);
        } else {
            width = CameraSettings.getTargetWidth(this.activity);
            height = CameraSettings.getTargetHeight(this.activity);
            gifTask = new SaveGifTask(path, playOrder, width, height, delay);
            AsyncTaskCompat.executeParallel(gifTask, new List[0]);
        }
    }

    public boolean isRecording() {
        return this.recording;
    }

    public boolean isPreviewing() {
        return this.previewing;
    }

    /**
     * Maps the orientation tag to 90, 180 or 270 degrees; an empty path, a missing tag, a mirrored
     * orientation or any exception while reading gives 0.
     */
    int readExifRotation(String path) {
        int degress = 0;
        try {
            if (!TextUtils.isEmpty(path)) {
                ExifInterface exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        degress = 90;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        degress = 180;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        degress = 270;
                        break;
                    }
                }

            }
        } catch (Exception e) {}

        return degress;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public boolean isSaving() {
        return this.saving;
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Each call starts a new PreviewThread; a running one ends when previewing turns false or
     * clearFrames asks it to stop.
     */
    public void startPreview() {
        this.previewing = true;
        previewThread = new PreviewThread();
        previewThread.start();
    }

    /**
     * Only lowers the flag; PreviewThread sees it on its next loop check and ends by drawing a
     * null frame.
     */
    public void stopPreview() {
        this.previewing = false;
    }

    public int getPlayOrder() {
        return this.playOrder;
    }

    /**
     * Stops preview, drops raw frames still queued for rendering and recycles every rendered
     * bitmap under the renderedFrames lock, so RenderThread and BuildFramesTask cannot add a frame
     * mid-clear. Zeroing frameCount makes any later PreviewThread exit at once.
     */
    public void clearFrames() {
        stopPreview();
        synchronized (this.renderedFrames) {
            frameQueue.clear();
            if (previewThread != null) {
                previewThread.requestStop();
            }
            int renderedCount = this.renderedFrames.size();
            for (int j = 0; ; j++) {
                if (j >= renderedCount) {
                    this.renderedFrames.clear();
                    this.capturedCount = 0;
                    this.frameCount = 0;
                    System.gc();
                    return;
                }
                Bitmap bitmap = this.renderedFrames.get(j).getBitmap();
                if ((bitmap != null) && (!bitmap.isRecycled())) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Zeroing frameWidth sends the next saveGif to its target-size branch. Both frame lists are
     * then emptied, while the render thread keeps running.
     */
    public void reset() {
        this.totalDuration = 0;
        this.frameDuration = 0;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.rawWidth = 0;
        this.rawHeight = 0;
        clearFrames();
        recycleLoadedFrames();
    }

    /**
     * Cancels running load and save tasks by flag, so each stops at its next check. It then frees
     * both frame lists and asks RenderThread to stop. renderThread is set to null, so a second
     * release skips that step.
     */
    public void release() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }
        if (this.gifTask != null) {
            this.gifTask.cancel();
        }
        clearFrames();
        recycleLoadedFrames();
        if ((renderThread != null) && (!this.renderThread.isInterrupted())) {
            renderThread.requestStop();
            renderThread = null;
        }
    }

    public Camera.PreviewCallback getPreviewCallback() {
        return this.previewCallback;
    }

    /**
     * Consumer of frameQueue: it blocks in take until a captured frame arrives, turns the raw
     * bytes into a screenSize square with stickers, frees the raw data and appends the bitmap to
     * renderedFrames. An interrupt leaves gifFrame null, and the loop rechecks stopRequested.
     */
    class RenderThread extends StoppableThread {
        @Override
        public void run() {
            super.run();

            while (!stopRequested) {
                GifFrame gifFrame = null;
                try {
                    gifFrame = frameQueue.take();
                } catch (InterruptedException ie) {}
                if (gifFrame != null) {

                    byte[] arrayOfPixels = gifFrame.getPixels();

                    //onPreviewFrame()中获取的视频帧是用NV21格式
                    YuvImage yuvImage = new YuvImage(arrayOfPixels, ImageFormat.NV21, previewWidth, previewHeight, null);
                    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

                    Rect frameRect = new Rect(0, 0, previewWidth, previewHeight);

                    // JPEG at quality 100 is only a step in between, so BitmapFactory can decode
                    // the NV21 data into a Bitmap.
                    yuvImage.compressToJpeg(frameRect, 100, jpegStream);

                    byte[] compressedData = jpegStream.toByteArray();

                    //转换成Bitmap
                    Bitmap jpegBitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length);
                    Bitmap scaledBitmap;
                    if (frontCamera) {
                        //前置镜头旋转270度
                        scaledBitmap = zoomBitmap(jpegBitmap, screenSize, screenSize, 270);
                    } else {
                        //后置镜头旋转90度
                        scaledBitmap = zoomBitmap(jpegBitmap, screenSize, screenSize, 90);
                    }

                    // A fresh mutable RGB_565 bitmap of screenSize receives the crop, so stickers
                    // can be painted over it.
                    Bitmap bitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(scaledBitmap, 0.0F, 0.0F, null);

                    List<OverlayItem> overlayItemList = gifFrame.getStickers();
                    if (overlayItemList != null && overlayItemList.size() > 0) {
                        for (int i = 0; i < overlayItemList.size(); i++) {
                            OverlayItem overlayItem = overlayItemList.get(i);
                            Bitmap currBitmap = stickerView.getStickerBitmap(overlayItem);
                            if (currBitmap != null && !currBitmap.isRecycled()) {
                                if (AnimatedOverlayItem.class.isInstance(overlayItem)) {
                                    // Animated stickers are posed at the frame's capture
                                    // timestamp, and static ones use their single current
                                    // transform.
                                    Matrix matrix = ((AnimatedOverlayItem) overlayItem).getTransformAt(gifFrame.getTimestamp());
                                    canvas.drawBitmap(currBitmap, matrix, null);
                                } else {
                                    Matrix matrix = overlayItem.getTransform();
                                    canvas.drawBitmap(currBitmap, matrix, null);
                                }
                            }
                        }
                    }

                    // Raw pixel data is dropped once the bitmap exists, so each frame holds only
                    // one image in memory.
                    gifFrame.setColors(null);
                    gifFrame.setPixels(null);
                    gifFrame.setBitmap(bitmap);
                    // Locked so clearFrames and readers never see the list in the middle of an
                    // add.
                    synchronized (renderedFrames) {
                        renderedFrames.add(gifFrame);
                    }
                }
            }
        }
    }

    /**
     * Renders a still image or every frame of a GIF from path into renderedFrames, drawing the
     * sticker view's overlays at each frame's timestamp. width and height are the sticker view's
     * size and set the shift applied to sticker transforms. Progress and the result reach listener
     * on the UI thread through the AsyncTask overrides at the end.
     */
    class BuildFramesTask extends AsyncTask {
        String path;
        int width;
        int height;
        int maxDuration;
        int totalDuration;
        boolean cancelled = false;
        long startTime;
        /**
         * Stays "0" on success and is passed unchanged to listener.onResult.
         */
        String errorMessage = "0";
        int encoderState = -1;
        Giffle gifWriter;

        public BuildFramesTask(String path, int width, int height, int totalDuration) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.totalDuration = totalDuration;
        }

        /**
         * Returns null on success, or "oom" or "unknow" for an OutOfMemoryError or any other
         * exception, stored in errorMessage as well; frames already added stay in the list.
         */
        protected String buildFrames(Void... params) {
            gifWriter = new Giffle();
            int delay = frameDuration;
            startTime = System.currentTimeMillis();
            try {

                if (isGifFile(new File(this.path))) {
                    byte[] gifBytes = GifDecoder.readFile(this.path);
                    GifHeaderParser gifReader = new GifHeaderParser();
                    com.bumptech.glide.gifdecoder.GifDecoder gifDecoder;
                    gifReader.setData(gifBytes);

                    GifHeader gifHeader = gifReader.parseHeader();
                    gifDecoder = new StandardGifDecoder(new GifDecoder.BitmapProvider());
                    gifDecoder.setData(gifHeader, gifBytes);

                    int totalFrames = gifDecoder.getFrameCount();
                    // frameCount takes the GIF's count before any frame is added, so PreviewThread
                    // keeps retrying indices until they are built.
                    frameCount = totalFrames;
                    long currentTime = 0;
                    for (int i = 0; i < totalFrames; i++) {
                        if (this.cancelled) {
                            break;
                        }

                        gifDecoder.advance();

                        GifFrame gifFrame = new GifFrame();
                        // The timestamp is startTime plus the delays of all earlier frames.
                        // Example: delays of 100, 100 and 50 give startTime, startTime+100 and
                        // startTime+200, so each frame samples stickers where its display begins.
                        long timestamp = startTime + currentTime;

                        currentTime += gifDecoder.getDelay(i);

                        gifFrame.setTimestamp(timestamp);
                        gifFrame.setDelay(gifDecoder.getDelay(i));
                        // As in LoadFilesTask: saveGif writes every frame with this delay.
                        frameDuration = gifFrame.getDelay();
                        Bitmap bitmap = gifDecoder.getNextFrame();

                        // rawWidth and rawHeight keep the decoded GIF size before scaling, for
                        // saveGif to choose the output size.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            rawWidth = bitmap.getWidth();
                            rawHeight = bitmap.getHeight();
                        }

                        Bitmap scaledBitmap;
                        // A frame that is not exactly screenSize square is fit into the square by
                        // scaleBitmap; an exact-size frame is copied onto a new RGB_565 bitmap
                        // instead.
                        if (bitmap != null &&
                                (bitmap.getWidth() != screenSize || bitmap.getHeight() != screenSize)) {
                            scaledBitmap = scaleBitmap(bitmap,
                                    screenSize, screenSize, true, 0);
                            bitmap.recycle();

                        } else {
                            scaledBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                                    bitmap.getHeight(), Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(scaledBitmap);
                            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                        }

                        bitmap.recycle();
                        bitmap = null;

                        // frameWidth and frameHeight follow the last built frame and later decide
                        // saveGif's output size.
                        frameWidth = scaledBitmap.getWidth();
                        frameHeight = scaledBitmap.getHeight();

                        // Drawing onto a fresh RGB_565 bitmap gives a mutable target for the
                        // stickers at two bytes per pixel.
                        Bitmap frameBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(),
                                scaledBitmap.getHeight(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(frameBitmap);
                        canvas.drawBitmap(scaledBitmap, 0.0F, 0.0F, null);
                        scaledBitmap.recycle();
                        scaledBitmap = null;

                        List<OverlayItem> overlayItems = stickerView.getFramesAt(timestamp);
                        //动静态贴纸一起处理
                        if (overlayItems != null && overlayItems.size() > 0) {
                            for (int j = 0; j < overlayItems.size(); j++) {
                                if (this.cancelled)
                                    break;

                                OverlayItem item = overlayItems.get(j);
                                Bitmap stickerBitmap = stickerView.getStickerBitmap(item);
                                if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                                    // Sticker transforms are in sticker view coordinates, and
                                    // shifting them by half the size difference maps them onto the
                                    // frame. Example: screenSize 1080 and a 1000x800 view give
                                    // offsets 40 and 140, so every sticker moves 40 left and 140
                                    // up.
                                    int xOffset = (screenSize - this.width) / 2;
                                    int yOffset = (screenSize - this.height) / 2;
                                    if (AnimatedOverlayItem.class.isInstance(item)) {
                                        Matrix matrix = new Matrix(((AnimatedOverlayItem) item).getTransformAt(timestamp));
                                        matrix.postTranslate(-xOffset, -yOffset);
                                        canvas.drawBitmap(stickerBitmap, matrix, null);
                                    } else {
                                        Matrix matrix = new Matrix(item.getTransform());
                                        matrix.postTranslate(-xOffset, -yOffset);
                                        canvas.drawBitmap(stickerBitmap, matrix, null);
                                    }
                                }
                            }
                        }
                        gifFrame.setBitmap(frameBitmap);
                        synchronized (renderedFrames) {
                            if (!this.cancelled)
                                renderedFrames.add(gifFrame);
                        }
                        // Progress carries the total and the zero-based frame index, forwarded by
                        // reportBuildProgress.
                        publishProgress(new Integer[]{frameCount, i});
                    }
                    if (encoderState == 0) {
                        gifWriter.Close();
                    }
                    gifDecoder.clear();
                } else {
                    // Bitmap
                    BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so inSampleSize can be chosen
                    // before the full decode.
                    factoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(this.path, factoryOptions);
                    int bmpWidth = factoryOptions.outWidth;
                    int bmpHeight = factoryOptions.outHeight;

                    factoryOptions.inSampleSize =
                            calcInSampleSize(bmpWidth, bmpHeight, screenSize, screenSize);
                    factoryOptions.inJustDecodeBounds = false;

                    int exifRotation = readExifRotation(this.path);

                    Bitmap scaledBitmap = BitmapFactory.decodeFile(this.path, factoryOptions);
                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        rawWidth = scaledBitmap.getWidth();
                        rawHeight = scaledBitmap.getHeight();
                    }

                    if (scaledBitmap != null && (scaledBitmap.getWidth() != screenSize ||
                            scaledBitmap.getHeight() != screenSize)) {
                        Bitmap newScaledBitmap = scaleBitmap(scaledBitmap,
                                screenSize, screenSize, true, exifRotation);
                        scaledBitmap.recycle();
                        scaledBitmap = null;
                        scaledBitmap = newScaledBitmap;
                    }
                    // A still image yields exactly one frame, whose delay and frameDuration are
                    // the configured frame delay.
                    frameCount = 1;
                    frameWidth = scaledBitmap.getWidth();
                    frameHeight = scaledBitmap.getHeight();
                    int width = frameWidth;
                    int height = frameHeight;

                    delay = CameraSettings.getFrameDelay(activity);
                    frameDuration = delay;

                    long timestamp = startTime;
                    GifFrame gifFrame = new GifFrame();
                    gifFrame.setFrameWidth(scaledBitmap.getWidth());
                    gifFrame.setFrameHeight(scaledBitmap.getHeight());

                    gifFrame.setDelay(delay);

                    Bitmap frameBitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(frameBitmap);
                    canvas.drawBitmap(scaledBitmap, 0.0F, 0.0F, null);
                    scaledBitmap.recycle();
                    scaledBitmap = null;
                    List<OverlayItem> overlayItems = stickerView.getFramesAt(timestamp);
                    if (overlayItems != null && overlayItems.size() > 0) {
                        for (int i = 0; i < overlayItems.size(); i++) {
                            if (this.cancelled) {
                                break;
                            }
                            OverlayItem overlayItem = overlayItems.get(i);
                            Bitmap bitmap = stickerView.getStickerBitmap(overlayItem);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                int xOffset = (screenSize - this.width) / 2;
                                int yOffset = (screenSize - this.height) / 2;
                                if (AnimatedOverlayItem.class.isInstance(overlayItem)) {
                                    Matrix matrix = new Matrix(((AnimatedOverlayItem) overlayItem).getTransformAt(timestamp));
                                    matrix.postTranslate(-xOffset, -yOffset);
                                    canvas.drawBitmap(bitmap, matrix, null);
                                } else {
                                    Matrix matrix = new Matrix(overlayItem.getTransform());
                                    matrix.postTranslate(-xOffset, -yOffset);
                                    canvas.drawBitmap(bitmap, matrix, null);
                                }
                            }
                        }
                    }

                    gifFrame.setBitmap(frameBitmap);

                    synchronized (renderedFrames) {
                        if (!this.cancelled) {
                            renderedFrames.add(gifFrame);
                        }
                    }
                }
            } catch (OutOfMemoryError error) {

                // OutOfMemoryError is caught apart from other failures, so the listener gets a
                // distinct code for it.
                errorMessage = "oom";
                return "oom";
            } catch (Exception exception) {
                errorMessage = "unknow";
                return "unknow";
            }

            return null;
        }

        /**
         * Runs on the UI thread. Unless cancelled, it frees loadedFrames and allocates all-zero
         * frameFlags for the final frameCount. It then reports progress as frameCount of
         * frameCount and calls onResult with errorMessage, which is "0" on success.
         */
        protected void finishBuild(String result) {
            super.onPostExecute(result);
            if (!this.cancelled) {
                recycleLoadedFrames();
                frameFlags = new int[frameCount];

                if (listener != null) {
                    listener.onProgress(frameCount, frameCount, false);
                    listener.onResult(false, true, errorMessage);
                }
            }
        }

        /**
         * values are the total and the zero-based index published from buildFrames.
         */
        protected void reportBuildProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                listener.onProgress(values[0], values[1], false);
            }
        }

        /**
         * The raw AsyncTask overrides only cast their arguments and forward them to the typed
         * methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return buildFrames((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishBuild((String) result);
        }

        /**
         * Runs on the UI thread before buildFrames; it stores the sticker view's maximum duration
         * and calls onLoadingChanged with false.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.maxDuration = stickerView.getMaxDuration();
            if (listener != null) {
                listener.onLoadingChanged(false);
            }

        }

        @Override
        protected  void onProgressUpdate(Object[] values) {
            reportBuildProgress((Integer[]) values);
        }
    }

    /**
     * Reads a list of paths into loadedFrames for PlaybackThread. Each still image becomes one
     * frame with the configured delay, and a GIF adds all its frames with their own delays.
     * Reading stops after the first GIF's frames, so paths after it are not read. The result
     * reaches recordCallback through notifyCallback on the UI thread.
     */
    class LoadFilesTask extends AsyncTask {

        /**
         * Progress total: the path count, replaced by the GIF's frame count when one is read.
         */
        int frameTotal = 0;
        int frameTime = 71;
        /**
         * volatile because cancel is called from another thread while loadInBackground polls the
         * flag.
         */
        volatile boolean cancelled = false;
        int frameWidth;
        int frameHeight;
        boolean success = true;
        String errorMessage;

        public LoadFilesTask(int total) {
            this.frameTotal = total;
            this.frameTime = CameraSettings.getFrameDelay(activity);
        }

        /**
         * Returns "interrupt" when cancelled and "error" when a GIF fails to decode. Otherwise it
         * returns "success", even when nothing loaded; that case is flagged through success and
         * errorMessage "empty".
         */
        protected String loadInBackground(List<String> ...lists) {
            String returnVal;
            List<String> list = lists[0];
            int pathCount = list.size();

            for (int i = 0; ; i++) {
                if (i >= pathCount) {
                    break;
                }
                if (this.cancelled) {
                    break;
                }
                String path = list.get(i);
                if (!isGifFile(new File(path))) {
                    //简单的累加每一帧延时即为gif的时长
                    totalDuration += CameraSettings.getFrameDelay(activity);
                    BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                    //开始只加载边界
                    factoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(list.get(i), factoryOptions);
                    //原图的宽高
                    int bmpWidth = factoryOptions.outWidth;
                    int bmpHeight = factoryOptions.outHeight;
                    //取宽高比小的那个比例值
                    factoryOptions.inSampleSize =
                            calcInSampleSize(bmpWidth, bmpHeight, screenSize, screenSize);
                    factoryOptions.inJustDecodeBounds = false;

                    //Exif 旋转角
                    int exifRotation = readExifRotation(list.get(i));
                    //按取得的宽高比例加载缩略图
                    Bitmap scaledBitmap = BitmapFactory.decodeFile(list.get(i), factoryOptions);

                    Bitmap newScaledBitmap;
                    // A file that BitmapFactory cannot decode gives null and is passed over with
                    // no frame and no error, though its delay was already added to totalDuration.
                    if (scaledBitmap != null) {
                        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                            rawWidth = scaledBitmap.getWidth();
                            rawHeight = scaledBitmap.getHeight();
                        }
                        if (scaledBitmap != null &&
                                (scaledBitmap.getWidth() != screenSize
                                        || scaledBitmap.getHeight() != screenSize)) {
                            newScaledBitmap = scaleBitmap(scaledBitmap,
                                    screenSize, screenSize, true, exifRotation);
                            scaledBitmap.recycle();
                            scaledBitmap = newScaledBitmap;

                        }
                        GifRecorder.this.frameWidth = scaledBitmap.getWidth();
                        GifRecorder.this.frameHeight = scaledBitmap.getHeight();
                        this.frameWidth = scaledBitmap.getWidth();
                        this.frameHeight = scaledBitmap.getHeight();
                        GifFrame gifFrame = new GifFrame();
                        // The scaled bitmap is stored as is, with no RGB_565 copy and no stickers
                        // drawn.
                        gifFrame.setBitmap(scaledBitmap);
                        gifFrame.setFrameWidth(scaledBitmap.getWidth());
                        gifFrame.setFrameHeight(scaledBitmap.getHeight());

                        gifFrame.setDelay(this.frameTime);
                        loadedFrames.add(gifFrame);
                        // Progress reports the path index, and reportLoadProgress adds one.
                        publishProgress(new Integer[]{i});
                    }
                    // Still images continue the loop; only the GIF branch reaches the break below.
                    continue;
                }
                try {
                    // The EXIF rotation is read for GIF paths too and applied to every frame when
                    // scaling.
                    int exifRotation = readExifRotation(path);
                    byte[] gifBytes = GifDecoder.readFile(path);
                    GifHeaderParser gifReader = new GifHeaderParser();
                    gifReader.setData(gifBytes);

                    GifHeader gifHeader = gifReader.parseHeader();
                    com.bumptech.glide.gifdecoder.GifDecoder gifDecoder = new StandardGifDecoder(new GifDecoder.BitmapProvider());
                    gifDecoder.setData(gifHeader, gifBytes);
                    int totalFrames = gifDecoder.getFrameCount();
                    // frameCount and frameTotal take the GIF's count, replacing the path count set
                    // by loadFiles.
                    frameCount = totalFrames;
                    frameTotal = totalFrames;

                    for (int j = 0; j < totalFrames; j++) {
                        if (this.cancelled) {
                            break;
                        }

                        gifDecoder.advance();
                        GifFrame gifFrame = new GifFrame();
                        gifFrame.setDelay(gifDecoder.getDelay(j));
                        gifFrame.setFrameWidth(gifDecoder.getWidth());
                        gifFrame.setFrameHeight(gifDecoder.getHeight());
                        // Example: frames of 100, 100 and 50 add 250 to totalDuration, and
                        // frameDuration ends as 50, the last frame's delay.
                        totalDuration = totalDuration + gifFrame.getDelay();
                        frameDuration = gifFrame.getDelay();

                        Bitmap bitmap = gifDecoder.getNextFrame();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            rawWidth = bitmap.getWidth();
                            rawHeight = bitmap.getHeight();

                        }
                        Bitmap finalBitmap;
                        if (bitmap != null &&
                                (bitmap.getWidth() != screenSize || bitmap.getHeight() != screenSize)) {
                            finalBitmap = scaleBitmap(bitmap,
                                    screenSize, screenSize, true, exifRotation);
                            bitmap.recycle();
                        } else {
                            finalBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                                    bitmap.getHeight(), Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(finalBitmap);
                            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                        }
                        GifRecorder.this.frameWidth = finalBitmap.getWidth();
                        GifRecorder.this.frameHeight = finalBitmap.getHeight();
                        bitmap.recycle();
                        gifFrame.setBitmap(finalBitmap);
                        this.frameWidth = finalBitmap.getWidth();
                        this.frameHeight = finalBitmap.getHeight();
                        loadedFrames.add(gifFrame);
                        publishProgress(new Integer[]{j});

                    }
                    gifDecoder.clear();
                } catch (Exception exception) {
                    this.success = false;
                    this.errorMessage = "unknow";
                    return "error";
                }
                break;
            }
            if (this.cancelled) {
                returnVal = "interrupt";
            } else {
                if (loadedFrames.size() == 0) {
                    this.success = false;
                    this.errorMessage = "empty";
                }
                returnVal = "success";
            }
            return returnVal;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Reports failure after a cancel or for any result other than "success"; otherwise it
         * passes on success, which is false for an empty load. loading is cleared either way.
         */
        protected void finishLoad(String result) {
            super.onPostExecute(result);
            if ("success".equals(result) && !this.cancelled) {
                notifyCallback(this.frameWidth, this.frameHeight, this.success, this.errorMessage);
            } else {
                notifyCallback(this.frameWidth, this.frameHeight, false, this.errorMessage);
            }
            loading = false;

        }

        /**
         * values[0] is a zero-based index, so the callback sees 1 for the first frame.
         */
        protected void reportLoadProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (recordCallback != null) {
                recordCallback.updateProgress(this.frameTotal, values[0] + 1);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((List[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoad((String) result);
        }

        /**
         * totalDuration is zeroed here, on the UI thread, before loadInBackground adds to it, and
         * frameDuration defaults to the configured delay.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            totalDuration = 0;
            frameDuration = CameraSettings.getFrameDelay(activity);
            if (recordCallback != null) {
                recordCallback.hideCloseButton();
            }

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportLoadProgress((Integer[]) values);
        }
    }

    /**
     * Writes renderedFrames through Giffle to outputFile in playOrder, skipping flagged frames,
     * and reports through saveCallback. The size and delay are fixed at construction by saveGif.
     */
    class SaveGifTask extends AsyncTask {
        private File outputFile;
        /**
         * Starts at -1, so the writer is set up on the first frame actually written. It stays
         * nonzero if nothing is written, and writeGif then deletes the file.
         */
        private int lastError = -1;
        private volatile boolean cancelled = false;
        boolean success = true;
        String errorMessage;
        /**
         * This copy shadows the recorder's field, so changing the order during a save does not
         * affect that save.
         */
        private int playOrder;
        private int frameWidth;
        private int frameHeight;
        private int frameDelay;

        public SaveGifTask(String outputPath, int playOrder,
                           int frameWidth, int frameHeight, int frameDelay) {
            this.playOrder = playOrder;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.frameDelay = frameDelay;
            if (this.frameDelay == 0) {
                // A zero delay is derived from the frame rate; a frame rate of 10 gives 10.
                this.frameDelay = Math.round(100 / CameraSettings.getFramerate(activity));
            }
            outputFile = new File(outputPath);

        }

        /**
         * Walks totalFrames indices mapped by playOrder and returns "1" or "0". A null bitmap,
         * from a frame not yet rendered or a list that shrank, ends the walk, while a flagged
         * frame is only skipped.
         */
        protected String writeGif(List<byte[]> ...lists) {
            Giffle gifWriter = new Giffle();
            String path = this.outputFile.getAbsolutePath();
            int width = this.frameWidth;
            int height = this.frameHeight;
            int delay = this.frameDelay;

            // renderedCount is read once, without the lock, so frames rendered after this point
            // are not written.
            int renderedCount = renderedFrames.size();
            int totalFrames;
            if (this.playOrder == 2) {
                //播放模式2时，正向后再反向，所以多循环一次
                totalFrames = renderedCount * 2;
            } else {
                totalFrames = renderedCount;
            }

            for (int j = 0; j < totalFrames; j++) {

                if (this.cancelled) {
                    break;
                }

                // With 5 rendered frames and mode 2, totalFrames is 10 and the indices run 0,1,2,3,4
                // and then 4,3,2,1,0. In mode 1 they run 4,3,2,1,0. An empty renderedFrames gives
                // totalFrames 0, so the modulo is never reached.
                int index = j % renderedCount;

                if (playOrder == 1) {
                    //播放模式1时，循环时反向循环
                    index = renderedCount - 1 - j % renderedCount;
                } else if (playOrder == 2) {
                    //播放模式2时，先正向播放，然后反向播放
                    if (j < renderedCount) {
                        index = j;
                    } else {
                        index = renderedCount - 1 - j % renderedCount;
                    }
                }

                // A nonzero entry leaves the frame out of the file, the same rule PreviewThread
                // follows when showing frames.
                if (frameFlags[index] == 0) {

                    Bitmap bitmap = null;
                    // The size is checked again under the lock because clearFrames may empty the
                    // list during a save.
                    synchronized (renderedFrames) {
                        //renderedFrames.size()是完成的帧数
                        if (renderedFrames.size() > index) {
                            bitmap = renderedFrames.get(index).getBitmap();
                        }
                    }
                    if (bitmap == null) {
                        break;
                    } else {
                        if (lastError != 0) {

                            // Only a return of 0 from init counts as success; any other value ends
                            // the task with "0".
                            lastError = gifWriter.init(path, width, height, delay);

                            if (lastError != 0) {
                                this.success = false;
                                return "0";
                            }
                        }
                        try {
                            // Each bitmap goes in with the output width and height; an
                            // OutOfMemoryError marks failure with "oom" and ends the loop.
                            gifWriter.addBitmapFrame(bitmap, width, height);
                        } catch (OutOfMemoryError outOfMemoryError) {
                            this.success = false;
                            this.errorMessage = "oom";

                        }
                        if (!this.success) {
                            break;
                        }
                        publishProgress(new Integer[]{totalFrames, j});
                    }
                }
            }
            // Close runs on every path that reaches this point, including a cancelled or failed
            // loop.
            gifWriter.Close();


            // A cancelled save, or one that never set up the writer, deletes the output file and
            // publishes -1, -1 as progress.
            if ((this.cancelled) || (this.lastError != 0)) {
                this.outputFile.delete();
                this.outputFile = null;
                this.success = false;
                publishProgress(new Integer[]{-1, -1});

            } else {
                publishProgress(new Integer[]{totalFrames, totalFrames});

            }

            return this.success ? "1" : "0";
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * On "1", reports success and asks the media scanner to index the new file. Otherwise it
         * passes errorMessage, which is null unless memory ran out. saving is cleared either way.
         */
        protected void finishSave(String result) {
            super.onPostExecute(result);
            if ("1".equals(result)) {
                if (saveCallback != null) {
                    saveCallback.onSaveFinished(true, null);
                }
                if (outputFile != null && outputFile.exists()) {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            FileUris.fromFile(this.outputFile)));
                }
            } else {
                if (saveCallback != null) {
                    saveCallback.onSaveFinished(false, this.errorMessage);
                }
            }

            saving = false;

        }

        protected void reportSaveProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (saveCallback != null) {
                saveCallback.onSaveProgress(values[0], values[1]);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return writeGif((List[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishSave((String) result);
        }

        /**
         * saveCallback is called here with no null check, so it must be set before saveGif.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saveCallback.onSaveStart();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportSaveProgress((Integer[]) values);
        }
    }

    /**
     * Shows loadedFrames on the frame sink, waiting first for the sink to be ready and then pacing
     * each frame by its delay. owner must be assigned before start, since run reads all shared
     * state through it. frameCount is fixed when the thread starts, so frames added later are not
     * shown.
     */
    class PlaybackThread extends StoppableThread {
        int frameIndex;
        int frameCount;
        long lastTime;
        GifRecorder owner;

        @Override
        public void run() {
            super.run();
            frameCount = owner.loadedFrames.size();
            if (frameCount > 0) {
                while (!this.stopRequested) {
                    // Spins without sleeping until the sink is ready or a stop is requested.
                    if (owner.frameSink.isReady()) {
                        break;
                    }
                }

                lastTime = System.currentTimeMillis();
                // The loop also ends once recycleLoadedFrames empties the list.
                while ((!stopRequested) && (owner.loadedFrames.size() > 0)) {
                    long startTime = System.currentTimeMillis();
                    int index = frameIndex % frameCount;

                    if (owner.playOrder == 1) {
                        index = frameCount - 1 - frameIndex % frameCount;
                    } else if (owner.playOrder == 2) {
                        if (frameIndex < frameCount) {
                            index = frameIndex;
                        } else {
                            index = frameCount -1 - frameIndex % frameCount;
                        }
                    }

                    if (index >= frameCount) {
                        continue;
                    }
                    GifFrame gifFrame;
                    // Read under the list's lock because recycleLoadedFrames clears it from
                    // another thread.
                    synchronized (owner.loadedFrames) {
                        if (index >= owner.loadedFrames.size()) {
                            continue;
                        }
                        gifFrame = owner.loadedFrames.get(index);
                    }
                    if (gifFrame == null && owner.loadedFrames == null) {
                        break;
                    }
                    Bitmap bitmap = gifFrame.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled() && owner.frameSink.isReady()) {
                        owner.frameSink.drawFrame(null, bitmap);
                    }
                    frameIndex ++;
                    if (frameIndex >= frameCount) {
                        frameIndex = 0;
                    }
                    long currTime = System.currentTimeMillis();
                    long interval =  currTime - startTime;
                    // Sleeps only for what is left of the frame's delay after drawing. Example: a
                    // delay of 100 with 30 ms spent drawing sleeps 70 ms, and a draw slower than
                    // the delay moves on to the next frame at once.
                    if (interval < gifFrame.getDelay()) {
                        try {
                            Thread.sleep(gifFrame.getDelay() - interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A null frame is drawn once playback ends.
                owner.frameSink.drawFrame(null, null);
            }
        }
    }

    /**
     * Shows renderedFrames on frameSink while previewing, in playOrder, skipping flagged frames
     * and pacing by each frame's delay. It ends when preview stops, a stop is requested, or
     * frameCount or the list is empty.
     */
    class PreviewThread extends StoppableThread {
        int frameIndex = 0;

        @Override
        public void run() {
            super.run();
            // Spins without sleeping until the sink is ready, preview stops or a stop is
            // requested.
            while (previewing && !frameSink.isReady()) {
                if (stopRequested) {
                    break;
                }
            }

            while(previewing && !stopRequested) {
                long startTime = System.currentTimeMillis();
                // frameCount and renderedFrames are read again on every pass, so clearFrames
                // zeroing frameCount ends the thread.
                if (frameCount == 0 || renderedFrames == null || renderedFrames.size() == 0) {
                    break;
                }

                int index = frameIndex % frameCount;
                if (playOrder == 1) {
                    index = frameCount - 1 - frameIndex % frameCount;
                }else if (playOrder == 2) {
                    //如果是播第一圈
                    if (frameIndex < frameCount) {
                        index = frameIndex;
                    }else {
                        index = frameCount -1 - frameIndex % frameCount;
                    }
                }

                // A flagged frame is skipped with no drawing and no sleep.
                if (frameFlags[index] != 0) {
                    frameIndex ++;
                    if (frameIndex >= frameCount * 2) {
                        frameIndex = 0;
                    }
                    continue;
                }

                // An index not rendered yet leaves frameIndex unchanged, so the loop retries that
                // index until RenderThread or BuildFramesTask adds it.
                if (index < renderedFrames.size()) {
                    GifFrame gifFrame = null;
                    synchronized (renderedFrames) {
                        if (index >= renderedFrames.size()) {
                            break;
                        }
                        gifFrame = renderedFrames.get(index);
                        Bitmap bitmap = gifFrame.getBitmap();
                        // Drawing happens while holding the list lock, so clearFrames cannot
                        // recycle this bitmap in the middle of a draw.
                        if (bitmap != null && !bitmap.isRecycled() && frameSink.isReady()) {
                            frameSink.drawFrame(null, bitmap);
                        }
                    }
                    frameIndex ++;
                    // frameIndex wraps at twice frameCount so order 2 reaches its backward half;
                    // in the other orders the modulo makes the second half repeat the first.
                    // Example: frameCount 4 in order 2 shows 0,1,2,3,3,2,1,0.
                    if (frameIndex >= frameCount * 2) {
                        frameIndex = 0;
                    }
                    long currTime = System.currentTimeMillis();
                    long interval = currTime - startTime;
                    if (interval < gifFrame.getDelay()) {
                        try {
                            Thread.sleep(gifFrame.getDelay() - interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The thread's last call draws a null frame after the loop ends.
            frameSink.drawFrame(null, null);
        }
    }
}

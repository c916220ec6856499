/*
 * Keeps the bitmap's placement in one Matrix that every change goes through. setImageBitmap,
 * setZoom and setDisplaySize rebuild it centred at the starting zoom. Drags post a translation and
 * pinches post a scale around the focus point. After each change applyMatrix enlarges and shifts
 * the matrix so the mapped picture covers cropRect, then shows it. saveCroppedImage redraws the
 * original bitmap through the same matrix, moved by the window's corner, into a bitmap the size of
 * the window. Nothing is placed until both a bitmap and a non-zero display width are set.
 */
package com.soltera.pomaquy.user.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a picture under a square crop window in the middle of the view (200dp, or less in a
 * smaller view). One finger moves the picture, two fingers zoom it; the picture always covers
 * the window. saveCroppedImage writes what the window shows as a JPEG.
 */
public class MyCropImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * Gestures change the matrix, not this field, so any later reset returns to this starting
     * scale.
     */
    private float zoom = 1f;
    private int displayWidth, displayHeight;
    /**
     * Pointer position from the last DOWN or MOVE, used to turn the next MOVE into a drag delta.
     */
    private float lastX, lastY;

    public MyCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so posting it onto the
                // matrix compounds onto the current zoom.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /** The side of the crop window for a view of the given size. */
    static int cropSize(Context context, int width, int height) {
        // Converts 200dp to px, rounded to nearest: density 3 gives 600, and in a 480x800 display
        // the window shrinks to min(600, 480) = 480.
        int size = (int) (200 * context.getResources().getDisplayMetrics().density + 0.5f);
        return Math.min(size, Math.min(width, height));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetMatrix();
    }

    /** The picture's starting scale. */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        resetMatrix();
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        resetMatrix();
    }

    private void resetMatrix() {
        if (bitmap == null || displayWidth == 0) {
            return;
        }
        matrix.setScale(zoom, zoom);
        // Centres the scaled bitmap: a 1000px-wide bitmap at zoom 0.5 in a 1080px-wide display
        // gets x = (1080 - 500) / 2 = 290.
        matrix.postTranslate((displayWidth - bitmap.getWidth() * zoom) / 2, (displayHeight - bitmap.getHeight() * zoom) / 2);
        applyMatrix();
    }

    private RectF cropRect() {
        int size = cropSize(getContext(), displayWidth, displayHeight);
        float left = (displayWidth - size) / 2f, top = (displayHeight - size) / 2f;
        return new RectF(left, top, left + size, top + size);
    }

    /** Keeps the crop window inside the picture, then shows the matrix. */
    private void applyMatrix() {
        RectF crop = cropRect();
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        // The factor the mapped picture needs to reach the window's size in both directions: a
        // 600px window over a 400x900 picture gives max(1.5, 0.67) = 1.5. Above 1 the picture is
        // enlarged around the window's centre and mapped again, so the shift below sees its new
        // bounds.
        float minScale = Math.max(crop.width() / image.width(), crop.height() / image.height());
        if (minScale > 1) {
            matrix.postScale(minScale, minScale, crop.centerX(), crop.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        float dx = 0, dy = 0;
        // Once the picture is at least as large as the window, at most one check of each pair
        // applies; the shift moves the nearer edge onto the window's edge so no uncovered strip
        // shows.
        if (image.left > crop.left) dx = crop.left - image.left;
        if (image.right < crop.right) dx = crop.right - image.right;
        if (image.top > crop.top) dy = crop.top - image.top;
        if (image.bottom < crop.bottom) dy = crop.bottom - image.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a placed picture, touches fall through to ImageView's own handling.
        if (bitmap == null || displayWidth == 0) {
            return super.onTouchEvent(event);
        }
        // Every event reaches the scale detector first, so isInProgress is current for the MOVE
        // check below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are skipped while several fingers are down or a pinch runs, but
                // lastX/lastY still follow every move.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    /**
     * Writes the part of the picture inside the crop window to outPath as a JPEG. Safe to call
     * off the main thread.
     */
    public boolean saveCroppedImage(String outPath) {
        if (bitmap == null || displayWidth == 0) {
            return false;
        }
        RectF crop = cropRect();
        Matrix drawMatrix = new Matrix(matrix);
        // Moving by minus the window's top-left maps the window onto the output's origin, so the
        // output holds what the window showed at screen pixel scale.
        drawMatrix.postTranslate(-crop.left, -crop.top);
        Bitmap out = Bitmap.createBitmap((int) crop.width(), (int) crop.height(), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, drawMatrix, null);
        File file = new File(outPath);
        // Missing parent folders are created before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            return out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The output bitmap is recycled on every path, after compress has written it or
            // failed.
            out.recycle();
        }
    }
}

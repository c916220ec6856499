/*
 * A surface that serves as the FrameRenderer target and paints each frame it is given. The surface
 * callbacks record that the surface exists and the view's current size. isReady is true only when
 * the view is visible and the surface has been created. drawFrame does not check readiness itself:
 * it locks the canvas, clears it to transparent, draws the bitmap with centering offsets and posts
 * the result.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.soltera.pomaquy.gifcam.FrameRenderer;

/**
 * GIF播放预览视图
 */
public class PlayerPreview extends SurfaceView implements SurfaceHolder.Callback, FrameRenderer {

    private boolean surfaceReady = false;

    private SurfaceHolder holder;

    private Canvas canvas;

    private int surfaceWidth;
    private int surfaceHeight;

    public PlayerPreview(Context context) {
        this(context, null);
    }

    public PlayerPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHolder();
    }

    void initHolder()
    {
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void drawFrame(byte[] bytes, Bitmap bm)
    {
        // Once a size is known the whole surface is locked as the dirty rect; before that the
        // default full-surface lock is used.
        if(surfaceWidth > 0 && surfaceHeight > 0)
        {
            canvas = holder.lockCanvas(new Rect(0, 0, surfaceWidth, surfaceHeight));
        }
        else
        {
            canvas = holder.lockCanvas();
        }
        // lockCanvas returns null when the surface is unavailable, and the frame is then dropped.
        if(canvas != null)
        {
            //清空画布为透明
            Paint clearPaint = new Paint();
            // CLEAR wipes the previous frame so a smaller or partly transparent frame leaves no
            // leftover pixels.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(clearPaint);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            if(bm != null)
            {
                int bmWidth = bm.getWidth();
                int bmHeight = bm.getHeight();
                int bmLeft = 0;
                // Centers a narrower bitmap horizontally, e.g. 200 px in a 480 px surface gives
                // (480-200)/2 = 140; a bitmap at least as wide starts at 0.
                if(bmWidth < surfaceWidth)
                {
                    bmLeft = (surfaceWidth - bmWidth) / 2;
                }
                int bmTop = 0;
                if(bmHeight <= surfaceWidth)
                {
                    bmTop = (surfaceWidth - bmHeight) / 2;
                }
                Matrix matrix = new Matrix();
                matrix.postTranslate(bmLeft, bmTop);
                canvas.drawBitmap(bm, matrix, null);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        surfaceWidth = getWidth();
        surfaceHeight = getHeight();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = getWidth();
        surfaceHeight = getHeight();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean isReady() {
        // A hidden view reports not ready even when its surface exists.
        if(this.getVisibility() != View.VISIBLE)
        {
            return false;
        }
        return surfaceReady;
    }
}

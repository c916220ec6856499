/*
 * Draws a dimmed overlay over its children with a square hole over MyCropImageView's crop window,
 * plus a white outline one density-pixel wide around the hole. The hole is worked out again on
 * every draw from the size given to setDisplaySize, using MyCropImageView.cropSize and the same
 * centring formula. Both views must get the same display size for the hole to sit exactly over the
 * crop rectangle.
 */
package com.soltera.pomaquy.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the crop view and dims everything but its crop window, which gets a white frame.
 */
public class MyCoverView extends FrameLayout {
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int displayWidth, displayHeight;

    public MyCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(0xffffffff);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Width stays 0 until setDisplaySize runs, so children draw without an overlay until then.
        if (displayWidth == 0) {
            return;
        }
        int size = MyCropImageView.cropSize(getContext(), displayWidth, displayHeight);
        float left = (displayWidth - size) / 2f, top = (displayHeight - size) / 2f;
        Path mask = new Path();
        // EVEN_ODD turns the inner rectangle into a hole: points inside both rectangles count
        // twice and stay unfilled, so only the area outside the window is dimmed.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addRect(left, top, left + size, top + size, Path.Direction.CW);
        canvas.drawPath(mask, maskPaint);
        canvas.drawRect(left, top, left + size, top + size, framePaint);
    }
}

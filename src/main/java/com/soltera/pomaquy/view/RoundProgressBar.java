/*
 * Draws a horizontal progress bar as one rounded rectangle filled from the left, whose width is
 * progress's share of maxProgress. Color, corner radius and maximum come from the RoundProgressBar
 * XML attributes, defaulting to white, 0 and 100.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soltera.pomaquy.R;

public class RoundProgressBar extends View {
    private int maxProgress = 100;
    private float cornerRadius;
    private Paint paint = new Paint();
    RectF progressRect = new RectF();
    private int progress;
    int defaultMax = 100;
    int offset = 0;
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progress += 10;
            if (progress < 80) {
                invalidate();
            }
            if (progress < 80) {
                postDelayed(progressRunnable, 10);
            }
        }
    };

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        // Attributes are read once here and the TypedArray is recycled after use; later changes go
        // through setMaxProgress and setProgress.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        maxProgress = ta.getInt(R.styleable.RoundProgressBar_rpb_max, 100);
        int color = ta.getColor(R.styleable.RoundProgressBar_rpb_progressColor, Color.WHITE);
        cornerRadius = ta.getDimensionPixelOffset(R.styleable.RoundProgressBar_rpb_cornerRadius, 0);
        paint.setColor(color);
        ta.recycle();
        setWillNotDraw(false);
        progress = 0;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clamped to maxProgress, so a full bar never overflows. With max 200 and progress 250, the
        // value becomes 200 and the bar fills the width.
        progress = progress<maxProgress? progress:maxProgress;
        progressRect.left = 0;
        progressRect.top = 0;
        progressRect.bottom = getHeight();
        // For example, max 100, progress 40 and width 500 give a right edge of 200; the bar always
        // uses the full height.
        progressRect.right = progressRect.left + (progress*1.0f/maxProgress)*getWidth();

        canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, paint);
    }

    /**
     * Does not invalidate, so the new maximum only shows on the next draw, such as the one
     * setProgress triggers.
     */
    public void setMaxProgress(int max) {
        maxProgress = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}

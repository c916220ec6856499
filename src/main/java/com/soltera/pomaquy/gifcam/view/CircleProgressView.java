/*
 * Draws a translucent disc with a clockwise progress ring and a center dot, showing progress out
 * of max. setProgress turns the value into targetAngle and sets currentAngle to it directly, so
 * the next redraw shows the new angle at once. While currentAngle trails targetAngle, onDraw posts
 * animationRunnable every 20 ms; the runnable advances the angle, clamps it at the target and
 * redraws. Nothing is drawn unless the view is VISIBLE, and centerX and centerY come from
 * onMeasure.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * 环形进度条视图
 */
public class CircleProgressView extends View {

    private int centerX;
    private int centerY;

    private Paint paint;
    private int ringColor = 0xFF29B6F6; //进度环色
    private int strokeWidth = 0;
    private int max = 100;
    private int progress = 0;
    private Context context;

    /**
     * Angles in degrees, 0 to 360 for progress within 0..max; currentAngle is the sweep that
     * onDraw actually draws.
     */
    private float targetAngle = 0;
    private float currentAngle = 0;
    /**
     * Amount added on each animation tick before the interpolator scales it.
     */
    private float step = 0;

    private AccelerateInterpolator interpolator;
    private float speed = 0.05f;
    long lastUpdateTime;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    int dpToPx(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (density * value + 0.5f);
    }

    void init() {
        context = getContext();
        paint = new Paint();
        paint.setAntiAlias(true); //防止边缘锯齿
        strokeWidth = dpToPx(context, 12);
        // Replaces the 0.05 value the field starts with.
        speed = 0.2f;
        interpolator = new AccelerateInterpolator(); //圆环加速动画
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.getVisibility() == View.VISIBLE) {
            paint.setStyle(Paint.Style.FILL); //实心
            paint.setColor(Color.parseColor("#55000000")); //背景透明度设置为55
            int circleRadius = Math.min(getWidth(), getHeight()) / 2; //取中间的小圆
            canvas.drawCircle(centerX, centerY, circleRadius, paint); //画圆
            paint.setColor(ringColor);
            paint.setStyle(Paint.Style.STROKE); //空心
            paint.setStrokeWidth(strokeWidth);
            RectF oval = new RectF(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight()
                    - strokeWidth / 2);
            canvas.drawArc(oval, -90, currentAngle, false, paint); //画圆弧，作为进度圈
            paint.setStyle(Paint.Style.FILL); //实心
            paint.setColor(Color.parseColor("#ff4081"));
            canvas.drawCircle(centerX, centerY, dpToPx(context, 12), paint); //画圆点
            // Keeps the tick loop going while the drawn angle is short of the target; each tick
            // calls postInvalidate, which leads back here.
            if (currentAngle < targetAngle) {
                handler.postDelayed(animationRunnable, 20);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
    }

    Runnable animationRunnable = new Runnable() {

        @Override
        public void run() {
            // On the default accelerate curve getInterpolation(0.2f) is 0.2 squared = 0.04, so
            // each tick adds 4% of step.
            currentAngle = currentAngle + step * interpolator.getInterpolation(0.2f);
            lastUpdateTime = System.currentTimeMillis();
            // Clamping lands the last tick exactly on the target, which stops onDraw from posting
            // further ticks.
            if (currentAngle >= targetAngle) {
                currentAngle = targetAngle;
            }
            postInvalidate();
        }
    };

    Handler handler = new Handler();

    public void setMax(int max) {
        // Only a changed max triggers a redraw; targetAngle is not recomputed here, so the ring
        // keeps its angle until the next setProgress.
        if (this.max != max) {
            this.max = max; //设置进度最大值
            postInvalidate(); //重绘进度圈
        }
    }

    public void setProgress(int progress) {
        if (this.progress != progress) {
            // Drops any pending tick so it cannot move the angle after the new target is set.
            handler.removeCallbacks(animationRunnable);
            this.progress = progress;
            // E.g. progress 30 of max 120 gives 360 * 0.25 = 90 degrees; an unchanged progress is
            // skipped by the check above.
            targetAngle = 360f * ((float) progress / max);
            currentAngle = targetAngle;
            postInvalidate();
        }
    }

}

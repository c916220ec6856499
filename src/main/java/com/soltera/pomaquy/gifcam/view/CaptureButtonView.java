/*
 * Draws a round record button that tells a short tap from a press-and-hold, and shows recording
 * progress as a ring. A press posts a delayed long-click. A release under 500 ms performs a click,
 * and a later release notifies the CancelTouchListener instead. setRecVideo switches drawing
 * between the idle button with a camera icon and the recording ring, which setMax and setProgress
 * drive; each setter schedules a redraw. Both drawing branches center on centerX and centerY,
 * which onMeasure sets.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;

/**
 * 捕捉按钮视图
 */
public class CaptureButtonView extends View {

    private final String tag = "CaptureButtonView";

    private Context context;

    private int strokeWidth;
    private int centerX, centerY;

    private Paint paint;
    private int ringColor = 0xFF29B6F6;
    private int max = 100;
    private int progress = 0;
    private long pressTime = 0;
    private CancelTouchListener cancelTouchListener;
    private Bitmap icon;
    private float downX;
    private float downY;
    private boolean recording = false;

    private boolean longPressed = false;

    Handler handler = new Handler();
    /**
     * Posted 500 ms after a press in onTouchEvent and removed on release, so it fires only when
     * the finger stays down that long.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            performLongClick();
        }
    };

    public CaptureButtonView(Context context) {
        this(context, null, 0);
    }

    public CaptureButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public interface CancelTouchListener {

        void onRelease(View view);
    }

    /**
     * Rounds dp times screen density to the nearest pixel; for example 12 dp at density 2.0 gives
     * (int) 24.5 = 24 px.
     */
    int dpToPx(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (density * value + 0.5f);
    }

    /**
     * Rasterises the drawable at its intrinsic size so onDraw can draw it with drawBitmap; the
     * drawable needs a positive intrinsic width and height for createBitmap to accept them.
     */
    Bitmap drawableToBitmap(Drawable drawable) {

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);

        return bitmap;
    }

    void init() {

        context = getContext();

        paint = new Paint();
        paint.setAntiAlias(true);

        strokeWidth = dpToPx(context, 12);
        int iconSize = dpToPx(context, 36);
        // The icon bitmap is built once here at 36 dp square and reused by every idle-state draw.
        Drawable iconDrawable = PictureUtils.createDrawable(context, R.raw.ic_videocam_24px, 0xFF000000, 0xFFFFFFFF, iconSize, iconSize);
        icon = drawableToBitmap(iconDrawable);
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
        if (recording) { //视频录制时在一个大圆中上一个进度圆环
            paint.setStyle(Paint.Style.FILL); //实心
            paint.setColor(Color.parseColor("#55000000")); //背景透明度设置为55
            int circleRadius = Math.min(getWidth(), getHeight()) / 2; //取中间的小圆
            canvas.drawCircle(centerX, centerY, circleRadius, paint); //画圆
            paint.setColor(ringColor);
            paint.setStyle(Paint.Style.STROKE); //空心
            paint.setStrokeWidth(strokeWidth);
            // Insetting the arc's box by half the stroke width keeps the whole 12 dp stroke inside
            // the view bounds.
            RectF oval = new RectF(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight()
                    - strokeWidth / 2);
            // The sweep starts at -90 degrees (twelve o'clock) and runs clockwise for progress/max
            // of a full turn, e.g. progress 25 of max 100 gives 90 degrees.
            canvas.drawArc(oval, -90, ((float) progress / max) * 360, false, paint); //画圆弧，作为进度圈
            paint.setStyle(Paint.Style.FILL); //实心
            paint.setColor(Color.parseColor("#ff4081"));
            canvas.drawCircle(centerX, centerY, dpToPx(context, 12), paint); //画圆点
        } else { //视频录制开始前
            paint.setColor(Color.parseColor("#f6f6f6")); //视频图标底部按钮圆色
            paint.setStyle(Paint.Style.FILL); //实心
            // Idle look: a 36 dp light disc with a 30 dp accent disc on top, leaving a 6 dp light
            // rim, and the icon centered over both.
            int radius = dpToPx(context, 36);
            canvas.drawCircle(centerX, centerY, radius, paint); //画圆
            paint.setColor(Color.parseColor("#ff4081"));
            canvas.drawCircle(centerX, centerY, radius - dpToPx(context, 6), paint);
            canvas.drawBitmap(icon, centerX - icon.getWidth() / 2, centerY - icon.getHeight() / 2, null); //画视频图标
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When long-click is disabled the view uses plain View touch handling, so none of the
        // timing below applies.
        if (!isLongClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pressTime = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                handler.postDelayed(longPressRunnable, 500);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacks(longPressRunnable);
                // pressTime is 0 when no DOWN started this gesture, so a stray UP or CANCEL goes
                // to the listener branch rather than clicking.
                if (pressTime > 0 && System.currentTimeMillis() - pressTime < 500) { //点击事件
                    performClick();
                } else {
                    // A hold of 500 ms or more has already fired performLongClick through the
                    // runnable, so the release is reported through the listener instead.
                    if (cancelTouchListener != null) {
                        cancelTouchListener.onRelease(this);
                    }
                }
                pressTime = 0;
                longPressed = false;
            }
            break;
        }
        // Every event is consumed while long-clickable, so MOVE and UP keep arriving after DOWN.
        return true;
    }

    public void setCancelTouchListener(CancelTouchListener cancelTouchListener) {
        this.cancelTouchListener = cancelTouchListener;
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    /**
     * The value is not clamped and goes straight into the sweep; postInvalidate lets this be
     * called from a non-UI thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setRecVideo(boolean recording) {
        this.recording = recording;
        postInvalidate();
    }
}

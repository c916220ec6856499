/*
 * Makes a Fresco SimpleDraweeView look circular. The superclass draws the image first. Then
 * everything outside a circle of half the view width is painted in colorPrimary, and a 1 dp
 * colorPrimary border is stroked on that circle. onMeasure keeps bounds equal to the measured size
 * so the corner fill covers the whole view. The view is put on a software layer at construction.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;

/**
 * 圆形图片视图
 */

public class CircleImageView extends SimpleDraweeView {

    private Paint fillPaint;
    private Rect bounds = new Rect();

    public CircleImageView(Context context) {
        super(context);
        initView();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void drawBorder(Canvas canvas, float cx, float cy) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The radius matches the clip circle in onDraw, so the border sits on the edge between
        // image and fill.
        float radius = bounds.width() / 2;
        int borderWidth = 1;
        paint.setStrokeWidth(CommonUtils.dpToPx(getContext(), borderWidth)); //设置画笔宽度dpTopx
        paint.setStyle(Paint.Style.STROKE); //空心
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawCircle(cx, cy, radius, paint);
    }

    private void initView() {
        initPaint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // clipPath is not supported under hardware acceleration on older Android releases, so
            // from API 11 up the view is drawn on a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void initPaint() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        //开启抗锯齿和位图过滤
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save();
        Path path = new Path();
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        path.addCircle(cx, cy, getWidth() / 2, Path.Direction.CCW);
        // DIFFERENCE keeps only the area outside the circle, so the following fill covers the
        // corners and leaves the image inside untouched.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawRect(bounds, fillPaint); //画圆外区域
        // Restoring drops the clip before the border is drawn; otherwise the stroke would be cut
        // to the part outside the circle.
        canvas.restore();
        drawBorder(canvas, cx, cy);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}

/*
 * A horizontal color picker: a strip of 13 fixed color cells with a draggable thumb filled with
 * the selected color. Measuring sets the cell width, the thumb's x limits and the center line.
 * onSizeChanged places the thumb over the selected color's cell, or rescales its x when the width
 * changes. Touch down and move put the thumb under the finger, clamped to minX..maxX. setColor
 * then maps that x to a cell and notifies OnSelectColorListener when the color changes.
 * setSelectColor works the other way, moving the thumb to a given color's cell.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.soltera.pomaquy.util.CommonUtils;

/**
 * 自定义颜色拖动条
 */
public class ColorSeekBar extends View {

    private final String tag = "ColorSeekBar";

    /**
     * Array order is the left-to-right order on screen: index i covers x from i*cellWidth up to
     * (i+1)*cellWidth.
     */
    private final int[] colors = {0xFFFFFFFF, 0xFFF5330F, 0xFFFFBB48, 0xFFFFEB00, 0xFFC2FF2F, 0xFF03B10A, 0xFF25D2FF, 0xFF187BFE,
            0xFF0091C8, 0xFF945AFC, 0xFFFF99FF, 0xFFFD6991, 0xFFF925BC};
    private int barHeight; //拖动条高度
    private int cellWidth; //每个颜色方块宽度
    private Paint paint;
    private int selectedColor = colors[0]; //默认选中第0个方块
    int touchSlop;
    Context context;

    private boolean dragging = false;

    int thumbWidth; //拖动块宽度
    int thumbHeight; //拖动块高度
    /**
     * -1 means the thumb has not been placed yet; onSizeChanged places it for the first time once
     * the width is known.
     */
    int thumbX = -1;
    float downX, downY;
    float startX;

    private OnSelectColorListener onSelectColorListener;

    public interface OnSelectColorListener {

        void onColorSelected(int color);
    }

    public ColorSeekBar(Context context) {
        super(context);
        init(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Colors not in the table are ignored. Before the first layout only selectedColor changes and
     * onSizeChanged places the thumb later. After that the thumb jumps to the cell center, e.g.
     * index 2 with 20 px cells gives 2*20+10 = 50.
     */
    public void setSelectColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                if (thumbX != -1) {
                    thumbX = i * cellWidth + cellWidth / 2;
                }
                selectedColor = color;
                postInvalidate();
                break;
            }
        }
    }

    /**
     * These sizes apply until measuring: 16 dp cells, an 8 dp bar and an 8 by 24 dp thumb.
     */
    void init(Context context) {

        this.context = context;
        cellWidth = CommonUtils.dpToPx(context, 16); //每个颜色方块宽度
        barHeight = CommonUtils.dpToPx(context, 8);
        thumbWidth = CommonUtils.dpToPx(context, 8);
        thumbHeight = CommonUtils.dpToPx(context, 24);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop(); //touchSlop是滑动的最小距离
    }

    public int getSelectColor() {
        return selectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int centerY = getHeight() / 2;

        float radius = CommonUtils.dpToPx(context, 4); //全局圆角值
        int barLeft = 0, barRight = barLeft + cellWidth;
        Rect rect = new Rect(barLeft, centerY - barHeight / 2, barRight, centerY + barHeight / 2); //颜色方块
        int color;
        for (int i = 0; i < colors.length; i++) {
            color = colors[i];
            paint.setColor(color);
            Rect cellRect;
            RectF rectF;
            // End cells get rounded outer corners: a rounded rect is drawn, then a plain rect over
            // its inner half squares off the side that meets the neighbouring cell.
            if (i == 0) { //最左边
                rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
                canvas.drawRoundRect(rectF, radius, radius, paint); //整个颜色方块（圆角）
                cellRect = new Rect(rect);
                cellRect.left = cellRect.left + cellWidth / 2;
                canvas.drawRect(cellRect, paint); //只画右半块矩形
            } else if (i == colors.length - 1) { //最右边
                rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
                canvas.drawRoundRect(rectF, radius, radius, paint);
                cellRect = new Rect(rect);
                cellRect.right = cellRect.right - cellWidth / 2;
                canvas.drawRect(cellRect, paint); //只画左半块矩形
            } else {
                canvas.drawRect(rect, paint); //矩形
            }
            // Shifts the cell rectangle one cell width to the right for the next color.
            rect.left = rect.left + cellWidth;
            rect.right = rect.right + cellWidth;
        }
        float left = thumbX - thumbWidth / 2; //圆角矩形左坐标
        float top = centerY - (thumbHeight / 2); //圆角矩形上坐标
        float right = thumbX + thumbWidth / 2; //圆角矩形右坐标
        float bottom = centerY + (thumbHeight / 2); //圆角矩形底坐标
        RectF borderRect = new RectF(left, top, right, bottom); //拖动块位置
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(borderRect, radius, radius, paint); //白边拖动块

        // The inner rect is 1 dp smaller in each dimension, leaving about half a dp of white on
        // every side as the thumb's border.
        int thumbWidthWithoutBorder = thumbWidth - CommonUtils.dpToPx(context, 1);
        int thumbHeightWithoutBorder = thumbHeight - CommonUtils.dpToPx(context, 1);
        left = thumbX - thumbWidthWithoutBorder / 2; //圆角矩形左坐标
        top = centerY - (thumbHeightWithoutBorder / 2); //圆角矩形上坐标
        right = thumbX + thumbWidthWithoutBorder / 2; //圆角矩形右坐标
        bottom = centerY + (thumbHeightWithoutBorder / 2); //圆角矩形底坐标
        RectF rectF = new RectF(left, top, right, bottom); //拖动块位置（无白边）
        paint.setColor(selectedColor);
        canvas.drawRoundRect(rectF, radius, radius, paint); //拖动块（无白边）
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int finalWidth = widthSize, finalHeight = heightSize;
        int thumbWidth = this.thumbWidth;
        int thumbHeight = this.thumbHeight;
        // An exact width is split evenly, e.g. 260 px / 13 = 20 px cells; integer division can
        // leave a few pixels unused at the right end.
        if (widthMode == MeasureSpec.EXACTLY) { //精确宽度：方块平分宽度
            cellWidth = widthSize / colors.length;
        } else if (widthSize > 0) { //有宽度上限：取较小值
            finalWidth = Math.min(widthSize, cellWidth * colors.length);
            cellWidth = finalWidth / colors.length;
        } else { //无宽度限制
            finalWidth = cellWidth * colors.length;
        }
        // Without an exact height, the larger of the given size and the thumb height is used, or
        // the thumb height alone when no size is given.
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightSize > 0) {
                finalHeight = Math.max(heightSize, thumbHeight);
            } else {
                finalHeight = thumbHeight;
            }
        }
        // Keeps the bar from being taller than the view.
        if (finalHeight < barHeight) {
            barHeight = finalHeight;
        }
        centerY = finalHeight / 2;
        setMeasuredDimension(finalWidth, finalHeight);
        // Thumb center limits keep the whole thumb inside the view, half a thumb width from each
        // edge.
        minX = thumbWidth / 2;
        maxX = getMeasuredWidth() - thumbWidth / 2;
    }

    int minX, maxX;

    int centerY;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the cells from the final width, overriding what onMeasure chose.
        cellWidth = w / colors.length;
        for (int i = 0; i < colors.length; i++) {
            if (selectedColor == colors[i]) {
                if (thumbX == -1) {
                    thumbX = i * cellWidth + cellWidth / 2;
                } else {
                    if (oldw != 0) //按新旧宽度比例调整拖动块位置
                    {
                        // Scales the x by the width ratio, e.g. thumbX 100 going from 200 to 300
                        // px becomes 150.
                        thumbX = (int) (w / (float) oldw * thumbX);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; //获取按下时的坐标
                downY = y;
                startX = x;
                // A press moves the thumb straight to the finger; the thumb itself does not have
                // to be grabbed.
                thumbX = (int) x;
                if(thumbX < minX) {
                    thumbX = minX;
                }
                if(thumbX > maxX) {
                    thumbX = maxX;
                }
                setColor(thumbX);
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = (int) x;
                if(thumbX < minX) {
                    thumbX = minX;
                }
                if(thumbX > maxX) {
                    thumbX = maxX;
                }
                setColor(thumbX);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                dragging = false;
                break;
            }
        }
        return true;
    }

    /**
     * Walks the cells' right edges until one passes thumbX. With 20 px cells, thumbX 45 stops at
     * i=2 because 60 > 45. If thumbX is past every edge, the color stays as it was.
     */
    void setColor(int thumbX)
    {
        int oldColor = selectedColor;
        int x = 0;
        for (int i = 0; i < colors.length; i++)
        {
            x += cellWidth;
            if (x > thumbX)
            {
                selectedColor = colors[i];
                break;
            }
        }
        postInvalidate();
        // The listener is called only on an actual change, so dragging within one cell does not
        // repeat it.
        if (selectedColor != oldColor && onSelectColorListener != null)
            onSelectColorListener.onColorSelected(selectedColor);
    }
    public void setOnSelectColorListener(OnSelectColorListener onSelectColorListener)
    {
        this.onSelectColorListener = onSelectColorListener;
    }

}

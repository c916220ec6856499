/*
 * Draws one line of centered text that can be split between two colors to show a title partway
 * between normal and selected. Measuring sizes the view from the text and recomputes where the
 * text sits. onDraw then clips the same text twice, painting the share given by progress in the
 * selected color and the rest in the normal color, with drawMode deciding which side fills. When
 * progress is not partial, the whole text takes the color chosen by the selected flag.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.soltera.pomaquy.R;

public class IndicatorTitleView extends View {

    private TextPaint textPaint;
    private String text;
    /**
     * 0 fills the selected color from the left edge of the text and 1 from the right; any other
     * value draws nothing while progress is partial.
     */
    private int drawMode = 0;
    private int normalColor = 0xfffbc2c2;
    private int selectedColor = Color.WHITE;
    /**
     * Share of the text in the selected color, kept by setProgress at exactly 0, exactly 1, or
     * from 0.001 to 0.99.
     */
    private float progress;
    private int textX;
    private int textY;
    private int  textWidth;
    private int  textHeight;
    private boolean selected;

    public IndicatorTitleView(Context context, AttributeSet attrs) {
        super(context,attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.IndicatorTitleView);
        selectedColor  = a.getColor(R.styleable.IndicatorTitleView_itv_selectedColor,Color.WHITE);
        normalColor = a.getColor(R.styleable.IndicatorTitleView_itv_normalColor,Color.parseColor("#7c7c7c"));
        a.recycle();
        initPaint();
        setWillNotDraw(false);
    }


    /**
     * Content height is the font's bottom minus top metric. EXACTLY uses the spec size instead,
     * AT_MOST caps the font height at it, and UNSPECIFIED leaves it uncapped; top and bottom
     * padding are then added to whichever height was chosen.
     */
    private int measureHeight(int measureSpec) {
       int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int realHeight = 0;
        switch (specMode){
            case MeasureSpec.EXACTLY:{
                realHeight = specSize;
                break;
            }         case MeasureSpec.AT_MOST:{
                realHeight = (int)(textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
                break;
            }         case MeasureSpec.UNSPECIFIED:{
                realHeight = (int)(textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
                break;
            }
        }
        if (specMode == MeasureSpec.AT_MOST){
            realHeight = Math.min(realHeight,specSize);
        }
        return realHeight +getPaddingTop()+getPaddingBottom();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        // Size 40 is in raw pixels until setTextSize changes it. calculateTextPosition here finds
        // no text yet and leaves every position at 0.
        textPaint.setTextSize(40);
        textPaint.setAntiAlias(true);
        calculateTextPosition();
    }
    private void drawSelectedRightPart(Canvas canvas) {
        drawClippedText(canvas, selectedColor, (int) (textX + textWidth * (1 - progress)), textX + textWidth);
    }
    /**
     * Clipping to the columns startX..endX over the full height lets two calls draw the same
     * string at the same spot while each shows only its own slice.
     */
    private void drawClippedText(Canvas canvas, int textColor, int startX, int endX) {
        if (getText() == null) {
            return;
        }
        textPaint.setColor(textColor);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(startX, 0, endX, getMeasuredHeight());
        canvas.drawText(getText().toString(), textX, textY, textPaint);
        canvas.restore();
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int realWidth = 0;
        switch (specMode){
            case MeasureSpec.EXACTLY:{
                realWidth = specSize;
                break;
            }
            case MeasureSpec.AT_MOST:{
                if (!TextUtils.isEmpty(text)){
                    // Width here is the ink bounds of the text, which can differ from the advance
                    // width that measureText gives when the text is positioned.
                    textPaint.getTextBounds(text,0,text.length(),textBounds);
                    realWidth = textBounds.right - textBounds.left;
                }
                break;
            }        case MeasureSpec.UNSPECIFIED:{
            if (!TextUtils.isEmpty(text)){
                textPaint.getTextBounds(text,0,text.length(),textBounds);
                realWidth = textBounds.right - textBounds.left;
            }
            break;
        }
        }
        if (specMode == MeasureSpec.AT_MOST){
            realWidth = Math.min(realWidth,specSize);
        }
        return realWidth +getPaddingLeft()+ getPaddingRight();
    }

    private void calculateTextPosition(){
        // Positions are recomputed only here and in onMeasure. setText asks for a new layout, so new
        // text is placed on the next measure pass.
        if (!TextUtils.isEmpty(getText())){
            // Example: a measured width of 300 and text 120 wide give textX 90. With font top -38
            // and bottom 10, the font is 48 tall and its center lies 14 above the baseline, so a
            // measured height of 100 puts the baseline at 64.
            textWidth = (int) Math.ceil(textPaint.measureText(getText(), 0, getText().length()));
            int halfOfWidth = getMeasuredWidth() / 2;
            int textHalfWidth = textWidth / 2;
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float fontHeight = metrics.bottom - metrics.top;
            textHeight = (int) fontHeight;
            float fontFromCenter = fontHeight / 2 - metrics.bottom;
            textX = halfOfWidth- textHalfWidth;
            textY = (int) (getMeasuredHeight() / 2 + fontFromCenter);
        }
    }
    private void drawNormalLeftPart(Canvas canvas) {
        drawClippedText(canvas, normalColor, textX, (int) (textX + textWidth * (1 - progress)));
    }

    private void drawSelectedLeftPart(Canvas canvas) {
        drawClippedText(canvas, selectedColor, textX, (int) (textX + textWidth * progress));
    }

    private void drawNormalRightPart(Canvas canvas) {
        drawClippedText(canvas, normalColor, (int) (textX + textWidth * progress), textX + textWidth);
    }
    Rect textBounds = new Rect();
    public TextPaint getPaint(){
        return textPaint;
    }
    /**
     * Empty text is reported as null, which drawClippedText and calculateTextPosition test for.
     */
    public String getText() {
        return !TextUtils.isEmpty(text) ? text : null;
    }

    public int getTextHeight() {
        return textHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example with progress 0.3 and text 120 wide: mode 0 paints the first 36 px selected and
        // the rest normal, while mode 1 paints the first 84 px normal and the last 36 px selected.
        if (progress > 0 && progress < 1){
            // mode 0: selected color grows from the left, mode 1: from the right
            if (drawMode == 0){
                drawSelectedLeftPart(canvas);
                drawNormalRightPart(canvas);
            }else if (drawMode == 1){
                drawNormalLeftPart(canvas);
                drawSelectedRightPart(canvas);
            }
        }else if (selected){
            // At progress 0 or 1 the selected flag alone picks the color, so progress 1 with
            // selected false still draws in the normal color.
            drawClippedText(canvas,selectedColor,textX,textX + textWidth);
        }else {
            drawClippedText(canvas,normalColor,textX,textX + textWidth);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        calculateTextPosition();
    }

    public void setDrawMode(int mode) {
this.drawMode = mode;
        this.requestLayout();
        this.invalidate();
    }

    public void setProgress(float progress) {
        // Snapping near-end values to exactly 0 or 1 sends those frames to the whole-text branch
        // of onDraw instead of a very thin split.
        if (progress < 0.001){
            this.progress = 0;
        }else if (progress > 0.99){
            this.progress = 1;
        }else  this.progress = progress;
        invalidate();
    }

    public void setSelect(boolean selected) {
this.selected = selected;
        // Selecting redraws only when there is no progress to show; deselecting also clears
        // progress, so the next draw is entirely in the normal color.
        if (this.selected){
            if (progress == 0){
                invalidate();
            }
        }else {
            progress = 0;
            invalidate();
        }
    }

    public void setText(String text) {
this.text = text;
        requestLayout();
        invalidate();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }
}

/*
 * Extends OverlayItem with text styling (color, font type, italic, stroke), an optional bitmap and
 * a horizontal bounce animation. When the item is animated and has an interpolator, getTransform
 * and getTransformAt add a horizontal offset to the base matrix. The offset is sampled in
 * frameInterval steps over a cycleDuration cycle measured from animationStart, and scaled by
 * bounceDistance. setBitmap sizes the item from its bitmap and recycles the previous bitmap. copy
 * shares the bitmap reference with the new item. While animated, getZOrder returns cycleDuration
 * instead of the stored z order.
 */
package com.soltera.pomaquy.gifcam.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.animation.Interpolator;

public class AnimatedOverlayItem extends OverlayItem {

    protected String text;
    protected long startTime = 0;
    /**
     * This item recycles the bitmap whenever setBitmap replaces it, even if a copy still refers to
     * the same bitmap.
     */
    protected Bitmap bitmap;
    protected int textColor;
    protected int fontType;
    protected boolean italic = false;
    protected boolean stroke = false;
    protected boolean animated = false;
    protected long animationStart = 0;
    protected Interpolator interpolator;
    /**
     * Peak horizontal offset in pixels; setBitmap resets it to a quarter of the smaller bitmap
     * side.
     */
    protected int bounceDistance = 0;
    protected int marginOffset = 0;
    /**
     * Length in milliseconds of one animation cycle. It must be nonzero, because it is used as a
     * modulus on millisecond timestamps.
     */
    protected int cycleDuration = 2400;
    /**
     * Step size in milliseconds. The animation input advances in these steps, which by default
     * gives 2400/100 = 24 steps per cycle.
     */
    protected int frameInterval = 100;


    /**
     * Type 0 is default bold, and the italic flag makes it bold-italic. Type 2 is monospace. Type 1
     * and any other value are normal. For all types except 0, the italic flag gives italic.
     */
    public Typeface createTypeface(Context context) {
        Typeface typeface = Typeface.DEFAULT;
        switch (fontType) {
            case 0:
                typeface = Typeface.DEFAULT_BOLD;
                if (italic) {
                    typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
                }
                break;
            case 1:
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                if (italic) {
                    typeface = Typeface.create(typeface, Typeface.ITALIC);
                }
                break;
            case 2:
                typeface = Typeface.MONOSPACE;
                if (italic) {
                    typeface = Typeface.create(typeface, Typeface.ITALIC);
                }
                break;
            default:
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                if (italic) {
                    typeface = Typeface.create(typeface, Typeface.ITALIC);
                }
                break;
        }
        return typeface;
    }

    public void setStartTime(long s) {
        startTime = s;
    }

    /**
     * Recycles the previous bitmap before storing the new one. Passing the bitmap already set
     * therefore stores a recycled bitmap, and width, height and bounceDistance fall to 0.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null) {
            if (!this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
        }
        this.bitmap = bitmap;
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Example: a 200x120 bitmap gives width 200, height 120 and bounceDistance 120/4 = 30.
            bounceDistance = Math.min(width,height)/4;
        }else {
            width = 0;
            height = 0;
            bounceDistance = 0;
        }
        // Keeps diagonal in step with the new size; it becomes 0 when either side is 0.
        updateDiagonal();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setAnimationStart(long as) {
        this.animationStart = as;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStroke(boolean v) {
        stroke =v;
    }

    public void setAnimated(boolean v) {
        animated = v;
    }

    @Override
    public int getZOrder() {
        // While animated, this returns cycleDuration (2400 by default) as the z value and ignores
        // the stored zOrder.
        if (animated) {
            return cycleDuration;
        }else {
            return super.getZOrder();
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setFontType(int ft) {
        this.fontType = ft;
    }

    @Override
    public Matrix getTransform() {
        Matrix matrix = null;
        // Without an interpolator, or with animation off, this returns the base matrix itself
        // rather than a copy, so a caller that mutates it changes the item.
        if (interpolator == null || !animated) {
            matrix = super.getTransform();
        }else {
            // Works on a copy so the bounce offset never piles up in the stored transform.
            matrix = new Matrix(super.getTransform());
            int step = cycleDuration / frameInterval;
            // With the defaults and 600 ms elapsed: 600 % 2400 = 600, then 600/100 = 6 by integer
            // division, then 6/24 = 0.25. A SineInterpolator(1) maps 0.25 to 1, so the item shifts
            // by the full bounceDistance. At 1250 ms the input is 12/24 = 0.5, which maps to about
            // 0. A time before animationStart gives a negative input.
            float offset = (float) ((int)((System.currentTimeMillis() - animationStart) % cycleDuration)/frameInterval)/step;
            matrix.postTranslate(interpolator.getInterpolation(offset) * bounceDistance , 0);
        }
        return matrix;
    }

    /**
     * Same sampling as getTransform but at the given timestamp ts instead of the clock, so a frame
     * rendered for a given time always gets the same offset. frameInterval must be positive and no
     * larger than cycleDuration; zero throws, and a larger value makes step 0 and the input NaN.
     */
    public Matrix getTransformAt(long ts) {
        Matrix matrix = null;
        if (interpolator == null || !animated) {
            matrix = super.getTransform();
        }else {
            matrix = new Matrix(super.getTransform());
            int step = cycleDuration / frameInterval;
            float offset = (float)((int)(( ts - animationStart) % cycleDuration)/frameInterval)/step;
            matrix.postTranslate(interpolator.getInterpolation(offset) * bounceDistance , 0);
        }
        return matrix;
    }

    public void setBounceDistance(int bounceDistance) {
        this.bounceDistance = bounceDistance;
    }

    public void setMarginOffset(int marginOffset) {
        this.marginOffset = marginOffset;
    }

    public void setCycleDuration(int cycleDuration) {
        this.cycleDuration = cycleDuration;
    }

    public void setFrameInterval(int frameInterval) {
        this.frameInterval = frameInterval;
    }

    /**
     * Builds an item with the same size, position, styling and animation settings. Its transform
     * is a separate Matrix copy, but the bitmap is shared, so calling setBitmap on either item
     * recycles the bitmap the other still holds.
     */
    @Override
    public OverlayItem copy() {
        AnimatedOverlayItem newItem = new AnimatedOverlayItem();
        newItem.setName(name);
        newItem.setHeight(height);
        newItem.setWidth(width);
        newItem.updateDiagonal();
        // Width and height must be set before this call, because translate derives the center from
        // them. The translation it adds to the fresh matrix is dropped when setTransform replaces
        // that matrix below.
        newItem.translate(x,y);
        newItem.setTextColor(textColor);
        newItem.setFontType(fontType);
        newItem.setItalic(italic);
        newItem.setAnimated(animated);
        newItem.setStroke(stroke);
        newItem.setAnimationStart(animationStart);
        newItem.setBounceDistance(bounceDistance);
        newItem.setMarginOffset(marginOffset);
        newItem.setFrameInterval(frameInterval);
        newItem.setCycleDuration(cycleDuration);
        newItem.setInterpolator(interpolator);
        newItem.setTransform(transform);
        newItem.setScale(scale);
        // not bitmap copy only
        newItem.bitmap = bitmap;
        return newItem;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getText() {
        return text;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTextColor() {
        return textColor;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public int getFontType() {
        return fontType;
    }

    public int getCycleDuration() {
        return cycleDuration;
    }

    public int getFrameInterval() {
        return frameInterval;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isStroke() {
        return stroke;
    }

    public boolean isAnimated() {
        return animated;
    }
}

/*
 * EditText that shrinks its text to the largest size that fits its content area, between a minimum
 * (30 sp by default) and the requested text size. Changes to size, text, line count or minimum all
 * lead to resizeText, which measures the area. findBestSize then binary-searches candidate sizes,
 * asking sizeFitChecker whether the text laid out at each size fits, and can cache results by text
 * length. The chosen size is applied in pixels through super.setTextSize. sizeFitChecker measures
 * with textPaint, which only setTypeface creates.
 */
package com.soltera.pomaquy.gifcam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoResizeEditText extends EditText {
    /**
     * checkFit returns a negative value when text at the given size fits inside bounds and a
     * positive one when it does not. Zero would end the search at that size.
     */
    private interface TextSizeFitChecker {

        int checkFit(int size, RectF bounds);
    }

    /**
     * Reused content-area rectangle (width and height after compound padding), passed in as the
     * fit limit.
     */
    private final RectF textBounds = new RectF();

    /**
     * Maps text length to a size found earlier. 0 means no entry, so a found size of 0 would be
     * searched again each time.
     */
    private final SparseIntArray sizeCache = new SparseIntArray();
    /**
     * Mirrors the values given to setLineSpacing so the measuring StaticLayout spaces lines as the
     * view does.
     */
    private float lineSpacingMult = 1.0f;
    private float lineSpacingAdd = 0.0f;

    private final TextSizeFitChecker sizeFitChecker;
    private TextPaint textPaint;

    /**
     * Content width from the last resizeText, also used as the wrap width in checkFit.
     */
    private int viewWidth;
    /**
     * In checkFit, 1 means single line and -1 means no line limit.
     */
    private int maxLines;

    private boolean cacheSizesEnabled = false;
    private boolean initialized = false;
    /**
     * Both sizes are in pixels and bound the search. textSize holds the requested size, not the
     * fitted one.
     */
    private float minTextSize;
    private float textSize;

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        maxLines = 5;
        if (maxLines == 0) {
            maxLines = -1;
        }

        // 30 sp converted to pixels with the current display metrics.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources()
                .getDisplayMetrics());
        // getTextSize here returns the size set by XML or style, which becomes the upper bound.
        textSize = getTextSize();
        sizeFitChecker = new TextSizeFitChecker() {

            final RectF bounds = new RectF();

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int checkFit(int size, RectF rect) {
                textPaint.setTextSize(size);

                String realCurrText = AutoResizeEditText.this.getText().toString();
                boolean isSingleLine = getMaxLines() == 1;
                // Single line: the height is one line's font spacing and the width is the
                // unwrapped text width.
                if (isSingleLine) {
                    bounds.bottom = textPaint.getFontSpacing();
                    bounds.right = textPaint.measureText(realCurrText);
                }
                else {
                    // Wraps at viewWidth. The final true includes font padding in the height.
                    StaticLayout layout = new StaticLayout(realCurrText, textPaint, viewWidth,
                            Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, true);

                    // More lines than allowed counts as not fitting, whatever the size.
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    bounds.bottom = layout.getHeight();
                    int width = -1;
                    // The width is that of the longest laid-out line.
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (width < layout.getLineWidth(i)) {
                            width = (int) layout.getLineWidth(i);
                        }
                    }
                    bounds.right = width;
                }

                // Moves the measured box to the origin so contains compares sizes only.
                bounds.offsetTo(0, 0);
                if (rect.contains(bounds)) {
                    return -1;
                }
                return 1;
            }
        };
        // Set last, so resize requests that arrive during construction return early before
        // sizeFitChecker exists.
        initialized = true;
    }

    private int findBestSize(int start, int end, TextSizeFitChecker sizeFitChecker,
                             RectF rect) {
        // Without the cache, every call searches afresh.
        if (!cacheSizesEnabled) {
            return binarySearchSize(start, end, sizeFitChecker, rect);
        }
        else {
            String realCurrText = getText().toString();

            // Length is the key, so two texts of the same length share a cached size.
            int len = realCurrText == null ? 0 : realCurrText.length();
            int result = sizeCache.get(len);
            if (result == 0) {
                result = binarySearchSize(start, end, sizeFitChecker, rect);
                sizeCache.put(len, result);
            }

            return result;
        }
    }

    private void requestResize() {
        resizeText();
    }

    /**
     * Searches sizes from minTextSize up to maxTextSize - 1. For 90 and 120, the first probe is
     * (90 + 119) >>> 1 = 104. The unsigned shift keeps the midpoint right even if the sum
     * overflows int.
     */
    private int binarySearchSize(int minTextSize, int maxTextSize, TextSizeFitChecker sizeFitChecker,
                                 RectF rect) {
        int high = maxTextSize - 1;
        int low = minTextSize;
        int mid = 0, lastBest = minTextSize;
        while (low <= high) {
            mid = (low + high) >>> 1;

            int checkFit = sizeFitChecker.checkFit(mid, rect);
            if (checkFit < 0) {
                lastBest = low;
                low = mid + 1;
            }
            else if (checkFit > 0) {
                high = mid - 1;
                lastBest = high;
            }
            else
                return mid;
        }

        return lastBest;
    }

    private void resizeText() {
        if (!initialized) {
            return;
        }
        int startSize = (int) minTextSize;
        // The content height and width exclude compound padding, which includes any compound
        // drawables.
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        viewWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // Before the first measure the width is 0, so nothing resizes until onSizeChanged calls in
        // again.
        if (viewWidth <= 0) {
            return;
        }

        textBounds.right = viewWidth;
        textBounds.bottom = heightLimit;

        int fitSize = findBestSize(startSize, (int) textSize, sizeFitChecker, textBounds);

        // Calling super in pixels skips this class's setTextSize override, which would overwrite
        // textSize and resize again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitSize);
    }

    /**
     * Builds the view's drawing cache and returns its bitmap.
     */
    public Bitmap getBitmap() {
        buildDrawingCache();
        return getDrawingCache();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Cached sizes depend on the area, so they are dropped before any resize.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW || h != oldH) {
            requestResize();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {
        super.onTextChanged(text, start, before, after);
        requestResize();
    }

    /**
     * Switching the mode clears old entries and refits at once.
     */
    public void setEnableSizeCache(boolean enable) {
        cacheSizesEnabled = enable;
        sizeCache.clear();
        resizeText();
    }

    /**
     * Only records the spacing for the measuring StaticLayout; no resize follows.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMult = mult;
        lineSpacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        requestResize();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        requestResize();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestResize();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        requestResize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        }
        else {
            maxLines = -1;
        }
        requestResize();
    }

    @Override
    public void setTextSize(float size) {
        // As on TextView, the size is in scaled pixels; it is converted to pixels below.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) r = Resources.getSystem();
        else r = c.getResources();

        // Converts the requested size to pixels and stores it as the new upper bound. Cached sizes
        // found under the old bound are cleared before refitting.
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        resizeText();
    }

    @Override
    public void setTypeface(Typeface typeface) {
        // Created on the first call as a copy of the view paint. Later calls only change its
        // typeface.
        if (textPaint == null) {
            textPaint = new TextPaint(getPaint());
        }
        textPaint.setTypeface(typeface);
        super.setTypeface(typeface);
    }
}

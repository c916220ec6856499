/*
 * Auto-sizing EditText for a text overlay. It fits the text between 32 sp and the requested size
 * by a binary search over fit checks, centres wrapped lines, and reports each chosen size to an
 * optional OnTextSizeChangedListener. setFloatText binds it to an AnimatedOverlayItem; after that,
 * setItalic, setShake and setStroke write their flags to that item as well as updating the view.
 * When stroke is on, onDraw draws each laid-out line as an outline in strokeColor before the
 * normal text is drawn over it. A random or supplied editId labels the view.
 */
package com.soltera.pomaquy.gifcam.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;

import com.soltera.pomaquy.gifcam.model.AnimatedOverlayItem;
import com.soltera.pomaquy.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AutoResizeEditText2 extends EditText {

    /**
     * Called with COMPLEX_UNIT_PX and the fitted size after every resize.
     */
    OnTextSizeChangedListener listener;
    public interface OnTextSizeChangedListener {
        public void onTextSizeChanged(int unit, float size);
    }

    private interface TextSizeFitChecker {
        int checkFit(int size, RectF bounds);
    }

    private Context context;
    private final String TAG = "AutoResizeEditText";
    private final RectF textBounds = new RectF();
    /**
     * Maps text length to fitted size. A missing key or a stored 0 both start a new search.
     */
    private final Map<Integer, Integer> sizeCache = new HashMap<Integer, Integer>();
    private float lineSpacingMult = 1.0f;
    private float lineSpacingAdd = 0.0f;

    private TextSizeFitChecker sizeFitChecker;
    private TextPaint textPaint;

    private int viewWidth;
    /**
     * In checkFit, 1 means single line and -1 means no limit. It starts at 1, so text is fitted as
     * one line until setLines, setMaxLines or setSingleLine(false) changes it.
     */
    private int maxLines = 1;
    private int defaultLines = -1;

    private boolean cacheSizesEnabled = false;
    private boolean initialized = false;
    private float minTextSize;
    private float textSize;

    private AnimatedOverlayItem floatText;

    private String editId;
    /**
     * When true, onDraw paints an outline behind the text using strokePaint, strokeColor and
     * strokeWidth.
     */
    private boolean stroke = false;
    private TextPaint strokePaint;
    private int strokeColor = Color.WHITE;
    /**
     * init replaces this with what CommonUtils.dpToPx returns for 2.0F.
     */
    private int strokeWidth = 4;

    public AutoResizeEditText2(Context context) {
        super(context);
        init(context);
    }

    public AutoResizeEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoResizeEditText2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private int findBestSize(int start, int end, TextSizeFitChecker sizeFitChecker,
                             RectF rect) {
        if (!cacheSizesEnabled) {
            return binarySearchSize(start, end, sizeFitChecker, rect);
        } else {
            String realCurrText = getText().toString();

            int len = realCurrText == null ? 0 : realCurrText.length();
            int result = 0;
            // The null check keeps a missing entry from being unboxed, which would throw
            // NullPointerException.
            if (sizeCache.get(len) != null)
                result = sizeCache.get(len);
            if (result == 0) {
                result = binarySearchSize(start, end, sizeFitChecker, rect);
                sizeCache.put(len, result);
            }

            return result;
        }
    }

    /**
     * Same search as AutoResizeEditText.binarySearchSize: sizes from minTextSize to maxTextSize -
     * 1, probing the midpoint each step. For 96 and 128, the first probe is (96 + 127) >>> 1 =
     * 111.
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
            } else if (checkFit > 0) {
                high = mid - 1;
                lastBest = high;
            } else
                return mid;
        }

        return lastBest;
    }

    private void requestResize() {
        resizeText();
    }

    private void resizeText() {
        if (!initialized) {
            return;
        }
        int startSize = (int) minTextSize;
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        viewWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // A width of 0 before the first measure skips the resize; onSizeChanged brings it back
        // later.
        if (viewWidth <= 0) {
            return;
        }

        textBounds.right = viewWidth;
        textBounds.bottom = heightLimit;

        float newTextSize = findBestSize(startSize, (int) textSize, sizeFitChecker, textBounds);
        // Calling super in pixels keeps textSize as the requested maximum and avoids re-entering
        // this class's override.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize );
        if (listener != null)
            listener.onTextSizeChanged(TypedValue.COMPLEX_UNIT_PX, newTextSize);
    }

    /**
     * Builds a 10-character id from 36 lowercase letters and digits, each picked uniformly by
     * Random.
     */
    void randomizeEditId() {
        Random r = new Random();
        char c[] = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','0','1','2','3','4','5','6','7','8','9'};

        StringBuffer str = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            int value = r.nextInt(c.length);
            str.append(c[value]);
        }
        editId = str.toString();
    }

    /**
     * Runs from every constructor. The context must be an Activity, because getContext is cast to
     * one.
     */
    void init(Context context) {
        this.context = context;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        strokeWidth = CommonUtils.dpToPx(context, 2.0F);

        // 32 sp in pixels is the lower bound, and getTextSize gives the style or XML size as the
        // upper bound.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources()
                .getDisplayMetrics());
        textSize = getTextSize();

        if (maxLines == 0) {
            maxLines = -1;
        }
        // Same fit test as AutoResizeEditText, except that wrapped lines are laid out centred.
        // Negative means the text fits; positive means it is too big or has too many lines.
        sizeFitChecker = new TextSizeFitChecker() {

            final RectF bounds = new RectF();

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int checkFit(int size, RectF rect) {
                textPaint.setTextSize(size);
                String realCurrText = AutoResizeEditText2.this.getText().toString();
                boolean isSingleLine = getMaxLines() == 1;
                if (isSingleLine) {
                    bounds.bottom = textPaint.getFontSpacing();
                    bounds.right = textPaint.measureText(realCurrText);
                } else {
                    StaticLayout layout = new StaticLayout(realCurrText, textPaint, viewWidth,
                            Layout.Alignment.ALIGN_CENTER, lineSpacingMult, lineSpacingAdd, true);

                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    bounds.bottom = layout.getHeight();
                    int width = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (width < layout.getLineWidth(i)) {
                            width = (int) layout.getLineWidth(i);
                        }
                    }
                    bounds.right = width;
                }

                bounds.offsetTo(0, 0);
                if (rect.contains(bounds)) {
                    return -1;
                }
                return 1;
            }
        };
        // Set last, so resize requests made before sizeFitChecker exists return early.
        initialized = true;
    }

    public String getEditId() {
        return editId;
    }

    public AnimatedOverlayItem getFloatText() {
        return floatText;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn before super.onDraw, so the normal text fill lands on top and only
        // the outer part of the stroke shows.
        if (stroke) {
            if (strokePaint == null)
                strokePaint = new TextPaint();

            Layout layout = getLayout();
            if (layout != null) {
                TextPaint p = getPaint();
                // strokePaint copies size, typeface, flags and alpha from the text paint, so its
                // glyphs line up with the filled ones.
                strokePaint.setTextSize(p.getTextSize());
                strokePaint.setTypeface(p.getTypeface());
                strokePaint.setFlags(p.getFlags());
                strokePaint.setAlpha(p.getAlpha());
                strokePaint.setStyle(Paint.Style.STROKE);

                strokePaint.setColor(getStrokeColor());
                strokePaint.setStrokeWidth(getStrokeWidth());

                String text = getText().toString();
                int cnt = layout.getLineCount();
                // get the vertical offset for layout
                float off = getBaseline() - layout.getLineBaseline(0);
                // Draws each line on its own at its layout position, shifted by off, so wrapped
                // and centred lines keep their places.
                for (int a = 0; a < cnt; a++) {
                    float x = layout.getLineLeft(a);
                    float y = off + layout.getLineBaseline(a);
                    int s = layout.getLineStart(a);
                    int e = layout.getLineEnd(a);
                    String str = (String)text.subSequence(s, e);
                    strokePaint.measureText(str);
                    canvas.drawText(str, x, y, strokePaint);
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes belong to the old area and are dropped first.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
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
     * A null or empty id gets a random one instead.
     */
    public void setEditId(String id) {
        if (TextUtils.isEmpty(id)) {
            randomizeEditId();
        } else {
            this.editId = id;
        }
    }

    /**
     * Switching the mode clears old entries and refits at once.
     */
    public void setEnableSizeCache(boolean enable) {
        cacheSizesEnabled = enable;
        sizeCache.clear();
        resizeText();
    }

    public void setFloatText(
            AnimatedOverlayItem floatText) {
        this.floatText = floatText;
        // The outline follows the overlay item's stroke flag. floatText must be non-null here and
        // before setItalic, setShake or setStroke.
        stroke = floatText.isStroke();
        setItalic(floatText.isItalic());
    }

    public void setItalic(boolean italic) {
        // The flag is written to the item, then the typeface is rebuilt from it.
        floatText.setItalic(italic);
        setTypeface(floatText.createTypeface(context));
    }

    /**
     * Records the spacing for the measuring StaticLayout only; no resize follows.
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

    public void setOnAdjustChangeTextSize(OnTextSizeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Records the animation flag on the bound item and requests a new layout. floatText must
     * already be set.
     */
    public void setShake(boolean shake) {
        floatText.setAnimated(shake);
        requestLayout();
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
        } else {
            maxLines = -1;
        }
        requestResize();
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        // Keeps the overlay item's stroke flag in step with this view's.
        floatText.setStroke(stroke);
        requestLayout();
    }

    /**
     * postInvalidate redraws with the new colour and may be called from a thread other than the UI
     * thread.
     */
    public void setStrokeColor(int color) {
        this.strokeColor = color;
        postInvalidate();
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
        postInvalidate();
    }

    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Converts to pixels, stores the result as the new upper bound and clears cached sizes before
     * refitting.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        resizeText();
    }

    /**
     * textPaint, which checkFit measures with, is created here on the first call as a copy of the
     * view paint.
     */
    @Override
    public void setTypeface(Typeface typeface) {
        if (textPaint == null) {
            textPaint = new TextPaint(getPaint());
        }
        textPaint.setTypeface(typeface);
        super.setTypeface(typeface);
    }
}

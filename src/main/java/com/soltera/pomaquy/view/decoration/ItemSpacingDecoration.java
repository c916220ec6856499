/*
 * Derives two side gaps from one spacing value and hands them out per item by column in
 * getItemOffsets, with the full spacing always below. The gaps are cached fields computed by
 * applySpacing, so changing includeEdge without calling it keeps the old values.
 * setBackgroundColor makes onDraw fill the whole list before the items draw, so the colour shows
 * only through the gaps.
 */
package com.soltera.pomaquy.view.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gaps between the items of a two-column StaggeredGridLayoutManager list. Full-span rows (header,
 * footer) get no side gaps. With includeEdge the left and right edges get the gap too; the top
 * gap is the lists' header.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    protected final int spacing;
    protected boolean includeEdge;
    private int innerSpace;
    private int outerSpace;
    private Paint backgroundPaint;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
        applySpacing();
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    /**
     * Splits the spacing between the two columns and the outer edges; call after setIncludeEdge.
     */
    public void applySpacing() {
        // Each column takes half the spacing on its inner side so the two halves add up to one
        // gap: spacing 10 gives 5 per side, and the outer sides get 10 with includeEdge, else 0.
        // Odd spacing rounds down, so 9 gives 4 + 4.
        innerSpace = spacing / 2;
        outerSpace = includeEdge ? spacing : 0;
    }

    /**
     * Paints the gaps in this colour.
     */
    public void setBackgroundColor(int color) {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Items laid out by another kind of layout manager get no offsets.
        if (!(params instanceof StaggeredGridLayoutManager.LayoutParams)) {
            return;
        }
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) params;
        if (lp.isFullSpan()) {
            return;
        }
        // Span 0 is the left column: its outer gap is on the left, while the right column's is on
        // the right.
        boolean firstColumn = lp.getSpanIndex() == 0;
        outRect.left = firstColumn ? outerSpace : innerSpace;
        outRect.right = firstColumn ? innerSpace : outerSpace;
        outRect.bottom = spacing;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (backgroundPaint != null) {
            c.drawRect(0, 0, parent.getWidth(), parent.getHeight(), backgroundPaint);
        }
    }
}

/*
 * Reserves height pixels under each qualifying child in getItemOffsets and paints a rectangle into
 * that space in onDraw. Both use the same hasDivider test, so the space and the lines always
 * agree. Instances come only from Builder, which sets colour, height and side margins on one
 * shared object. setEnabled(false) removes both the space and the lines, with offsets taking
 * effect at the next layout.
 */
package com.soltera.pomaquy.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line of one colour below each item of a vertical list, inset left and right. The line after
 * the last item is drawn only with setDrawLast(true).
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private int height;
    private int marginLeft;
    private int marginRight;
    private boolean drawLast;
    private boolean enabled = true;

    private DividerDecoration() {
    }

    public void setDrawLast(boolean drawLast) {
        this.drawLast = drawLast;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        if (!enabled) {
            return false;
        }
        int position = parent.getChildAdapterPosition(view);
        // Every item but the last qualifies: with 5 items, positions 0 to 3 get a line and 4 only
        // with drawLast. A child being removed reports -1 and still qualifies.
        return drawLast || position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(view, parent)) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line's horizontal bounds are the list's padding plus the margins, the same for every
        // row.
        int left = parent.getPaddingLeft() + marginLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - marginRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // The line starts below the child's bottom margin, at the top of the gap reserved
                // in getItemOffsets.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                c.drawRect(left, top, right, top + height, paint);
            }
        }
    }

    public static class Builder {
        /**
         * build returns this same instance, so setters called after build change the decoration
         * already in use.
         */
        private final DividerDecoration decoration = new DividerDecoration();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder setMargins(int left, int right) {
            decoration.marginLeft = left;
            decoration.marginRight = right;
            return this;
        }

        public Builder setColor(int color) {
            decoration.paint.setColor(color);
            return this;
        }

        public Builder setHeight(int height) {
            decoration.height = height;
            return this;
        }

        public DividerDecoration build() {
            return decoration;
        }
    }
}

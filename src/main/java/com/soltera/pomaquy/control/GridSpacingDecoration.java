/*
 * Gives RecyclerView grid items horizontal gaps, and optionally a top gap, from the adapter
 * position and a fixed span count. Both modes split one spacing value so that the right offset of
 * one column plus the left offset of the next always equals spacing.
 */
package com.soltera.pomaquy.control;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** this is a GridLayout Decoration.
 *
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // The column is the position modulo spanCount, so position 7 with spanCount 3 falls in
        // column 1.
        int column = position % spanCount; // item column

        if (includeEdge) {
            if (column == 0) {
                outRect.left = 0;
            } else {
                // With spanCount 3 and spacing 30, column 0 gets right 10, column 1 gets 20 and
                // 20, and column 2 gets left 10, so inner gaps are 30 and outer edges are 0.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            }

            if (column == spanCount - 1) {
                outRect.right = 0;
            } else {
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
            }

            outRect.top = 0;
            outRect.bottom = 0;
        } else {
            // With 3 and 30, the left offsets are 0, 10 and 20 and the right offsets are 20, 10
            // and 0.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            // Only rows after the first get a top gap.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}

/*
 * Gives each RecyclerView item a top inset equal to CommonUtils.dpToPx of 1dp and no other inset.
 * Both getItemOffsets overloads go through applyOffset, so the old position-based callback and the
 * view-based callback give the same gap.
 */
package com.soltera.pomaquy.gifcam.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltera.pomaquy.util.CommonUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    Context context;
    int height;

    public DividerDecoration(Context context, int height) {
        super();
        this.context = context;
        this.height = height;
    }

    /**
     * Sets all four sides of outRect, which replaces anything the superclass call wrote. The
     * position argument does not change the result.
     */
    void applyOffset(Rect outRect, int itemPosition) {
        outRect.set(0,CommonUtils.dpToPx(context,1.0F),0,0);
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        super.getItemOffsets(outRect, itemPosition, parent);
        applyOffset(outRect, itemPosition);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        applyOffset(outRect,parent.getChildAdapterPosition(view));
    }
}

/*
 * Adds horizontal spacing between items of a RecyclerView row: the first item gets a wider leading
 * inset and every item gets a trailing one. Both getItemOffsets overloads pass the item's position
 * to applySpacing, so either callback gives the same insets.
 */
package com.soltera.pomaquy.gifcam.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soltera.pomaquy.util.CommonUtils;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    Context context;
    public HorizontalSpacingDecoration(Context context) {
        super();
        this.context = context;
    }

    /**
     * Example: position 0 gives left 16dp and right 8dp, and position 3 gives left 0 and right
     * 8dp. NO_POSITION (-1), which getChildAdapterPosition returns for an unbound view, takes the
     * else branch.
     */
    void applySpacing(Rect outRect, int itemPosition){
        int left = 0;
        int right = 0;
        if (itemPosition == 0) {
            left = CommonUtils.dpToPx(context, 16.0F);
            right = CommonUtils.dpToPx(context, 8.0F);
        }else {
            left=0;
            right=CommonUtils.dpToPx(context,8.0F);
        }

        // Top and bottom stay zero, so only horizontal gaps are added.
        outRect.set(left,0,right,0);
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        super.getItemOffsets(outRect, itemPosition, parent);
        applySpacing(outRect,itemPosition);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        applySpacing(outRect,parent.getChildAdapterPosition(view));
    }
}

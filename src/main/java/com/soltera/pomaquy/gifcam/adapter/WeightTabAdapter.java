/*
 * Adapter for DecorateViewHolder cells whose count and content depend on a mode clamped to 1 or 2.
 * In mode 2 it shows two labelled cells, the first in DEFAULT_BOLD. In mode 1 it shows ten cells
 * with the label hidden. Every cell gets the same click listener, and all positions share one view
 * type equal to the mode.
 */
package com.soltera.pomaquy.gifcam.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.pomaquy.gifcam.holder.DecorateViewHolder;
import com.soltera.pomaquy.user.activity.MultiImageSelectorFragment;

/**
 * 用来显示字体 粗细的 Recycler的adapter
 */
public  class WeightTabAdapter extends RecyclerView.Adapter {



    private final String label = "Decorate";
    /**
     * Only its length (10) is read, as the item count in mode 1.
     */
    private final int[] weights = { 0, 1, 2, 3,4,5,6,7,8,9};

    private final int lowerMode = 1;
    private final int upperMode = 2;
    private final int defaultMode = 2;
    /**
     * Always overwritten by the clamped constructor argument.
     */
    private int mode = upperMode;

    Activity activity;
    RecyclerView recyclerView;
    LayoutInflater inflater;
    MultiImageSelectorFragment.OnItemClickListener listener;


    public WeightTabAdapter(Activity activity, RecyclerView recyclerView, int mode, MultiImageSelectorFragment.OnItemClickListener listener) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.recyclerView = recyclerView;
        this.mode = mode;
        // Clamps mode into [1, 2]: for example, 0 becomes 1 and 5 becomes 2.
        if (mode < lowerMode) {
            this.mode = lowerMode;
        }
        if (mode > upperMode) {
            this.mode = upperMode;
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Mode 2 yields 2 items (the value of upperMode itself), and mode 1 yields weights.length,
        // which is 10. The constructor's clamping means the final 0 is not reached.
        if (upperMode == mode) {
            return upperMode;
        }
        if (lowerMode == mode) {
            return weights.length;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for every position lets the pool reuse any holder at any position.
        return mode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DecorateViewHolder decorateHolder = (DecorateViewHolder) holder;
        // The listener is set again on every bind because holders are reused across positions.
        decorateHolder.setListener(listener);
        final TextView typeText = decorateHolder.getTypeText();
        if (mode == upperMode) {
            typeText.setVisibility(View.VISIBLE);
            // In mode 2, getItemCount returns 2, so only positions 0 and 1 are bound here.
            if (position == 0) {
                typeText.setText("粗体");
                typeText.setTypeface(Typeface.DEFAULT_BOLD);
            } else if(position == 1) {
                typeText.setText("标准");
            }else {
                typeText.setText("纤细");
            }
        } else {
            typeText.setVisibility(View.GONE);
        }

    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DecorateViewHolder(inflater, parent);
    }
}

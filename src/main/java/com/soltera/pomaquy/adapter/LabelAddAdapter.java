/*
 * Shows labels the user has not chosen as a plain grid in which tapping any item takes it out of
 * this list. The label is removed, marked hot, given the position from callback.getCount(true),
 * saved through CacheDao and reported with onLabelChanged(2, ...), mirroring
 * ChannelEditAdapter.removeLabel, which sets hot to false and reports type 1. Labels arrive
 * through setLabels or addLabel.
 */
package com.soltera.pomaquy.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.LabelListener;
import com.soltera.pomaquy.member.LabelInfo;

import java.util.ArrayList;
import java.util.List;

public class LabelAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String tagName = getClass().getSimpleName();
    private final int addType = 1;
    /**
     * Change type passed to onLabelChanged when a label leaves this list.
     */
    private final int removedType = 2;
    private int mode = 1;
    private List<LabelInfo> labels = null;
    private Context context;
    private LabelListener callback;

    public LabelAddAdapter(Context context, LabelListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Marks the label hot and sets its position before saving, so the store already holds the new
     * state when the listener is told.
     */
    private void removeLabel(LabelInfo info) {

        labels.remove(info);
        notifyDataSetChanged();
        info.hot = true;
        info.position = callback.getCount(true);
        CacheDao.getInstance(context).saveLabel(info, false);
        callback.onLabelChanged(removedType, info);

    }


    public LabelAddViewHolder createLabelHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_channel_class_layout, null);
        return new LabelAddViewHolder(view);
    }


    /**
     * Creates the list on first use, then appends and rebinds every item.
     */
    public void addLabel(LabelInfo info) {

        if (labels == null) {
            labels = new ArrayList<>();
        }

        labels.add(info);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object itself and, unlike addLabel, triggers no refresh.
     */
    public void setLabels(ArrayList<LabelInfo> labels) {
        this.labels = labels;
    }


    class LabelAddViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView removeIcon;

        public LabelAddViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            removeIcon = (ImageView) itemView.findViewById(R.id.img_remove);
            // Remove icons never show in this list.
            removeIcon.setVisibility(View.GONE);
        }

        private void bind(final LabelInfo info, int position) {

            if (info != null) {
                titleView.setText(info.name);
            }
            titleView.setBackgroundResource(R.drawable.bg_unselect_channel);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.color_tag_more_channel_title));

            // The whole item is the tap target, and the listener captures the label from this
            // bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeLabel(info);

                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return labels != null ? labels.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the label ids.
        return labels.get(position).id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Other holder types are left unbound.
        if (holder instanceof LabelAddViewHolder) {
            LabelAddViewHolder vh = (LabelAddViewHolder) holder;

            vh.bind(labels.get(position), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLabelHolder(parent, viewType);
    }


}

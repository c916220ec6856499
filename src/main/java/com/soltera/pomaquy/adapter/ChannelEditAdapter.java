/*
 * Backs a draggable grid of the user's chosen labels, where the item at position 0 ignores long
 * presses and cannot be dropped onto. In mode 1 tapping an item reports its position through
 * LabelListener.onLabelClick; in mode 2, entered by a long press or toggleEditMode, remove icons
 * show, and tapping one drops that label, saves it through CacheDao as not hot and reports it with
 * onLabelChanged(1, ...). selectedPosition marks the highlighted item and follows the same label
 * across moves and removals. The changed flag records every add, removal or move until
 * resetChanged clears it.
 */
package com.soltera.pomaquy.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.drag.DragAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.LabelListener;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelEditAdapter extends DragAdapter {
    private String tagName = getClass().getSimpleName();
    private List<LabelInfo> labels = null;
    private Context context;
    private LabelListener callback;
    /**
     * 1 is normal browsing and 2 is edit mode with remove icons; toggleEditMode flips between them
     * and the long-press handler forces 2.
     */
    private int mode = 1;
    /**
     * Remove icon size in pixels, 18dp converted once in the constructor.
     */
    private int iconSize = 0;
    private RecyclerView recyclerView;

    private boolean changed;
    /**
     * Index into labels of the item drawn in the accent colour, so every change to the list order
     * must adjust it.
     */
    private int selectedPosition = 0;


    public ChannelEditAdapter(RecyclerView recyclerView, LabelListener callback) {
        super(recyclerView);
        this.context = recyclerView.getContext();
        this.recyclerView = recyclerView;
        this.callback = callback;
        iconSize = CommonUtils.dpToPx(context, 18.0F);
    }

    /**
     * Shows remove icons on the visible items at once by changing their views directly, without
     * waiting for a rebind; position 0 is skipped and a GridLayoutManager is required. With
     * positions 4 to 9 visible, position 6 is child 2.
     */
    private void showRemoveIcons(int startingPosition) {

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {

            if (i == 0)
                continue;

            // child views are indexed from the first visible item
            View childView = recyclerView.getChildAt(i - firstVisibleItemPosition);
            if (childView != null) {

                ImageView removeIcon = (ImageView) childView.findViewById(R.id.img_remove);
                if (removeIcon != null) {
                    removeIcon.setVisibility(View.VISIBLE);

                }
            }
        }
    }


    /**
     * Finds the label's index by equals; if nothing matches, index stays 0.
     */
    private void removeLabel(LabelInfo info) {
        int index = 0;
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equals(info)) {
                index = i;
                break;
            }
        }
        // Keeps the highlight on the same label when an earlier one goes: with 3 selected,
        // removing index 1 gives 2. Removing the selected label itself also gives 2, moving the
        // highlight to the item before it.
        if (index <= selectedPosition) {
            selectedPosition--;
        }
        labels.remove(info);
        // Marks the label not hot and gives it the position from callback.getCount(false) before
        // saving, so the store holds the new state.
        info.hot = false;
        info.position = callback.getCount(false);

        CacheDao.getInstance(context).saveLabel(info, false);

        notifyDataSetChanged();
        changed = true;
        // Reported last, after the list, store and changed flag are updated.
        callback.onLabelChanged(1, info);
    }


    /**
     * Linear scan over the same label ids that getItemId returns; -1 when no label has that id.
     */
    @Override
    public int findPositionById(long itemId) {
        for (int position = 0; position < getItemCount(); position++) {
            if (labels.get(position).id == itemId) {
                return position;
            }
        }

        return -1;
    }


    public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_channel_class_layout, null);
        return new ChannelViewHolder(this, view);
    }


    /**
     * Returns the live list rather than a copy, so it reflects the current drag order.
     */
    public List<LabelInfo> getLabels() {
        return labels;
    }

    /**
     * Refreshes nothing; the new highlight shows on the next bind.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void bindLabel(ChannelViewHolder vh, int position) {
        vh.bind(labels.get(position), position);
    }

    /**
     * Creates the list on first use, appends, marks the adapter changed and rebinds every item.
     */
    public void addLabel(LabelInfo info) {
        if (labels == null) {
            labels = new ArrayList<>();
        }

        labels.add(info);
        changed = true;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object itself, so edits through either reference are shared; unlike
     * addLabel it leaves the changed flag alone.
     */
    public void setLabels(ArrayList<LabelInfo> labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    /**
     * Refuses any move onto position 0 by returning false. Otherwise it moves the item, then finds
     * the previously selected label by equals so the highlight follows it: [A,B,C,D] with C
     * selected at 2, moving 1 to 3, gives [A,C,D,B] and selectedPosition 1. It calls no notify
     * method itself.
     */
    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        if (toPosition != 0) {
            LabelInfo selectLabel = labels.get(selectedPosition);
            labels.add(toPosition, labels.remove(fromPosition));
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).equals(selectLabel)) {
                    selectedPosition = i;
                }
            }
            changed = true;
            return true;
        } else {

            return false;
        }


    }

    public boolean isChanged() {
        return changed;
    }

    public void resetChanged() {
        changed = false;
    }

    @Override
    public void onDragFinished() {

    }

    /**
     * Rebinds every item so remove icon visibility follows the new mode, then reports the mode
     * through onSelect.
     */
    public void toggleEditMode() {
        if (mode == 1) {
            mode = 2;
        } else {
            mode = 1;
        }
        notifyDataSetChanged();
        callback.onSelect(mode);
    }

    public int getMode() {
        return mode;
    }


    class ChannelViewHolder extends DragAdapter.DragViewHolder {

        private TextView titleView;
        private ImageView removeIcon;
        private ViewGroup contentLayout;
        private DragAdapter adapter;

        public ChannelViewHolder(DragAdapter<?> adapter, View itemView) {
            super(adapter, itemView);
            this.adapter = adapter;
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            removeIcon = (ImageView) itemView.findViewById(R.id.img_remove);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.rl_content);

        }

        /**
         * Each bind replaces the listeners, so the captured position is always the one from this
         * bind.
         */
        private void bind(final LabelInfo info, final int position) {

            titleView.setBackgroundResource(R.drawable.bg_add_channel);
            if (info != null) {

                titleView.setText(info.name);
            }

            if (selectedPosition == position) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.color_item_tile_color));
            }

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Position 0 ignores long presses but still consumes them by returning true.
                    if (position != 0) {
                        // mode is set here without a rebind, so the visible views are changed
                        // directly.
                        showRemoveIcons(position);
                        mode = 2;
                        startDrag();
                        callback.onSelect(mode);
                    }
                    return true;
                }
            });

            // The first item never shows a remove icon, whatever the mode.
            if (mode == 1 || position == 0) {
                removeIcon.setVisibility(View.GONE);
            } else {
                removeIcon.setVisibility(View.VISIBLE);
            }

            PictureUtils.showPicture(context, removeIcon, R.raw.ic_close_editcategory_dark_18px, iconSize, iconSize);
            // The remove icon carries the label and the content area carries the position as a
            // string; clickListener tells them apart by view id and reads these tags back.
            removeIcon.setTag(info);
            removeIcon.setOnClickListener(clickListener);

            contentLayout.setTag("" + position);
            contentLayout.setOnClickListener(clickListener);

            // Hides the content of the item being dragged; both values are label ids from
            // getItemId, so the match holds while the item changes position.
            contentLayout.setVisibility(adapter.getDraggingItemId() == getItemId() ? View.INVISIBLE : View.VISIBLE);
            contentLayout.postInvalidate();


        }

    }

    /**
     * One listener shared by every holder.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.rl_content: {


                    // Content taps do nothing in edit mode.
                    if (mode == 1) {
                        // Parses the string tag set in bind, so "3" becomes 3.
                        int position = Integer.valueOf(String.valueOf(v.getTag()));
                        callback.onLabelClick(position);
                    }

                }

                break;

                case R.id.img_remove: {
                    LabelInfo info = (LabelInfo) v.getTag();
                    if (info != null) {
                        removeLabel(info);
                    }
                }

                break;


            }
        }
    };

    @Override
    public int getItemCount() {
        return labels != null ? labels.size() : 0;
    }

    /**
     * Stable ids are the label ids, as findPositionById expects.
     */
    @Override
    public long getItemId(int position) {
        // Throws if called before any labels are set, since labels starts as null.
        return labels.get(position).id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLabel((ChannelViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChannelViewHolder(parent, viewType);
    }


}

/*
 * Wraps a list in a RecyclerView adapter that can add a header at position 0 and a footer at the
 * last position, and leaves the item rows to subclasses. getItemCount adds the extra rows to the
 * list size only when the list has items, so an empty list shows no header or footer at all.
 * getItemViewType sends position 0 and the last position to the header and footer types.
 * onCreateViewHolder and onBindViewHolder then dispatch to createHeaderViewHolder, the built-in
 * FooterViewHolder or the abstract item methods. setLoadState records the footer's state for later
 * binds and also pushes it into a footer that is already on screen.
 */
package com.soltera.pomaquy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until setItems or appendItems supplies a list, and every count and lookup guards
     * against that null.
     */
    public List<T> items;
    public RecyclerView recyclerView;

    public Context context;
    protected boolean paging;
    private boolean footerEnabled;
    private boolean headerEnabled;
    private int footerCount;

    protected BaseFragment fragment;

    /**
     * These values are checked before getItemType, so a subclass view type equal to 1 or 3 would
     * be taken for a header or footer.
     */
    public final int TYPE_HEADER = 0x01;
    public final int TYPE_ITEM = 0x02;
    public final int TYPE_FOOTER = 0x03;
    private View.OnClickListener footerClickListener;
    /**
     * Starts at 5, the state that applyState shows as loading, so a new footer shows its loading
     * view.
     */
    private int loadState = 5;


    public BaseListAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;

        // Each column gets half the screen width minus 24dp. For example, a 1080px screen at
        // density 3 gives (1080 - 72) / 2 = 504px.
        this.itemWidth = (context.getResources().getDisplayMetrics().widthPixels - CommonUtils.dpToPx(context, 24.0F)) / 2;
    }

    /**
     * Field initializers run before the constructor body, so this 0 is overwritten by the value
     * the constructor computes.
     */
    public int itemWidth = 0;

    /**
     * Only the last attached child is checked, and only if it holds a FooterViewHolder. A footer
     * that is scrolled off screen is left as it is and gets the state later from onBindViewHolder.
     */
    private void updateFooterState() {
        if (footerEnabled) {
            int childCount = recyclerView.getChildCount(); //包含header和footer
            // With no children the index is -1, and ViewGroup.getChildAt returns null, which the
            // next check handles.
            View footerView = recyclerView.getChildAt(childCount - 1);
            if (footerView != null) {
                //判断是不是footer类型
                RecyclerView.ViewHolder footerHolder = recyclerView.getChildViewHolder(footerView);
                if (footerHolder != null && footerHolder instanceof FooterViewHolder) {
                    ((FooterViewHolder) footerHolder).applyState(loadState, footerClickListener);
                }
            }
        }
    }

    /**
     * itemType is TYPE_ITEM or whatever value a subclass returns from getItemType.
     */
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int itemType);

    /**
     * position counts the header, so implementations should read data through getItem rather than
     * indexing items directly.
     */
    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);


    public void setFooterClickListener(View.OnClickListener listener) {
        this.footerClickListener = listener;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }


    public void setItems(List<T> items) {
        if (this.items != null && this.items != items) {
            // The previous list is cleared in place, so a caller still holding it sees it emptied.
            // The adapter's own list passed back is kept as it is.
            this.items.clear();
        }
        this.items = items;
        // A full refresh is needed because the header and footer can appear or vanish along with
        // the items.
        notifyDataSetChanged();
    }

    /**
     * No change is signalled, so set this before items are supplied or refresh afterwards.
     */
    public void setHeaderEnabled(boolean enableHeader) {
        this.headerEnabled = enableHeader;
    }


    /**
     * Only state 10 changes whether the footer is enabled. Any later state sets footerCount but
     * leaves footerEnabled false, so setFooterEnabled(true) is needed to bring the footer back.
     */
    public void setLoadState(int state) {
        this.loadState = state;

        // state 10 hides the footer
        if (state == 10) {
            removeFooter();
        } else {
            footerCount = 1;
        }
        // This updates the visible footer directly, without a change notification to the
        // RecyclerView.
        updateFooterState();
    }


    /**
     * Does nothing by default. onBindViewHolder calls it only when the holder is a
     * HeaderViewHolder.
     */
    public void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

    }

    /**
     * The start position skips the header. With 10 existing items and a header, the new items are
     * inserted from position 11. An empty list shows no header or footer, so a first append
     * inserts them along with the items, from position 0.
     */
    public void appendItems(List<T> items) {
        // The list is created on first use, so appending works before any setItems call.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // oldCount includes the header and footer rows, and it is 0 while the list is empty.
        int oldCount = getItemCount();
        int insertPositionStart = this.items.size();
        // The items are added to the adapter's own list, which may be the list an earlier setItems
        // call passed in.
        this.items.addAll(items);

        if (headerEnabled) {
            insertPositionStart++;
        }
        // The count is the growth of getItemCount. For example, 10 items with a header and footer
        // give 12 rows; adding 5 gives 17, so 5 rows are inserted from position 11 and the footer
        // moves to 16. From empty, the same 5 items insert 7 rows at 0.
        notifyItemRangeInserted(oldCount == 0 ? 0 : insertPositionStart, getItemCount() - oldCount);
    }

    /**
     * No change is signalled here either, so this must be called before the rows are laid out or
     * followed by a refresh.
     */
    public void setFooterEnabled(boolean enableFooter) {
        this.footerEnabled = enableFooter;
        this.footerCount = enableFooter ? 1 : 0;
    }

    /**
     * Returns null unless overridden, and onCreateViewHolder passes that result on as it is, so a
     * subclass that enables the header must override this.
     */
    public RecyclerView.ViewHolder createHeaderViewHolder() {
        return null;
    }


    public T getItem(int position) {
        // With a header, position 1 maps to index 0. Position 0 would map to -1, so this is only
        // for item positions.
        int adjustPosition = headerEnabled ? (position - 1) : position;
        return items.get(adjustPosition);
    }

    public void setPaging(boolean paging) {
        this.paging = paging;
    }

    /**
     * Returning -1 keeps the default TYPE_ITEM. position is the adapter position, header included.
     */
    public int getItemType(int position) {
        return -1;
    }


    @Override
    public int getItemCount() {
        // An empty list returns 0, which also hides the header and footer.
        if (items == null || items.isEmpty()) {
            return 0;
        }
        return items.size() + getExtraCount();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // With 3 items plus a header and footer the count is 5: position 0 is the header, 4 is the
        // footer, and 1 to 3 are items.
        if (headerEnabled && position == 0) {
            viewType = TYPE_HEADER;
        } else if (footerEnabled && position == getItemCount() - 1) {
            viewType = TYPE_FOOTER;
        } else {
            viewType = getItemType(position);
            if (viewType == -1) {
                viewType = TYPE_ITEM;
            }
        }
        return viewType;
    }

    public List<T> getItems() {
        return items;
    }

    public boolean hasHeader() {
        return headerEnabled;
    }

    /**
     * The list is emptied in place, so any caller holding the same list also sees it empty, and
     * the count drops to 0.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void removeFooter() {
        // The notification is sent only while the footer shows (enabled, with items), at its last
        // position, so repeated calls notify once.
        if (footerEnabled && !isListEmpty()) {
            notifyItemRangeRemoved(getItemCount() - 1, 1);
        }
        setFooterEnabled(false);
        this.footerCount = 0;
    }

    /**
     * A list that was never set counts as empty.
     */
    public boolean isListEmpty() {
        if (items != null) {
            return items.isEmpty();
        }
        return true;
    }


    /**
     * Gives 0, 1 or 2, depending on which of the header and footer are enabled.
     */
    public int getExtraCount() {
        int count = 0;
        count = headerEnabled ? (count + 1) : count;
        count = footerEnabled ? (count + 1) : count;

        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The view type is recomputed from the current flags rather than taken from the holder.
        int itemViewType = getItemViewType(position);

        if (itemViewType == TYPE_HEADER) {
            if (viewHolder instanceof HeaderViewHolder) {
                bindHeaderViewHolder(viewHolder, position);
            }
        } else if (itemViewType == TYPE_FOOTER) {
            // Each rebind applies the current loadState, so a footer that scrolls back into view
            // shows the latest state.
            if (viewHolder instanceof FooterViewHolder) {
                ((FooterViewHolder) viewHolder).updateState(loadState, footerClickListener);
            }
        } else {
            bindItemViewHolder(viewHolder, position);
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        if (type == TYPE_HEADER) {
            holder = createHeaderViewHolder();

        } else if (type == TYPE_FOOTER) {
            // The footer layout is inflated without a parent, unlike item rows, which receive
            // parent.
            View footerView = View.inflate(context, R.layout.item_foot_view_layout, null);
            holder = new FooterViewHolder(footerView);
        } else {
            holder = createItemViewHolder(parent, type);
        }
        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The fragment reference is dropped on detach, so code that reads fragment afterwards gets
        // null.
        fragment = null;
    }


    /**
     * Finds the four views of item_foot_view_layout once, and applyState then switches their
     * visibility by state.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        View loadingView;
        View retryView;
        TextView errorText;
        View contentView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.rl_loading);
            retryView = itemView.findViewById(R.id.rl_error_retry_view);
            contentView = itemView.findViewById(R.id.lin_content);
            errorText = (TextView) itemView.findViewById(R.id.tv_error_state);
        }


        /**
         * For any state other than 5 the retry listener is set here first. That covers state 30,
         * whose branch in applyState sets no listener.
         */
        protected void updateState(int state, View.OnClickListener listener) {
            if (state != 5) {
                if (listener != null) {
                    retryView.setOnClickListener(listener);
                }
            }
            applyState(state, listener);
        }

        /**
         * Branches on state: 5, 10 and 30 each have their own branch, and every other value falls
         * to the last branch, which makes the retry view clickable.
         */
        public void applyState(int state, View.OnClickListener clickListener) {
            if (state == 5) { // loading
                loadingView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                itemView.setVisibility(View.VISIBLE);
            } else if (state == 10) { // footer hidden
                contentView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
                itemView.setVisibility(View.GONE);
                errorText.setText("隐藏");
            } else if (state == 30) { // no more data
                itemView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.VISIBLE);
                errorText.setText("没有更多数据啦!");
            } else { // load failed, tap to retry
                itemView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.VISIBLE);
                // Only this branch enables the retry view.
                retryView.setEnabled(true);
                errorText.setText("加载失败,点击重试");

                if (clickListener != null) {
                    retryView.setOnClickListener(clickListener);
                }
            }
        }
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}

/*
 * Lists saved search keywords under a header row, with a clear-all row in the footer slot, all
 * kept in step with CacheDao. Each row and its delete button carry the keyword as a tag, and one
 * shared listener tells them apart by view id. Delete removes the keyword from the list and the
 * cache. A row tap passes the keyword to historyListener, updates its search time and asks the
 * fragment to reload. The footer slot holds ClearHistoryViewHolder instead of the base
 * FooterViewHolder, so setLoadState never changes that row. Its confirm dialog clears the cache
 * and the list.
 */
package com.soltera.pomaquy.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.fragment.HistoryFragment;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.member.SearchInfo;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.ViewUtils;

public class SearchHistoryAdapter extends BaseListAdapter<SearchInfo> {
    private ErrorView errorView;
    /**
     * Asked to reload after a row tap, once the new search time is saved.
     */
    private HistoryFragment historyFragment;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only bindContent sets these tags, and it sets them on both the row and its delete
            // button.
            if (v.getTag() != null) {
                String item = (String) v.getTag();
                switch (v.getId()) {
                    case R.id.lin_delete:
                        removeItem(item);
                        break;
                    case R.id.lin_history:
                        // historyListener must be set through setHistoryListener before any row
                        // can be tapped.
                        historyListener.onAction(item);
                        // The keyword's time is written to the cache before historyFragment.reloadHistory()
                        // runs, so that refresh reads the new value.
                        CacheDao.getInstance(context).updateSearchTime(item, System.currentTimeMillis());
                        historyFragment.reloadHistory();
                        break;
                }
            }
        }
    };

    public SearchHistoryAdapter(Context context, RecyclerView recyclerView, ErrorView errorView, HistoryFragment fragment) {
        super(context, recyclerView);
        setHeaderEnabled(true);
        setFooterEnabled(true);

        this.historyFragment = fragment;

        this.errorView = errorView;
    }

    /**
     * On confirm, the cache is cleared first and then the list. clearItems drops the count to 0,
     * which also removes the header and footer rows.
     */
    private void showClearHistoryDialog() {
        AlertDialog.Builder builder = ViewUtils.createDialogFromRes(context,
                0, R.string.clear_all_his);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CacheDao.getInstance(context).clearSearchHistory();
                clearItems();
                // Sets the same state that removeItem sets when the last keyword is deleted.
                errorView.setState(27);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * When the list becomes empty, a full refresh is needed because the header and footer vanish
     * too. Otherwise the list index is shifted past the header: index 2 becomes position 3,
     * notifyItemRemoved(3) runs, and positions 0 to 2 are rebound. The cache entry is deleted even
     * when the keyword is not in the list.
     */
    private void removeItem(String item) {
        if (!TextUtils.isEmpty(item)) {
            int index = indexOfItem(item);

            if (index != -1) {
                getItems().remove(index);
                if (isListEmpty()) {
                    notifyDataSetChanged();
                    errorView.setState(27);
                } else {
                    if (hasHeader()) {
                        index++;
                    }
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(0, index);
                }
            }
            CacheDao.getInstance(context).deleteSearchHistory(item);
        }

    }


    /**
     * A linear scan that returns the first keyword equal to the given string, or -1 if none
     * matches.
     */
    private int indexOfItem(String string) {
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).keyword.equals(string)) {
                return i;
            }
        }
        return -1;
    }


    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        View itemView = View.inflate(context, R.layout.item_history_layout, null);

        return new HistoryViewHolder(itemView);
    }


    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // getItem subtracts the header before reading the keyword.
        if (viewHolder instanceof HistoryViewHolder) {
            ((HistoryViewHolder) viewHolder).bindContent(getItem(position).keyword);
        }
    }

    private HistoryFragment.OnHistoryActionListener historyListener;

    public void setHistoryListener(HistoryFragment.OnHistoryActionListener historyListener) {
        this.historyListener = historyListener;
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder() {
        View view = View.inflate(context, R.layout.item_head_history_layout, null);
        return new HeaderViewHolder(view);
    }


    /**
     * Overrides the base so the footer slot uses the history footer layout instead of a
     * FooterViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_HEADER) {
            holder = createHeaderViewHolder();
        } else if (viewType == TYPE_FOOTER) {
            View footerView = View.inflate(context, R.layout.item_history_foot_layout, null);
            holder = new ClearHistoryViewHolder(footerView);
        } else {
            holder = createItemViewHolder(parent, viewType);
        }
        return holder;
    }


    /**
     * The whole footer row is clickable and opens the confirm dialog.
     */
    private class ClearHistoryViewHolder extends RecyclerView.ViewHolder {

        public ClearHistoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClearHistoryDialog();
                }
            });
        }


    }

    /**
     * The two icons are tinted once, when the holder is created, and are not redrawn on bind.
     */
    private class HistoryViewHolder extends RecyclerView.ViewHolder {
        View deleteButton;

        ImageView flagView;
        ImageView deleteIcon;
        TextView contentView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            flagView = (ImageView) itemView.findViewById(R.id.img_history_flag);
            deleteIcon = (ImageView) itemView.findViewById(R.id.img_delete);
            contentView = (TextView) itemView.findViewById(R.id.tv_history_content);

            // 24dp converted to pixels, used as both width and height of each icon.
            int iconSize = CommonUtils.dpToPx(context, 24.0F);

            PictureUtils.showPictureWithStyle(context, deleteIcon,
                    R.raw.ic_close_24px, Color.BLACK, ContextCompat.getColor(context, R.color.color_close), iconSize, iconSize);
            PictureUtils.showPictureWithStyle(context, flagView,
                    R.raw.ic_history_24px, Color.BLACK, ContextCompat.getColor(context, R.color.color_history_flag), iconSize, iconSize);

            deleteButton = itemView.findViewById(R.id.lin_delete);
        }

        /**
         * The tags and listener are set again on each bind because holders are reused for other
         * keywords.
         */
        public void bindContent(String item) {
            contentView.setText(item);
            deleteButton.setTag(item);
            deleteButton.setOnClickListener(clickListener);
            itemView.setTag(item);
            itemView.setOnClickListener(clickListener);
        }
    }
}

/*
 * RecyclerView row holder that inflates decorate_item_layout and keeps its image and type label
 * views. Row clicks go to a MultiImageSelectorFragment item-click listener along with the clicked
 * view and the row's adapter position.
 */
package com.soltera.pomaquy.gifcam.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.user.activity.MultiImageSelectorFragment;

public class DecorateViewHolder extends RecyclerView.ViewHolder {
    private ImageView image;
    private TextView typeText;
    MultiImageSelectorFragment.OnItemClickListener listener;

    public DecorateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        this(inflater.inflate(R.layout.decorate_item_layout, parent, false));
    }

    public DecorateViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.image);
        typeText = (TextView) itemView.findViewById(R.id.text_type);
    }

    public TextView getTypeText() {
        return typeText;
    }
    /**
     * Passing null removes the row's click handler. Any other listener replaces the previous
     * handler with a new one.
     */
    public void setListener(MultiImageSelectorFragment.OnItemClickListener listener) {
        this.listener = listener;
        if (listener == null) {
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time. getAdapterPosition can be
                    // RecyclerView.NO_POSITION while a layout is pending or the row is being
                    // removed.
                    DecorateViewHolder.this.listener.onItemClick(v, DecorateViewHolder.this.getAdapterPosition());
                }
            });
        }
    }
}

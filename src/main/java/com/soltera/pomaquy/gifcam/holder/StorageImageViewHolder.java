/*
 * RecyclerView row holder that inflates storage_img_item_layout and exposes its SimpleDraweeView
 * image and GIF tag label. Row clicks are reported to an OnItemSelectedListener as the selected
 * adapter position.
 */
package com.soltera.pomaquy.gifcam.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.gifcam.adapter.OnItemSelectedListener;

public class StorageImageViewHolder extends RecyclerView.ViewHolder {
    private SimpleDraweeView image;
    OnItemSelectedListener listener;
    private TextView tagText;

    /**
     * Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
     */
    public StorageImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
        this(inflater.inflate(R.layout.storage_img_item_layout, parent, false));
    }

    public StorageImageViewHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        tagText = (TextView) itemView.findViewById(R.id.gif_tag);
    }

    public SimpleDraweeView getImage() {
        return image;
    }

    public TextView getTagText() {
        return tagText;
    }

    /**
     * null clears the row's click handler. Otherwise each click reports the row's current adapter
     * position.
     */
    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
        if (listener == null) {
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time and can be RecyclerView.NO_POSITION while
                    // a layout is pending or the row is being removed.
                    StorageImageViewHolder.this.listener.onItemSelected(StorageImageViewHolder.this.getAdapterPosition());
                }
            });
        }
    }
}

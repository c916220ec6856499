package com.soltera.pomaquy.gifcam.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.gifcam.model.MediaItem;
import com.soltera.pomaquy.gifcam.holder.StorageImageViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter {

    private final String tag = "ImageGridAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Side length in pixels, used both for cell layout params and for the decode size in
     * resizeOptions.
     */
    private int itemSize;
    /**
     * Holds references to entries of items, not copies, and is cleared by every setItems call.
     */
    private List<MediaItem> selectedItems = new ArrayList<>();
    private List<MediaItem> items = new ArrayList<>();

    /**
     * 用于加载的大小
     */
    private ResizeOptions resizeOptions;

    /**
     * May be null; it is passed unchanged to each holder on bind.
     */
    private OnItemSelectedListener selectionListener;

    public ImageGridAdapter(Context context,int itemSize) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemSize = itemSize;
        this.resizeOptions = new ResizeOptions(itemSize,itemSize);
    }

    /**
     * Linear scan with a case-insensitive path comparison that returns the first match, or null
     * when nothing matches or the list is empty. selectItems calls it once per path, so selection
     * cost grows with paths times items.
     */
    private MediaItem findItem(String path) {
        if (items != null && items.size() > 0) {
            for (MediaItem item : items) {
                if (item.path.equalsIgnoreCase(path)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an index at or past the end. A negative index reaches List.get and throws
     * IndexOutOfBoundsException.
     */
    public MediaItem getItem(int i) {
        if (items != null && i < items.size()) {
            return items.get(i);
        }
        return null;
    }

    public void setSelectionListener(OnItemSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Adds to the existing selection without clearing it, so the same path passed twice adds the
     * item twice. Paths with no match are skipped. The grid refreshes only if the selection is
     * non-empty afterwards.
     */
    public void selectItems(ArrayList<String> paths){
        for(String path : paths) {
            MediaItem item = findItem(path);
            if (item != null) {
                selectedItems.add(item);
            }
        }
        if (selectedItems.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * A non-empty list is kept by reference, so later changes the caller makes show up here. A
     * null or empty argument clears the current list in place instead. If that list was adopted
     * from an earlier caller, it empties that caller's list too.
     */
    public void setItems(List<MediaItem> itemList){
        selectedItems.clear();
        if (itemList != null && itemList.size() > 0) {
            items = itemList;
        }else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        StorageImageViewHolder imageHolder = (StorageImageViewHolder)holder;
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + item.path))
                .setResizeOptions(resizeOptions)
                .build();
        // Passing the holder's current controller lets Fresco reuse it on rebind instead of
        // building fresh state.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageHolder.getImage().getController())
                .build();

        imageHolder.getImage().setController(controller);
        // The suffix check is case-sensitive, so a path ending in .GIF gets no tag.
        if (item.path.endsWith(".gif")) {
            imageHolder.getTagText().setVisibility(View.VISIBLE);
        }else {
            imageHolder.getTagText().setVisibility(View.GONE);
        }
        imageHolder.setListener(selectionListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StorageImageViewHolder imageHolder = new StorageImageViewHolder(LayoutInflater.from(context),parent);

        View item = imageHolder.itemView;
        // The cell and its image are both forced to an itemSize square. LayoutParams are created
        // when the inflated view has none; otherwise they are resized and set again so the view
        // lays out anew.
        ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemSize,itemSize);
            item.setLayoutParams(layoutParams);
        }else {
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            item.setLayoutParams(layoutParams);
        }
        ImageView image = imageHolder.getImage();
        layoutParams = image.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemSize,itemSize);
            image.setLayoutParams(layoutParams);
        }else {
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            image.setLayoutParams(layoutParams);
        }
        return imageHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        StorageImageViewHolder imageHolder = (StorageImageViewHolder)holder;
        DraweeController controller = imageHolder.getImage().getController();
        if (controller!=null) {
            controller.onDetach();
        }
    }
}

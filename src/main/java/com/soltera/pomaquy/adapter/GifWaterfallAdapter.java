/*
 * Fills a staggered grid with GIF items drawn by Fresco, with a header and footer that span every
 * column. Each GifViewHolder sizes its card from item.itemHeight. It then builds an image request
 * from a local file when item.source is set, and otherwise from an animated or static webp URL
 * chosen by GifSubjectImpl's play flag. recycleGif and resumeAnimation pause and restore a holder:
 * recycleGif stops the animation and may detach the controller, and resumeAnimation reattaches it
 * and restarts or rebuilds the animation. Tapping a cell opens a local detail screen in display
 * mode 2, or otherwise a detail screen by gif id through the fragment's activity.
 */
package com.soltera.pomaquy.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.DetailActivity;
import com.soltera.pomaquy.activitys.LocalDetaialActivity;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.view.ViewUtils;

public class GifWaterfallAdapter extends BaseListAdapter<GifInfo> {
    private int displayMode;
    private int halfWidth;

    /**
     * Reads the GifInfo that bindGif stores as the view's tag, so a cell that was never bound does
     * nothing when tapped.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GifInfo gifInfo = (GifInfo) view.getTag();
            if (gifInfo != null) {
                // mode 2 shows locally stored gifs
                if (displayMode == 2) {
                    LocalDetaialActivity.start(context, gifInfo.source);
                } else {
                    // Needs fragment set through setFragment and not yet cleared by
                    // onDetachedFromRecyclerView.
                    DetailActivity.launch(fragment.getActivity(), gifInfo.gifId);
                }
            }

        }
    };

    public GifWaterfallAdapter(Context context, RecyclerView recyclerView, int displayMode) {
        super(context, recyclerView);
        // Both extras are on from the start, so any non-empty list shows a header row and a footer
        // row.
        setFooterEnabled(true);
        setHeaderEnabled(true);

        this.displayMode = displayMode;

        this.halfWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
    }


    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        // Inflated without a parent, so the layout params are not taken from the RecyclerView.
        View itemView = View.inflate(context, R.layout.item_local_waterfall_layout, null);

        return new GifViewHolder(itemView);
    }


    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        if (viewholder instanceof GifViewHolder) {
            GifViewHolder holder = (GifViewHolder) viewholder;
            // getItem subtracts the header, so position is passed on as the adapter position.
            holder.bindGif(getItem(position), position);
        }

    }


    /**
     * Holds only the result of the most recent recycleGif call, from whichever holder made it.
     */
    private boolean listenerDetached;

    public boolean isListenerDetached() {
        return listenerDetached;
    }


    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder() {
        View view = View.inflate(context, R.layout.head_local_margin_layout, null);
        return new HeaderViewHolder(view);
    }


    /**
     * An inner class, because binding uses the adapter's context, itemWidth and clickListener.
     */
    public class GifViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        /**
         * The hierarchy is built once per holder and reused by each bind with new placeholder
         * settings.
         */
        GenericDraweeHierarchy hierarchy;
        public SimpleDraweeView imageView;
        /**
         * One drawable per holder, recoloured on each bind and used both as placeholder and as
         * failure image.
         */
        public ColorDrawable placeholder = new ColorDrawable();
        boolean playGif;
        boolean detached;

        public GifViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.item_card_view);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.img_gif);

            hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .build();
        }

        /**
         * Meant to undo recycleGif, and bindGif must have run first so that a controller exists. A
         * detached controller is reattached, and then animation starts only if playGif was true at
         * the last bind.
         */
        public void resumeAnimation(GifInfo item) {
            if (detached) {
                imageView.getController().onAttach();
                detached = false;
            }

            if (playGif) {
                Animatable anim = imageView.getController().getAnimatable();
                if (anim != null) {
                    anim.start();
                } else {
                    // Inside this branch playGif is true, so a remote item always gets its
                    // animated webp URL here.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(TextUtils.isEmpty(item.source) ? Uri.parse(playGif ?
                            item.animatedWebpUrl : item.webpUrl) : Uri.parse("file://" + item.source)).setResizeOptions(new
                            ResizeOptions(itemWidth, item.itemHeight)).build();

                    // The old controller is handed over so Fresco can reuse it rather than build
                    // from nothing.
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setAutoPlayAnimations(true).setOldController(imageView.getController()).build();
                    imageView.setController(controller);
                }
            }
        }

        /**
         * Sets the card height, colours, image request and click tag for one item.
         */
        public void bindGif(GifInfo item, int position) {
            // The card height comes from item.itemHeight, so each cell keeps its height before
            // the image arrives.
            cardView.getLayoutParams().height = item.itemHeight;
            placeholder.setColor(item.color);
            // The play flag is read on every bind, so rebinding picks up a change to the global
            // setting.
            playGif = GifSubjectImpl.getInstance().isPlayGif();

            hierarchy.setFailureImage(placeholder);
            hierarchy.setPlaceholderImage(placeholder);
            imageView.setHierarchy(hierarchy);

            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(TextUtils.isEmpty(item.source) ? Uri.parse(playGif ?
                    item.animatedWebpUrl : item.webpUrl) : Uri.parse("file://" + item.source)).setResizeOptions(new
                    ResizeOptions(itemWidth, item.itemHeight)).build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setAutoPlayAnimations(true).setOldController(imageView.getController()).build();
            imageView.setController(controller);
            // The new controller is attached with the view, so there is nothing to reattach.
            detached = false;

            // The tag is what clickListener reads to find the tapped item.
            itemView.setTag(item);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * isDetached true means the caller has already detached the view, so only the animation is
         * stopped.
         */
        public void recycleGif(GifInfo item, boolean isDetached) {
            Animatable gifDrawable = imageView.getController().getAnimatable();
            if (gifDrawable != null) {
                gifDrawable.stop();
            }

            if (!isDetached) {
                imageView.getController().onDetach();
                detached = true;
            }
            listenerDetached = ViewUtils.clearControllerListener(imageView);
        }
    }

    /**
     * The cast assumes the RecyclerView uses a StaggeredGridLayoutManager. Header and footer
     * holders are stretched across all columns.
     */
    protected void setFullSpanIfNeeded(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder || holder instanceof FooterViewHolder) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.setFullSpan(true);
        }
    }

    /**
     * This runs on every attach, so a header or footer view reused from the pool gets full span
     * again.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        setFullSpanIfNeeded(holder, holder.getLayoutPosition());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof GifViewHolder) {
            DraweeController controller = ((GifViewHolder) holder).imageView.getController();
            if (controller != null) {
                controller.onDetach();
            }
        }
    }
}

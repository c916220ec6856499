/*
 * Binds TagInfo items, with a header and a footer enabled, into a StaggeredGridLayoutManager list
 * in which the header and footer span every column. Each item shows the tag name over an animated
 * image loaded with Fresco, taken from picUrl when GifSubjectImpl says GIFs should play and from
 * webpUrl otherwise, at the item height fixed by layoutType. A holder's onVisibilityChanged and
 * onAttached stop, detach, reattach and restart that animation. Clicking an item opens
 * ChildTagActivity for its tag.
 */
package com.soltera.pomaquy.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChildTagActivity;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.ViewUtils;

public class TagListAdapter extends BaseListAdapter<TagInfo> {

    /**
     * 1 selects the wide item height and a 1dp header divider; any other value selects the narrow
     * height.
     */
    private int layoutType = 2;
    private int itemHeight;
    /**
     * Shared by every holder, so it holds the result of whichever onVisibilityChanged call ran
     * last.
     */
    private boolean listenerDetached;
    private Activity activity;


    /**
     * Layout type 1 uses the wide item height, computed once at start. Any other type uses the
     * narrow one.
     */
    public TagListAdapter(Context context, RecyclerView recyclerView, Activity activity, int layoutType) {
        super(context, recyclerView);
        setFooterEnabled(true);
        setHeaderEnabled(true);
        this.layoutType = layoutType;
        this.activity = activity;
        itemHeight = layoutType == 1 ? MyApplication.getInstance().getWideItemHeight() : MyApplication.getInstance().getNarrowItemHeight();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_tab_class_layout, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder vh, int position) {

        if (vh instanceof TagViewHolder) {
            ((TagViewHolder) vh).bind(getItem(position));
        }

    }

    public boolean isListenerDetached() {
        return listenerDetached;
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder vh, int position) {
        super.bindHeaderViewHolder(vh, position);
        // Only layout type 1 sets the header divider to 1dp.
        if (layoutType == 1)
            vh.itemView.findViewById(R.id.view_div).getLayoutParams().height = CommonUtils.dpToPx(context, 1.0F);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder() {

        View view = View.inflate(context, R.layout.head_list_margin_layout, null);
        return new HeaderViewHolder(view);
    }


    /**
     * Casts to StaggeredGridLayoutManager.LayoutParams, so the list must use that layout manager.
     */
    protected void applyFullSpan(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder || holder instanceof FooterViewHolder) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Runs on every attach, so recycled header and footer views always span every column.
        applyFullSpan(holder, holder.getLayoutPosition());
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }


    public class TagViewHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private TextView titleView;
        GenericDraweeHierarchy hierarchy;
        public SimpleDraweeView gifView;
        /**
         * Set once the content height is applied, so later binds of a recycled holder skip the
         * layout change.
         */
        boolean sized = false;
        /**
         * Set when onVisibilityChanged detaches the controller; onAttached reattaches only in that
         * case.
         */
        boolean paused;

        public TagViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.rl_content);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            gifView = (SimpleDraweeView) itemView.findViewById(R.id.img_gif);
            // Built once per holder and reused on every bind.
            hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .build();
        }

        public void bind(TagInfo info) {
            if (!sized) {
                contentView.getLayoutParams().height = itemHeight;
                sized = true;
            }
            // A black drawable covers both the loading and the failed state.
            hierarchy.setFailureImage(R.drawable.drawble_black);
            hierarchy.setPlaceholderImage(context.getResources().getDrawable(R.drawable.drawble_black));

            titleView.setText(info.name);

            gifView.setHierarchy(hierarchy);


            // Resize options ask Fresco to decode at the item size rather than the full image
            // size.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(GifSubjectImpl.getInstance().isPlayGif() ? info.picUrl : info.webpUrl))
                    .setResizeOptions(new ResizeOptions(itemWidth, itemHeight))
                    .build();

            // Passing the old controller lets Fresco reuse it for this holder, and autoplay starts
            // the animation as soon as the image is ready.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setAutoPlayAnimations(true)
                    .setOldController(gifView.getController())
                    .build();

            gifView.setController(controller);

            // The tag is what clickListener reads to open the tag's page.
            itemView.setTag(info);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Stops the animation whether the item becomes visible or hidden; only hiding also
         * detaches the controller and marks the holder paused.
         */
        public void onVisibilityChanged(TagInfo data, boolean visible) {
            Animatable anim = gifView.getController().getAnimatable();
            if (anim != null) {
                anim.stop();
            }

            if (!visible) {
                gifView.getController().onDetach();
                paused = true;
            }
            // This result is what isListenerDetached reports.
            listenerDetached = ViewUtils.clearControllerListener(gifView);
        }

        /**
         * Reattaches a controller detached by onVisibilityChanged, then restarts the animation
         * only while GIF playback is on.
         */
        public void onAttached(TagInfo data) {
            if (paused) {
                gifView.getController().onAttach();
            }

            if (GifSubjectImpl.getInstance().isPlayGif()) {
                Animatable anim = gifView.getController().getAnimatable();//恢复GIF播放
                if (anim != null) {
                    anim.start();
                }
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Views without a tag are ignored; otherwise the tag's name and tagId are passed to
            // ChildTagActivity.
            if (v.getTag() != null) {
                TagInfo tag = (TagInfo) v.getTag();
                ChildTagActivity.start(activity, tag.name, tag.tagId);
            }
        }
    };


}

/*
 * Shows GIF items in a staggered-grid RecyclerView: each card holds an image loaded through
 * Fresco, a share button and a like counter. One click listener is attached to the card, the like
 * area and the share button, and it reads the GifInfo stored as the view's tag. Sharing uses a
 * cached file named from the hash of the picture URL; if that file is missing, a progress dialog
 * is shown and a download is started, and its progress and failure messages come back through
 * downloadHandler, which reopens the share flow. Callers stop and restart animation through the
 * holder's releaseController and resumeAnimation, and the needsReattach flag carries state between
 * those two calls.
 */
package com.soltera.pomaquy.adapter;

import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.DetailActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.user.activity.LoginActivity;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Adapter with a header and a footer around the GIF items; both are stretched across every span of
 * the grid when they attach.
 */
public class WaterfallGifAdapter extends BaseListAdapter<GifInfo> {

    /**
     * Shared by every bound holder; the GifInfo comes from the clicked view's tag, and the view's
     * id picks the action: share, like, or open the detail screen.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GifInfo tag = (GifInfo) v.getTag();
            if (tag != null) {
                switch (v.getId()) {
                    case R.id.img_share:
                        showShareDialog(tag);
                        break;
                    case R.id.lin_rate:
                        // Likes need a logged-in user; otherwise the login screen is opened and
                        // nothing else changes.
                        if (!com.soltera.pomaquy.user.UserManager.isLoggedIn(context)) {
                            LoginActivity.start(fragment.getActivity());
                        } else {
                            // A like is applied only once and there is no unlike path here. The
                            // count is raised in memory, the visible row is patched in place, and
                            // the new state and count are saved through CacheDao.
                            if (!tag.liked) {
                                tag.liked = true;
                                tag.likeCount++;
                                refreshRateView(tag);
                                CacheDao.getInstance(context).saveLikeState(tag.gifId, 1, false, tag.likeCount);
                            }
                        }
                        break;
                    default:
                        // Any other id, which here means the card's itemView, opens the detail
                        // screen for this gif.
                        if (tag != null) {
                            DetailActivity.launch(fragment.getActivity(), tag.gifId);
                        }
                        break;
                }
            }
        }
    };
    /**
     * One counter for the whole adapter, not one per item; see the failure case in
     * downloadHandler.
     */
    private int retryCount = 0;

    // what 3: download progress, what 9: download failed (retried up to 3 times)
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // Integer arithmetic runs before the float conversion, so 999 of 1000 bytes
                    // gives 99 and only a finished download (for example 1000 of 1000) gives
                    // exactly 100.
                    float percent = msg.arg1 * 100 / msg.arg2;
                    if (percent == 100) {
                        retryCount = 0;
                        // The share dialog follows a finished download only if the progress dialog
                        // is still up, so if that dialog has already been closed, completion shows
                        // nothing.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            GifInfo info = (GifInfo) msg.obj;
                            if (info != null) showShareDialog(info);
                        }
                    }
                    break;
                case 9:
                    // The counter is shared by all items. The first and second failures start a
                    // new download, the third gives up, so there are three attempts in total. It
                    // is reset when giving up and when a download completes.
                    retryCount++;
                    GifInfo info = (GifInfo) msg.obj;
                    if (info != null && retryCount < 3) {
                        // showShareDialog checks the cache file again and starts a new download if
                        // the file is still missing; this call is the retry.
                        showShareDialog(info);
                    } else {
                        retryCount = 0;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Progress dialog shown during a download; replaced on each new download.
     */
    private Dialog loadingDialog;
    private ShareDialog shareDialog;
    /**
     * Set to true on API 24 and later the first time a holder strips its controller listener; it
     * is never reset here.
     */
    private boolean listenerDetached;
    /**
     * Mode 1 makes autoplay depend on whether the fragment's page is hidden, both in bindItem and
     * in resumeAnimation.
     */
    private int layoutMode;
    private int halfWidth;
    private int cornerRadius;
    private int shareIconSize;
    private Drawable shareIcon;
    private Drawable likedIcon;
    private Drawable unlikedIcon;
    private int marginPx;
    private int halfMarginPx;


    /**
     * The icons are tinted once here and shared by every holder. The like icon comes from one raw
     * resource in two colours, selected and unselected.
     */
    public WaterfallGifAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        setFooterEnabled(true);
        setHeaderEnabled(true);
        halfWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        cornerRadius = com.soltera.pomaquy.util.CommonUtils.dpToPx(context, 2);
        shareIconSize = com.soltera.pomaquy.util.CommonUtils.dpToPx(this.context, 24);
        shareIcon = com.soltera.pomaquy.member.DrawableCache.getInstance(this.context).getDrawable(
                R.raw.ic_share_24px,ContextCompat.getColor(this.context, R.color.color_rate_unselect));

        likedIcon = com.soltera.pomaquy.member.DrawableCache.getInstance(this.context).getDrawable(R.raw.ic_thumb_up_18px,
                ContextCompat.getColor(this.context, R.color.color_rate_select));
        unlikedIcon = com.soltera.pomaquy.member.DrawableCache.getInstance(this.context).getDrawable(R.raw.ic_thumb_up_18px,
                ContextCompat.getColor(this.context, R.color.color_rate_unselect));

        marginPx = com.soltera.pomaquy.util.CommonUtils.dpToPx(context, 8);
        halfMarginPx = marginPx / 2;
    }

    /**
     * Closes any open share or progress dialog first, so two dialogs are never stacked. The cache
     * path is cacheDir followed by the picture URL's hashCode, and it must match the name the
     * download writes to for the file check to succeed.
     */
    private void showShareDialog(GifInfo info) {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        String gifPath = ApiUrls.cacheDir + info.picUrl.hashCode();
        File file = new File(gifPath);
        if (file.exists()) {
            shareDialog = new ShareDialog(context, info.picUrl, info.webpUrl, info.gifId, com.soltera.pomaquy.util.CommonUtils.getShareEmojiTitle());
            shareDialog.setOwnerActivity(fragment.getActivity());
            shareDialog.show();
        } else {
            // The download reports back to downloadHandler with what 3 or 9 and the GifInfo as
            // msg.obj.
            loadingDialog = com.soltera.pomaquy.util.CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_down));
            loadingDialog.show();
            com.soltera.pomaquy.util.CommonUtils.downloadGif(info, downloadHandler);
        }
    }

    private boolean isLoggedIn() {
        return MyApplication.getInstance().isLoggedIn();
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_waterfall_layout, null);
        return new GifViewHolder(view);
    }

    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    /**
     * The host must forward its results here so the share dialog can finish; before any share
     * dialog exists, this does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareDialog != null)
            shareDialog.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GifViewHolder) {
            ((GifViewHolder) holder).bindItem(getItem(position), position);
        }
    }

    /**
     * Turns a data index into a child index of the RecyclerView. It adds one for the header, then
     * subtracts the smaller first-visible position of the spans. Example: item 5 with a header
     * gives 6; if the spans start at 4 and 3, child 3 is patched. A row that is off screen is not
     * touched.
     */
    public void refreshRateView(GifInfo info) {
        int idx = getItems().indexOf(info);
        if (hasHeader())
            idx++;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Two entries, one first-visible position per span of a two-column grid.
            int[] loc = new int[2];
            ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(loc);
            int firstVisiblePos = (loc[0] < loc[1] ? loc[0] : loc[1]);
            idx -= firstVisiblePos;

            View child = null;
            if (idx != RecyclerView.NO_POSITION && idx < recyclerView.getChildCount()) {
                child = recyclerView.getChildAt(idx);
                if (child != null) {
                    ImageView rateIcon = (ImageView) child.findViewById(R.id.img_rate);
                    TextView rateNum = (TextView) child.findViewById(R.id.tv_rate_count);
                    // The formatted text is also stored on the item, so the next bindItem shows
                    // the same count.
                    info.likeText = com.soltera.pomaquy.util.CommonUtils.formatLikeCount(info.likeCount);
                    rateNum.setText(info.likeText);
                    rateNum.setSelected(info.liked);
                    rateIcon.setImageDrawable(info.liked ? likedIcon : unlikedIcon);
                }
            }
        }
    }

    public boolean isListenerDetached() {
        return listenerDetached;
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder() {
        View view = View.inflate(context, R.layout.head_list_margin_layout, null);
        return new HeaderViewHolder(view);
    }

    /**
     * Casts to the staggered layout's params, so this adapter expects a
     * StaggeredGridLayoutManager. It runs on attach, when the holder's layout params are set.
     */
    protected void setFullSpanIfNeeded(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder || holder instanceof FooterViewHolder) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            p.setFullSpan(true);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        setFullSpanIfNeeded(holder, holder.getLayoutPosition());
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Whenever any holder detaches, all pending progress and failure messages are dropped,
        // whichever item they belong to.
        downloadHandler.removeMessages(3);
        downloadHandler.removeMessages(9);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof GifViewHolder) {
            // Detaching the old controller stops its image work before the view is bound to
            // another item.
            com.facebook.drawee.interfaces.DraweeController controller = ((GifViewHolder) holder).gifImage.getController();
            if (controller != null) {
                controller.onDetach();
            }
        }
    }

    /**
     * Holds one card's views and a drawee hierarchy that is built once and reused on each bind.
     */
    public class GifViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView gifImage;
        public ColorDrawable placeholderColor = new ColorDrawable();
        com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy;
        View contentLayout;
        ImageView shareButton;
        ImageView rateButton;
        TextView rateCountText;
        private View rateLayout;
        CardView cardView;
        boolean needsReattach;
        boolean isPlaying;

        public GifViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.item_card_view);
            gifImage = (SimpleDraweeView) itemView.findViewById(R.id.img_gif);
            contentLayout = itemView.findViewById(R.id.rl_content);

            shareButton = (ImageView) itemView.findViewById(R.id.img_share);
            rateButton = (ImageView) itemView.findViewById(R.id.img_rate);
            rateCountText = (TextView) itemView.findViewById(R.id.tv_rate_count);
            rateLayout = itemView.findViewById(R.id.lin_rate);
            hierarchy = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources()).build();

            // Rounds only the two top corners by painting the window colour over them; the
            // hierarchy uses this only below Lollipop.
            com.facebook.drawee.generic.RoundingParams roundingParams = com.facebook.drawee.generic.RoundingParams.fromCornersRadii(cornerRadius, cornerRadius, 0, 0);
            roundingParams.setOverlayColor(ContextCompat.getColor(context, R.color.color_window));
            roundingParams.setBorderWidth(0.0f);
            roundingParams.setRoundingMethod(com.facebook.drawee.generic.RoundingParams.RoundingMethod.OVERLAY_COLOR);
            roundingParams.setBorder(0, 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hierarchy.setRoundingParams(roundingParams);
            }
            // The share and like icons are drawn with software layers from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                shareButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                rateButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Press animations for the item and the card are loaded only where state-list
            // animators exist, Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.item_animal));
                cardView.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.item_cardview_animal));
            }
        }

        /**
         * Works only when isPlaying, captured at bind time, is true. An existing animatable is
         * restarted; otherwise the animated WebP is requested again with the same size and
         * autoplay rule as bindItem.
         */
        public void resumeAnimation(GifInfo info) {
            // needsReattach is set by releaseController when keepAttached was false. In that case
            // the controller was detached and must be attached again before it plays.
            if (needsReattach) {
                gifImage.getController().onAttach();
            }
            if (isPlaying) {
                Animatable animatable = gifImage.getController().getAnimatable();
                if (null != animatable) {
                    animatable.start();
                } else {
                    boolean autoPlay = true;
                    if (layoutMode == 1 && fragment != null) {
                        autoPlay = !fragment.isPageHidden();
                    }
                    com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(info.animatedWebpUrl))
                            .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(itemWidth, info.itemHeight))
                            .build();
                    AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request).setAutoPlayAnimations(autoPlay).setOldController(gifImage.getController())
                            .build();
                    gifImage.setController(controller);
                }
            }
        }

        /**
         * Re-applies everything for the given item, because holders are recycled across positions.
         */
        public void bindItem(GifInfo info, int position) {
            // The image height comes from the item's itemHeight and is set before loading, so the
            // staggered grid knows the row height.
            gifImage.getLayoutParams().height = info.itemHeight;

            // One ColorDrawable per holder, recoloured with the item's colour, serves as both the
            // placeholder and the failure image.
            placeholderColor.setColor(info.color);

            // A global switch from GifSubjectImpl picks between the animated and the still WebP
            // URL, and resumeAnimation later reads the same flag.
            isPlaying = GifSubjectImpl.getInstance().isPlayGif();

            hierarchy.setFailureImage(placeholderColor);
            hierarchy.setPlaceholderImage(placeholderColor);

            gifImage.setHierarchy(hierarchy);

            shareButton.setImageDrawable(shareIcon);
            rateCountText.setText(info.likeText);
            // The liked look is shown only while a user is logged in.
            rateCountText.setSelected(info.liked && isLoggedIn());
            rateButton.setImageDrawable(info.liked && isLoggedIn() ? likedIcon : unlikedIcon);

            String url = isPlaying ? info.animatedWebpUrl : info.webpUrl;
            Uri uri = Uri.parse(url);

            // This flag stays true except in layout mode 1 while the fragment's page is hidden.
            boolean autoPlay = true;
            if (layoutMode == 1 && fragment != null) {
                autoPlay = !fragment.isPageHidden();
            }
            // The decode is resized to the column width and the item's height. Passing the old
            // controller lets Fresco reuse it rather than start fresh.
            com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(itemWidth, info.itemHeight))
                    .build();
            AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request).setAutoPlayAnimations(autoPlay).setOldController(gifImage.getController())
                    .build();
            gifImage.setController(controller);

            // The tags carry the GifInfo that itemClickListener reads; the card's tag holds the
            // position as a string.
            itemView.setTag(info);
            cardView.setTag(String.valueOf(position));
            itemView.setOnClickListener(itemClickListener);
            rateLayout.setTag(info);
            shareButton.setTag(info);

            rateLayout.setOnClickListener(itemClickListener);
            shareButton.setOnClickListener(itemClickListener);
        }

        /**
         * Always stops a running animation and always strips the controller listener. Only when
         * keepAttached is false is the controller detached and needsReattach set for
         * resumeAnimation.
         */
        public void releaseController(GifInfo info, boolean keepAttached) {
            Animatable animatable = gifImage.getController().getAnimatable();
            if (null != animatable) {
                animatable.stop();
            }
            // With keepAttached, the controller stays attached and only its animation stops.
            if (!keepAttached) {
                gifImage.getController().onDetach();
                needsReattach = true;
            }
            detachControllerListener();
        }

        // On API 24+ the controller listener is removed through reflection on the controller's superclass
        public void detachControllerListener() {
            // Below API 24 this does nothing and listenerDetached keeps its value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                listenerDetached = true;
                com.facebook.drawee.interfaces.DraweeController oldController = gifImage.getController();
                if (oldController != null && oldController instanceof AbstractDraweeController) {
                    // The listener field is read from the superclass of the controller's runtime
                    // class, so it must be declared exactly one level above that class. When the
                    // field holds a listener, that listener is removed through the public
                    // removeControllerListener.
                    com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) oldController;
                    Class<?> clazz = controller.getClass().getSuperclass();
                    try {
                        Field mListenerField = clazz.getDeclaredField("mControllerListener");
                        mListenerField.setAccessible(true);
                        Object mListenerValue = mListenerField.get(oldController);
                        if (mListenerValue != null) {
                            ((AbstractDraweeController) oldController).removeControllerListener((com.facebook.drawee.controller.ControllerListener) mListenerValue);
                        }
                    } catch (NoSuchFieldException e) {
                        // A missing field or any reflection failure is only printed, and the
                        // listener stays in place.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

/*
 * Feeds a staggered-grid RecyclerView with gif cards plus a header that shows one gif's page
 * details, and handles the share and like actions on the cards. When a header holder is built, it
 * hands its share, expand and option views to adapter fields, so setState, showAnimal, hideAnimal,
 * collapseExpand and getOptionView act on the latest header; setState keeps a state pending until
 * such a view exists. Sharing first checks for a local cache file; if the file is absent, it shows
 * a progress dialog and downloads, and messageHandler reopens the share step on completion or
 * retries on failure. Item cards load their image through Fresco, choosing the animated or static
 * URL from the global play setting. Their controllers are detached when a card is recycled or its
 * animation is stopped.
 */
package com.soltera.pomaquy.adapter;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChildTagActivity;
import com.soltera.pomaquy.activitys.DetailActivity;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.member.DrawableCache;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.activity.LoginActivity;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.DiretionImageView;
import com.soltera.pomaquy.view.MyExpandView;
import com.soltera.pomaquy.view.MyOptionViewByDetail;
import com.soltera.pomaquy.view.MyTagView;
import com.soltera.pomaquy.view.ShareView;
import com.soltera.pomaquy.view.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds GifInfo items as cards and builds its header from the current GifPageData; the footer row
 * is switched on in the constructor.
 */
public class GifListAdapter extends BaseListAdapter<GifInfo> {

    private int halfWidth;
    private int spacing;
    private GifPageData pageData;

    /**
     * True while the share view's animated child is shown. showAnimal starts its hide animation
     * only when this is true, and hideAnimal runs only when it is false, so repeated calls do not
     * restart the same animation.
     */
    boolean animalVisible = true;

    private MyExpandView expandView;

    private Drawable shareIcon;

    private MyOptionViewByDetail optionView;

    private ShareView shareView;

    /**
     * Set when setState arrives before any header has supplied shareView; while it stays true,
     * HeaderHolder.bindData applies shareState on each bind.
     */
    boolean pendingState;
    private int shareState;

    private ShareClickListener shareListener;

    private MyOptionViewByDetail.OptionListener optionListener;

    private Drawable rateSelectedIcon;
    private Drawable rateUnselectedIcon;

    private int placeholderColor;

    private Activity activity;
    public GifListAdapter(Context context, RecyclerView recyclerView, Activity activity) {
        super(context, recyclerView);
        this.setFooterEnabled(true);
        this.activity = activity;
        spacing = CommonUtils.dpToPx(this.context, 2);
        // halfWidth is the screen width less 2 dp, halved: on a 1080 px screen at density 3 that
        // is (1080 - 6) / 2 = 537 px.
        halfWidth = this.context.getResources().getDisplayMetrics().widthPixels - CommonUtils.dpToPx(this.context, 2);
        halfWidth /= 2;
        shareIcon = DrawableCache.getInstance(this.context).getDrawable(R.raw.ic_share_24px, Color.parseColor("#858585"));

        // The two thumb icons are the same raw drawable tinted with two colors, marking the liked
        // and not-liked states.
        rateSelectedIcon = DrawableCache.getInstance(this.context)
                .getDrawable(R.raw.ic_thumb_up_18px, ContextCompat.getColor(this.context, R.color.color_rate_select));
        rateUnselectedIcon = DrawableCache.getInstance(this.context)
                .getDrawable(R.raw.ic_thumb_up_18px, ContextCompat.getColor(this.context, R.color.color_rate_unselect));
        placeholderColor = Color.parseColor("#eeeeee");
    }


    /**
     * shareDialog is the most recent share dialog and receives forwarded activity results;
     * downloadDialog is the progress dialog shown while a share download runs.
     */
    private ShareDialog shareDialog;
    private Dialog downloadDialog;

    private void showShareDialog(GifInfo info) {
        // A download that ends after the page was left opens nothing on the finished activity.
        if (activity.isFinishing()) {
            return;
        }
        // Dialogs left from an earlier share are closed before a new one opens.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }

        // The cache file is named by the decimal hashCode of picUrl under ApiUrls.cacheDir, so the
        // same URL always maps to the same file; a hash of -42 gives the name "-42".
        int hash = info.picUrl.hashCode();
        String fileName = hash + "";
        File file = new File(ApiUrls.cacheDir + fileName);
        if (file.exists()) {
            // With the file cached, the dialog opens at once with the pic and webp URLs, the gif
            // id and a share title, and is given the activity as its owner.
            shareDialog = new ShareDialog(context, info.picUrl, info.webpUrl, info.gifId, CommonUtils.getShareEmojiTitle());
            shareDialog.setOwnerActivity(activity);
            shareDialog.show();
        } else {
            // Otherwise a progress dialog shows and the download reports back through
            // messageHandler, whose completion and failure cases call this method again.
            downloadDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_down));
            downloadDialog.show();
            CommonUtils.downloadGif(info, messageHandler);
        }

    }

    /**
     * Created on the thread that constructs the adapter, so download messages are handled on that
     * thread's Looper. msg.what 1 shows msg.obj as a toast when it is non-empty, 3 carries
     * progress and 9 a failure.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    // Progress is integer percent, worked out before the float conversion: 150 of
                    // 300 gives 50 and 299 of 300 gives 99, so the check passes only once
                    // arg1*100/arg2 truncates to exactly 100, as when arg1 equals arg2.
                    float curValue = msg.arg1 * 100 / msg.arg2;
                    if (curValue == 100.0f) {
                        retryCount = 0;
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        // On completion the GifInfo in msg.obj goes back through showShareDialog,
                        // which checks the cache file again and opens the share dialog if the file
                        // exists.
                        GifInfo gifInfo = (GifInfo) msg.obj;
                        if (gifInfo != null) {
                            showShareDialog(gifInfo);
                        }
                    }
                    break;
                case 9:
                    // The counter rises on each failure. Failures 1 and 2 retry the share. The
                    // third failure, or a null info, resets the count and closes the progress
                    // dialog; a completed download resets it too.
                    retryCount++;
                    GifInfo info = (GifInfo) msg.obj;
                    if (info != null && retryCount < 3) {
                        showShareDialog(info);
                    } else {
                        retryCount = 0;
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Counts failure messages since the last reset in messageHandler.
     */
    private int retryCount = 0;

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Each card is inflated from item_waterfall_layout with no parent; GifItemHolder looks up
        // its views once.
        View v = View.inflate(context, R.layout.item_waterfall_layout, null);
        return new GifItemHolder(v);
    }

    public GifPageData getPageData() {
        return pageData;
    }

    /**
     * Applies the state at once and clears pendingState when a header's shareView exists;
     * otherwise it only records the state.
     */
    public void setState(int state) {
        if (shareView != null) {
            shareView.setState(state);
            pendingState = false;
        } else {
            pendingState = true;
        }
        this.shareState = state;
    }

    /**
     * Hands activity results to the most recent share dialog; nothing happens before one has been
     * created.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareDialog != null) {
            shareDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows of another holder type are left unbound.
        if (holder instanceof GifItemHolder) {
            ((GifItemHolder) holder).bind(getItem(position), position);
        }
    }

    public void setPageData(GifPageData pageData) {
        this.pageData = pageData;
    }

    public void setShareListener(ShareClickListener clickListener) {
        this.shareListener = clickListener;
    }

    /**
     * Called from the header's share button only when the share view is in STATE_SHARED.
     */
    public interface ShareClickListener {
        void onShareClick();
    }
    /**
     * One listener serves the card, its share button and its like button. Each view carries its
     * GifInfo as a tag, set in GifItemHolder.bind, and the view id picks the action.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GifInfo info = (GifInfo) v.getTag();
            if (info != null) {
                switch (v.getId()) {
                    case R.id.img_share:
                        GifListAdapter.this.showShareDialog(info);
                        break;
                    case R.id.img_rate:
                        // Liking needs a logged-in user; otherwise the login screen opens and
                        // nothing changes.
                        if (!UserManager.isLoggedIn(context)) {
                            LoginActivity.start(activity);
                            return;
                        }
                        // A like only goes one way here: an already-liked gif is left as is. A new
                        // like updates the model, redraws the visible card and saves the state and
                        // count through CacheDao.
                        if (!info.liked) {
                            info.liked = true;
                            info.likeCount++;
                            updateRateView(info);
                            CacheDao.getInstance(context).saveLikeState(info.gifId, 1, false, info.likeCount);
                        }
                        break;
                    default:
                        if (info != null) {
                            // Any other id, such as the card's own view, opens the detail page for
                            // this gif id.
                            DetailActivity.launch(activity, info.gifId);
                        }
                        break;

                }
            }
        }
    };

    /**
     * Redraws the like icon and count of the card showing info, when that card is a current child,
     * without rebinding it. The card's adapter position is its list index, plus one when there is
     * a header.
     */
    public void updateRateView(GifInfo info) {
        int position = getItems().indexOf(info);
        position = hasHeader() ? 1 + position : position;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstPos = new int[2];
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            staggeredGridLayoutManager.findFirstVisibleItemPositions(firstPos);
            // The child index is the adapter position minus the smaller of the two first visible
            // positions read back: position 7 with first visible [5, 4] gives child 3.
            int visiblePos = Math.min(firstPos[0], firstPos[1]);
            int indexInChild = position - visiblePos;
            // The card is touched only when the index falls inside the current children; otherwise
            // nothing is redrawn.
            if (indexInChild != -1 && indexInChild < recyclerView.getChildCount()) {
                View child = recyclerView.getChildAt(indexInChild);
                if (child != null) {
                    ImageView rate = (ImageView) child.findViewById(R.id.img_rate);
                    TextView rateCount = (TextView) child.findViewById(R.id.tv_rate_count);
                    // likeText is refreshed on the model too, so a later bind of this card shows
                    // the same formatted count.
                    info.likeText = CommonUtils.formatLikeCount(info.likeCount);
                    rateCount.setText(info.likeText);
                    rateCount.setSelected(info.liked);
                    rate.setImageDrawable(info.liked ? rateSelectedIcon : rateUnselectedIcon);
                }

            }

        }

    }

    public void setOptionListener(MyOptionViewByDetail.OptionListener listener) {
        this.optionListener = listener;
    }

    /**
     * Result of the last ViewUtils.clearControllerListener call in stopAnimation, read through
     * isListenerDetached.
     */
    private boolean listenerDetached;
    /**
     * Relies on expandView, which a HeaderHolder sets when built and releaseViews sets to null, so
     * call it only while a header exists.
     */
    public void collapseExpand() {
        expandView.collapse();
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bindData();
        }
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder() {
        // A new header has none of the page's one-time setup yet.
        if (pageData != null) {
            pageData.bound = false;
        }
        View v = View.inflate(context, R.layout.head_detail_layout, null);
        return new HeaderHolder(v);
    }

    /**
     * Holds the detail header. Its constructor publishes shareView, expandView and optionView to
     * the adapter, so adapter methods act on the latest header built.
     */
    public class HeaderHolder extends HeaderViewHolder {

        public ViewGroup contentView;
        public View viewScale;
        public MyTagView tagView;
        private DiretionImageView directionImage;
        private View expandControl;
        public MyExpandView expandView;
        public ShareView shareView;
        private ImageView leftArrow;
        private TextView moreText;
        private View relatedPicLayout;

        public HeaderHolder(View itemView) {
            super(itemView);
            viewScale = itemView.findViewById(R.id.view_scale);
            // The scale view is forced visible; bindData later sets its height from the gif.
            viewScale.setVisibility(View.VISIBLE);
            tagView = (MyTagView) itemView.findViewById(R.id.tag_view);
            tagView.setActivity(activity);
            shareView = (ShareView) itemView.findViewById(R.id.btn_share);
            contentView = (ViewGroup) itemView.findViewById(R.id.rl_content);
            expandView = (MyExpandView) itemView.findViewById(R.id.rl_expand);
            GifListAdapter.this.expandView = expandView;
            optionView = (MyOptionViewByDetail) itemView.findViewById(R.id.lin_option);
            optionView.setActivity(activity);
            directionImage = (DiretionImageView) itemView.findViewById(R.id.img_direction);
            expandControl = itemView.findViewById(R.id.lin_expand_ctrol);

            // Arrow icon edge of 18 dp in px, used for both width and height.
            int size = CommonUtils.dpToPx(context, 18);

            GifListAdapter.this.shareView = shareView;
            leftArrow = (ImageView) itemView.findViewById(R.id.img_direction_left);
            // The content area is pinned to the full screen width.
            contentView.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;

            PictureUtils.showPictureWithStyle(context, leftArrow, R.raw.ic_chevron_right_18px, Color.BLACK,
                    ContextCompat.getColor(context, R.color.colorAccent),
                    size, size);
            moreText = (TextView) itemView.findViewById(R.id.tv_look_more);
            relatedPicLayout = itemView.findViewById(R.id.lin_related_pic);

            expandView.bindToggle(expandControl, directionImage);

        }

        /**
         * Setup guarded by pageData.bound runs once per GifPageData and header holder. The rest runs
         * on every bind.
         */
        public void bindData() {
            if (pageData != null) {
                if (pageData.bound == false) {
                    // The header image height follows the gif's item height.
                    viewScale.getLayoutParams().height = pageData.gif.itemHeight;
                    pageData.bound = true;

                    tagView.setData(pageData.tags);
                    // The listener is registered once but reads pageData when clicked, so it
                    // follows the current page and opens the related list only while
                    // hasMoreRelated is true.
                    relatedPicLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pageData.hasMoreRelated) {
                                ChildTagActivity.launch(context, context.getString(R.string.related_wallpaper), pageData.gifId, true);
                            }
                        }
                    });
                }
                // From here on the steps run on every bind: the option view gets the current gif
                // and the adapter's current optionListener each time.
                optionView.setGifInfo(pageData.gif);
                optionView.setListener(optionListener);
                // Without more related items, the link is disabled and its text and arrow are
                // removed from the layout.
                if (pageData.hasMoreRelated) {
                    moreText.setVisibility(View.VISIBLE);
                    leftArrow.setVisibility(View.VISIBLE);
                    relatedPicLayout.setEnabled(true);
                } else {
                    relatedPicLayout.setEnabled(false);
                    moreText.setVisibility(View.GONE);
                    leftArrow.setVisibility(View.GONE);
                }
                optionView.setFavStatus(pageData.gif.isFav);
                // Details are date, title, size, download count with a unit suffix, and width ×
                // height with a pixel suffix.
                expandView.setDetails(pageData.gif.dateText, pageData.title, pageData.gif.sizeText,
                        pageData.downloadCount + "次",
                        pageData.gif.width + "×" + pageData.gif.height + " 像素");
                // The click is forwarded only when the adapter's shareView, the one from the
                // latest header, is in STATE_SHARED and a listener is set.
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GifListAdapter.this.shareView.getState() == ShareView.STATE_SHARED
                                && GifListAdapter.this.shareListener != null) {
                            shareListener.onShareClick();
                        }
                    }
                });
                // A state set before this header existed is applied here.
                if (pendingState) {
                    shareView.setState(shareState);
                }
            }
        }
    }

    /**
     * Data for the header, set via setPageData. bound records whether the one-time header setup
     * has run and is reset whenever a new header holder is created.
     */
    public static class GifPageData {
        public boolean bound = false;
        public boolean hasMoreRelated;
        public int gifId;
        public int downloadCount;
        public String title;
        public GifInfo gif = new GifInfo();
        public List<TagInfo> tags = new ArrayList<>();
    }

    /**
     * The hide animation of the share view's animated child and its start time, both checked by
     * later showAnimal calls.
     */
    AnimationSet animationSet;
    long animStartTime;
    public void showAnimal() {

        if (shareView != null) {
            View v = shareView.getAnimalView();
            // Shrinks to the centre and fades out over 500 ms; fillAfter keeps the end state.
            if (animalVisible) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                animationSet = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5F,
                        Animation.RELATIVE_TO_SELF, 0.5F);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setDuration(500);
                animationSet.setFillAfter(true);
                scaleAnimation.setFillBefore(false);
                v.startAnimation(animationSet);
                animalVisible = false;

                animStartTime = System.currentTimeMillis();
            } else {
                // On later calls, if the hide animation still counts as running 500 ms or more
                // after it began, alpha is set to 0 directly so the view stays hidden.
                if (animationSet != null) {
                    if (animationSet.hasStarted() && !animationSet.hasEnded()) {
                        if ((System.currentTimeMillis() - animStartTime) >= 500) {
                            if (v.getAlpha() == 1f) {
                                v.setAlpha(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses showAnimal, growing from the centre and fading in over 500 ms, and runs only when
     * the view was hidden.
     */
    public void hideAnimal() {
        if (shareView != null && !animalVisible) {
            View v = shareView.getAnimalView();
            // Undoes the alpha of 0 that showAnimal may have set, so the fade-in can be seen.
            if (v.getAlpha() == 0) {
                v.setAlpha(1);
            }
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            AnimationSet animationSet = new AnimationSet(true);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setDuration(500);
            animationSet.setFillAfter(true);
            scaleAnimation.setFillBefore(false);
            v.startAnimation(animationSet);
            animalVisible = true;
        }
    }

    @Override
    public int getItemCount() {
        // With page data but an empty item list, one row is reported instead of the base count, so
        // the page still has a row to show.
        return items != null && items.isEmpty() && pageData != null ? 1 : super.getItemCount();
    }

    public MyOptionViewByDetail getOptionView() {
        return optionView;
    }

    public boolean isListenerDetached() {
        return listenerDetached;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // With shareView cleared, showAnimal and hideAnimal do nothing, and setState only records
        // the state as pending.
        this.shareView = null;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Header and footer span every column; see setFullSpanIfNeeded.
        setFullSpanIfNeeded(holder, holder.getLayoutPosition());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof GifItemHolder) {
            com.facebook.drawee.interfaces.DraweeController controller = ((GifItemHolder)holder).image.getController();
            if (controller != null) {
                // Tells Fresco's controller that its view is detached; bind sets a new controller
                // when the holder is reused.
                controller.onDetach();
            }
        }
    }

    /**
     * Expects StaggeredGridLayoutManager layout params on header and footer views; other holders
     * keep their default span.
     */
    protected void setFullSpanIfNeeded(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder || holder instanceof FooterViewHolder) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            StaggeredGridLayoutManager.LayoutParams sp = (StaggeredGridLayoutManager.LayoutParams) lp;
            sp.setFullSpan(true);
        }
    }

    /**
     * Closes a share download's progress dialog and drops the header views and page data.
     * shareView is cleared only in onDetachedFromRecyclerView.
     */
    public void releaseViews() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        if (expandView != null) {
            expandView.removeAllViews();
        }
        expandView = null;

        if (optionView != null) {
            optionView.removeAllViews();
            optionView = null;
        }
        // With pageData null, getPageData returns null and bindData skips its work until
        // setPageData is called again.
        pageData = null;
    }

    /**
     * A gif card: bind sets the image request, like state and click tags, while loadGif and
     * stopAnimation resume and pause its animation.
     */
    public class GifItemHolder extends RecyclerView.ViewHolder {
        ImageView shareButton;
        public SimpleDraweeView image;
        CardView cardView;
        /**
         * One placeholder and one Drawee hierarchy per holder, reused and recolored on each bind.
         */
        public ColorDrawable placeholder = new ColorDrawable();
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy;
        /**
         * playGif copies the global play setting at bind time. needsAttach is set when
         * stopAnimation detached the controller, so loadGif attaches it again.
         */
        boolean playGif;
        boolean needsAttach;

        ImageView rateButton;
        TextView rateCount;

        public GifItemHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.img_gif);
            shareButton = (ImageView) itemView.findViewById(R.id.img_share);
            cardView = (CardView) itemView.findViewById(R.id.item_card_view);
            com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());
            hierarchy = builder.build();

            rateCount = (TextView) itemView.findViewById(R.id.tv_rate_count);
            rateButton = (ImageView) itemView.findViewById(R.id.img_rate);

            // Share and like buttons draw in software layers on API 11 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                shareButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                rateButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Press animators on the item and the card are set only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context,
                        R.animator.item_animal));
                cardView.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context,
                        R.animator.item_cardview_animal));
            }
            shareButton.setImageDrawable(shareIcon);
        }

        /**
         * Resumes a card: it reattaches the controller if it was detached, then starts the
         * existing animation or, when there is none, builds a new autoplaying request. While
         * playGif is false, the image is left as is.
         */
        public void loadGif(GifInfo info) {
            if (needsAttach) {
                image.getController().onAttach();
            }
            if (playGif) {
                Animatable animatable = image.getController().getAnimatable();
                if (animatable != null) {
                    animatable.start();
                } else {
                    // This branch runs only when playGif is true, so it always requests animatedWebpUrl.
                    com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(playGif ? info.animatedWebpUrl : info.webpUrl))
                            .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(itemWidth, info.itemHeight)).build();

                    AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(request)
                            .setAutoPlayAnimations(true).setOldController(image.getController()).build();
                    image.setController(controller);
                }
            }
        }

        /**
         * Sizes the image to the item's height and uses the item's color as the placeholder.
         * It loads the gif or the webp according to the global play setting.
         */
        public void bind(GifInfo info, int position) {

            image.getLayoutParams().height = info.itemHeight;
            // The holder's hierarchy is reused, so the new color set here keeps a recycled card
            // from showing the last gif's color while loading.
            placeholder.setColor(info.color);
            hierarchy.setPlaceholderImage(placeholder);
            image.setHierarchy(hierarchy);
            playGif = GifSubjectImpl.getInstance().isPlayGif();



            rateButton.setImageDrawable(info.liked ? rateSelectedIcon : rateUnselectedIcon);
            rateCount.setText(info.likeText);

            // Uses the animated URL when playing and the static webp otherwise, decoded at
            // itemWidth by the gif's item height; setOldController lets Fresco reuse the previous
            // controller where it can.
            com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(playGif ? info.animatedWebpUrl : info.webpUrl))
                    .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(itemWidth, info.itemHeight)).build();

            AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setAutoPlayAnimations(true).setOldController(image.getController()).build();

            image.setController(controller);
            // The same GifInfo is tagged on the card and both buttons, and itemClickListener picks
            // the action by view id.
            itemView.setTag(info);
            itemView.setOnClickListener(itemClickListener);
            rateButton.setTag(info);
            shareButton.setTag(info);
            rateButton.setOnClickListener(itemClickListener);
            shareButton.setOnClickListener(itemClickListener);
        }

        /**
         * Pauses a card's animation. With keepAttached false, it also detaches the controller and
         * sets needsAttach so loadGif attaches it back.
         */
        public void stopAnimation(GifInfo info, boolean keepAttached) {
            Animatable animatable = image.getController().getAnimatable();
            if (animatable != null && animatable.isRunning()) {
                animatable.stop();
            }

            if (!keepAttached) {
                needsAttach = true;
                image.getController().onDetach();
            }
            // listenerDetached takes the result of clearing the controller listener.
            listenerDetached = ViewUtils.clearControllerListener(image);
        }
    }
}

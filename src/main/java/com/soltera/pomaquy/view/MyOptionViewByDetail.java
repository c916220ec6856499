/*
 * Lays out four option cells (favorite, mood edit, rate and save), each 72dp wide, centered in a
 * row, and routes their taps. Favorite, edit and save only call the OptionListener, if one is set.
 * Rate is handled here: it sends a logged-out user to login, and otherwise opens a rating dialog
 * and records the vote on the shared GifInfo and in the cache. setActivity and setGifInfo must be
 * called before rate is tapped. setFavStatus redraws the favorite icon that onFinishInflate looked
 * up.
 */
package com.soltera.pomaquy.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LikeState;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.activity.LoginActivity;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.Dialog.DialogFactory;

/**
 * Row of option icons shown on the detail screen.
 */
public class MyOptionViewByDetail extends ViewGroup {
    /**
     * Cell width in pixels (72dp); onLayout assumes every child has exactly this width.
     */
    private int itemWidth;
    private int normalColor;
    private int selectedColor;
    private int iconSize;
    private OptionListener listener;
    private ImageView favImage;
    private Dialog dialog;
    private Activity activity;
    private GifInfo gifInfo;

    public MyOptionViewByDetail(Context context, AttributeSet attrs) {
        super(context, attrs);

        itemWidth = CommonUtils.dpToPx(context,72);
        iconSize = CommonUtils.dpToPx(context,24);
        normalColor = Color.parseColor("#e9eaed");
        selectedColor = Color.parseColor("#ff4081");
        addItems();
    }

    /**
     * Wraps a 24dp icon centered in a FrameLayout. The FrameLayout carries viewID, which the click
     * listener switches on, so the whole cell is the touch target.
     */
    private View createItem(int iconRes,int viewID){
        FrameLayout item = new FrameLayout(getContext());
        ImageView siv = new ImageView(getContext());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(iconSize,iconSize);
        clp.gravity = Gravity.CENTER;
        item.addView(siv,clp);
        // Only the favorite icon gets its own id, so onFinishInflate can find it and setFavStatus
        // can redraw it.
        if (viewID ==R.id.fav_img){
            siv.setId(R.id.fav_img_chid);
        }
        PictureUtils.showPictureWithStyle(getContext(),siv,iconRes,Color.BLACK,normalColor,iconSize,iconSize);
        item.setId(viewID);
        item.setBackgroundResource(R.drawable.bg_white_item_select);
        item.setOnClickListener(clickListener);
        return  item;
    }

    private void addItems(){
        // Clears first so the row always holds exactly these four cells, in this order.
        removeAllViews();

        LayoutParams lp = new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);

        addView(createItem(R.raw.ic_favorite_outline_24px,R.id.fav_img),lp);
        addView(createItem(R.raw.ic_mood_24px,R.id.edit_img),lp);
        addView(createItem(R.raw.ic_thumbs_up_down_24px,R.id.rate_img),lp);
        addView(createItem(R.raw.ic_save_24px,R.id.sav_img),lp);
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    /**
     * Measure a child view without taking the padding of the parent into account.
     *
     * @param child             the child view to be measured
     * @param parentWidthMeasureSpec  the width measureSpec for this view
     * @param parentHeightMeasureSpec the height measureSpec for this view
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
            int parentHeightMeasureSpec) {
        // Padding is passed as 0, so children are measured against the full spec. With
        // MATCH_PARENT height and an exact parent height, each cell gets that exact height.
        final LayoutParams lp = child.getLayoutParams();
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                0, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                0, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override protected void onFinishInflate(){
        super.onFinishInflate();
        // Finds the icon that the constructor's addItems created. setFavStatus needs this lookup
        // to have run, which happens when the view is inflated from XML.
        favImage = (ImageView) findViewById(R.id.fav_img_chid);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        int totalWidth = itemWidth * getChildCount();
        // Centers the row: a 360dp width with four 72dp cells gives a 36dp left offset. A width
        // below 288dp makes the offset negative, so the outer cells extend past both edges.
        int left = (getWidth() - totalWidth)/2;
        int cPad = CommonUtils.dpToPx(getContext(),8);
        for (int m = 0;m<getChildCount();m++){
            View child = getChildAt(m);
            int ch =  child.getMeasuredHeight();
            // Insets each cell by 8dp at top and bottom, so a 56dp measured height gives a cell
            // spanning 8dp to 48dp.
            ch = ch -(cPad*2);
            child.layout(left, cPad, left+itemWidth, cPad+ch);
            left += itemWidth;
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Takes the spec sizes as they are, whatever the mode, so wrap_content still takes the
        // whole size offered.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.edit_img:
                    if (listener!=null){
                        listener.onEdit();
                    }
                    break;
                case R.id.fav_img:
                    if (listener!=null){
                        listener.onFavorite();
                    }
                    break;
                case R.id.rate_img:
                    // A logged-out user is only sent to login; no dialog opens and nothing is
                    // counted.
                    if (!UserManager.isLoggedIn(getContext())){
                        LoginActivity.start(activity);
                        return;
                    }
                    // Dismisses any rating dialog still showing, so the dialog field only ever
                    // refers to the newest one.
                    if (dialog!=null&& dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // gifInfo must already be set, since its gifId keys the cached like state.
                    LikeState state = CacheDao.getInstance(getContext()).getLikeState(gifInfo.gifId);
                    int likeCount = gifInfo.likeCount;
                    // Shows the larger of the item's count and the cached count: a likeCount of 5
                    // with 7 cached shows 7.
                    if (likeCount < state.likeCount){
                        likeCount = state.likeCount;
                    }
                    int dislikeCount = gifInfo.dislikeCount;
                    // The dislike count is compared against the cached one the same way.
                    if (dislikeCount < state.dislikeCount) {
                        dislikeCount = state.dislikeCount;
                    }
                    dialog = DialogFactory.createRateDialog(getContext(), state.likedFlag, likeCount,dislikeCount,
                            new DialogFactory.OnRateListener() {
                                @Override
                                public void onRate(boolean support) {
                                    // Support raises likeCount, otherwise dislikeCount, and
                                    // refreshes the matching display text.
                                    int count;
                                    if (support) {
                                        // The vote adds to gifInfo's own count, not to the larger
                                        // value shown: with 5 here and 7 cached, a support vote
                                        // gives 6, and 6 is what gets saved.
                                        gifInfo.likeCount++;
                                        gifInfo.likeText = CommonUtils.formatLikeCount(gifInfo.likeCount);
                                        count = gifInfo.likeCount;
                                    } else {
                                        gifInfo.dislikeCount++;
                                        gifInfo.dislikeText = CommonUtils.formatLikeCount(gifInfo.dislikeCount);
                                        count = gifInfo.dislikeCount;
                                    }
                                    // Stores 1 for a support vote and 2 otherwise, along with the
                                    // new count. gifInfo is changed in place, so anything holding
                                    // the same object sees the new count and text.
                                    CacheDao.getInstance(getContext())
                                            .saveLikeState(gifInfo.gifId, support? 1 : 2, false, count);

                                    Toast.makeText(getContext(), R.string.msg_thank_evaluate, Toast.LENGTH_SHORT).show();

                                    if (dialog!=null&& dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                    break;
                case R.id.sav_img:
                    if (listener!=null){
                        listener.onSave();
                    }
                    break;
            }
        }
    };

    /**
     * When collected, shows the filled icon in selectedColor; otherwise shows the outline icon in
     * normalColor.
     */
    public void setFavStatus(boolean collected) {
        PictureUtils.showPictureWithStyle(getContext(), favImage,
                collected? R.raw.ic_favorite_24px : R.raw.ic_favorite_outline_24px, Color.BLACK,
                collected? selectedColor:normalColor,
                iconSize, iconSize);
    }

    public void setGifInfo(GifInfo info) {
        this.gifInfo = info;
    }

    public interface OptionListener{
        void onFavorite();
        void onEdit();
        void onSave();
    }
    public void setListener(OptionListener listener) {
        this.listener = listener;
    }
}

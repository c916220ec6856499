/*
 * Shows the detail page for one GIF: a tall animated header over a still thumbnail, an option row
 * for favourite, save, edit and share, and a two-column list of related GIFs loaded page by page.
 * launch passes the id, onCreate measures the screen, and onPostCreate builds the views and
 * requests the first page. The OkHttp reply is handed to ListLoader, and parseResponse, this
 * class's DataSource parsing step, builds the page data and posts handler messages that resize the
 * header, load both images and start downloading the original file. The main-thread handler is the
 * hub for resizing, download progress, hiding the placeholder and restarting the animation. The
 * downloaded flag, pendingAction and loadingDialog let save and edit wait for that download, while
 * the recycle and GIF observers pause the animation when the page is covered and restore it on
 * resume.
 */
package com.soltera.pomaquy.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.Observers.GifObserver;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleObserver;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.GifListAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.gifcam.CameraActivity;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LayoutConfig;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.swipeback.app.SwipeBackActivity;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.activity.LoginActivity;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.loader.DataSource;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.loader.ListLoader;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.MyOptionViewByDetail;
import com.soltera.pomaquy.view.RoundProgressBar;
import com.soltera.pomaquy.view.ShareView;
import com.soltera.pomaquy.view.ViewUtils;
import com.soltera.pomaquy.view.decoration.ItemSpacingDecoration;
import com.soltera.pomaquy.view.observablescrollview.ObservableRecyclerView;
import com.soltera.pomaquy.view.observablescrollview.ScrollDirection;
import com.soltera.pomaquy.view.observablescrollview.ScrollViewCallbacks;
import com.soltera.pomaquy.view.observablescrollview.helper.ScrollUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends SwipeBackActivity implements DataSource, ScrollViewCallbacks {
    StaggeredGridLayoutManager layoutManager;
    private GifListAdapter adapter;
    private ListLoader pageLoader;
    private ObservableRecyclerView recyclerView;
    /**
     * Set in onDestroy; the handler, loadImage and parseResponse check it so late callbacks do
     * nothing once the views are released.
     */
    public boolean destroyed;
    private Context context;
    private RelativeLayout imageContainer;
    private SimpleDraweeView thumbView;
    private ImageView closeButton, searchButton;
    private ErrorView errorView;
    private int actionBarSize;
    private RoundProgressBar progressBar;
    private RelativeLayout actionBarLayout;
    private SimpleDraweeView gifView;
    private int screenWidth;
    private boolean isApi24Plus;
    /**
     * Set by gifObserver when a play event arrives while paused; onResume then refreshes the items
     * and restarts the header animation.
     */
    protected boolean playPending = false;
    protected boolean recycled = false;
    /**
     * 0 means nothing released, 1 means the animation was stopped and its controller detached, 2
     * means deeper release; set by recycleObserver and reset to 0 at the end of onResume.
     */
    private int recycleState = 0;
    /**
     * Header bottom position, in pixels, at or below which the adapter's animal view is shown;
     * computed in onCreate as 84 dp plus the status bar height.
     */
    private int collapseThreshold;
    /**
     * Height of the header image, views and decode size, in pixels; taken from the detail response
     * and kept between 108 dp and maxGifHeight.
     */
    private int gifHeight;
    private int maxGifHeight;
    private boolean paused = false;
    /**
     * True once the download of the original file reports 100 percent; save and edit only act
     * directly when it is set, otherwise they wait behind the loading dialog.
     */
    private boolean downloaded = false;
    private Dialog loadingDialog;
    /**
     * Set by playRandom so that each later header resize also scrolls the list back to the top.
     */
    private boolean randomMode = false;
    /**
     * Action to replay when the download finishes: 1 is save, 2 is edit, -1 is none; dismissing
     * the loading dialog resets it to -1.
     */
    private int pendingAction = -1;

    /**
     * Applies one height to the animated view, the thumbnail and their container so the three
     * layers stay the same size; runs on the main thread through message 2.
     */
    private void setImageHeight(int newHeight) {
        gifView.getLayoutParams().height = newHeight;
        thumbView.getLayoutParams().height = newHeight;
        imageContainer.getLayoutParams().height = newHeight;

        if (randomMode)
            recyclerView.scrollVerticallyTo(0);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread, so background callbacks post here to touch views. The handler is also passed to the
     * CommonUtils download calls.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // arg1 carries the header height that parseResponse computed.
                    setImageHeight(msg.arg1);
                    break;
                case 1:
                    if (adapter != null) {
                        // Loads the still webp first into thumbView so something shows at once,
                        // then the animated webp into gifView, which covers the thumbnail once its
                        // final image is set.
                        final GifListAdapter.GifPageData pageData = adapter.getPageData();
                        loadImage(pageData.gif.webpUrl, false);
                        loadImage(pageData.gif.animatedWebpUrl, true);

                        //后台下载
                        CommonUtils.downloadFileAsync(pageData.gif.picUrl, handler);
                    }
                    break;

                case 3://下载百分比
                    // arg1 is treated as bytes done and arg2 as total, in integer math: 499 of 500
                    // gives 99, 500 of 500 gives 100, so only a finished download passes.
                    if (msg.arg1 * 100 / msg.arg2 == 100.0F) {//下载完成

                        if (adapter != null && !destroyed)
                            adapter.setState(ShareView.STATE_SHARED);
                        downloaded = true;
                        if (loadingDialog != null && loadingDialog.isShowing()
                                ) {

                            // A local copy is taken because dismiss runs the dialog's listener,
                            // which sets the field back to -1 before the switch below could read
                            // it.
                            int pendingAction = DetailActivity.this.pendingAction;
                            loadingDialog.dismiss();
                            // A dismissed dialog with no action, or a destroyed page, ends here;
                            // otherwise the save or edit that the user asked for while downloading
                            // runs now.
                            if (pendingAction == -1 || destroyed)
                                return;
                            if (pendingAction == 1) {
                                optionListener.onSave();
                            } else if (pendingAction == 2) {
                                optionListener.onEdit();
                            }
                        }
                    }
                    break;
                case 4:
                    // Sent 300 ms after the animated image is set; hides the background and the
                    // still thumbnail and detaches the thumbnail's controller to free it.
                    bgView.setVisibility(View.GONE);
                    thumbView.setVisibility(View.GONE);
                    thumbView.getController().onDetach();
                    break;
                case 5:
                    // Sent from onResume: reattaches the animated controller that recycleObserver
                    // detached and restarts playback, or reloads the animated image if no
                    // animatable is left.
                    if (gifView.getController() != null) {
                        gifView.getController().onAttach();
                        final Animatable animatable = gifView.getController().getAnimatable();
                        if (animatable != null) {
                            animatable.start();
                        }else{
                            Logger.log(getClassName(),"tree 销毁了显示GIF:"+(adapter == null)+" "+(adapter.getPageData() == null));
                            if (adapter != null) {
                                final GifListAdapter.GifPageData pageData = adapter.getPageData();
                                if(pageData!=null)
                                    loadImage(pageData.gif.animatedWebpUrl, true);
                            }
                        }
                    }
                    // onResume sends arg2 -1 when the page was released or the adapter lost its
                    // listener, so the list items are rebuilt as well; the playPending path sends
                    // 0 and skips this.
                    if (msg.arg2 == -1) {
                        pageLoader.refreshAllItems();
                    }
                    break;
                case 6:
                    progressBar.setVisibility(View.GONE);
                    break;
                case 7:
                    ((com.facebook.drawee.generic.GenericDraweeHierarchy) gifView.getController().getHierarchy()).setPlaceholderImage(context.getResources().getDrawable(R.drawable.bg_white));
                    break;
                case 8:
                    // Shows msg.obj as a short toast; a null or empty text is ignored.
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message))
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    // Starts the original-file download again if the page is still alive.
                    if (!destroyed && adapter != null)
                        CommonUtils.downloadFileAsync(adapter.getPageData().gif.picUrl, handler);
                    break;
            }
        }
    };
    /**
     * Header bottom position at which the action bar starts sliding up; actionBarSize, plus the
     * status bar height on KitKat and newer.
     */
    private int toolbarOffset;

    /**
     * Starts the page for one GIF id, read back in onCreate with -1 as the default, and slides the
     * new page in from the right.
     */
    public static void launch(Activity context, int gifId) {
        Intent intent = new Intent();
        intent.putExtra("_id", gifId);
        intent.setClass(context, DetailActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_right_in, 0);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lin_close:
                    finish();
                    break;
                case R.id.lin_search:
                    SearchActivity.start(DetailActivity.this);
                    break;
                case R.id.lin_rand:
                    playRandom();
                    break;
            }
        }
    };
    /**
     * Callbacks from the adapter's option row; save and edit depend on the background download
     * started by message 1.
     */
    MyOptionViewByDetail.OptionListener optionListener = new MyOptionViewByDetail.OptionListener() {
        @Override
        public void onFavorite() {
            // Favouriting needs a logged-in user; otherwise the login page opens and nothing
            // changes.
            if(!UserManager.isLoggedIn(context)){
                LoginActivity.start(DetailActivity.this);
                return;
            }
            final GifInfo gifInfo = adapter.getPageData().gif;
            if (gifInfo != null) {
                // The flag is flipped in memory first; the row and local cache are updated only
                // when the option view exists, while the change is always published to
                // ActivitySubjectImpl so other pages can follow it.
                gifInfo.isFav = !gifInfo.isFav;
                final MyOptionViewByDetail optionView = adapter.getOptionView();
                if (optionView != null) {
                    optionView.setFavStatus(gifInfo.isFav);
                    CacheDao.getInstance(context).saveGif(gifInfo, gifInfo.isFav);
                }
                ActivitySubjectImpl.getInstance().update(ActivitySubjectImpl.TAG_FAV,gifInfo);
            }
        }

        @Override
        public void onEdit() {
            // Edit needs page data, which exists only after the first detail page has been parsed.
            if (adapter == null || adapter.getPageData() == null)
                return;
            final GifInfo gifInfo = adapter.getPageData().gif;
            if (gifInfo != null) {
                // The downloaded file is looked up at the cache directory plus the hash code of
                // its URL.
                String storePath = ApiUrls.cacheDir + gifInfo.picUrl.hashCode();
                if (downloaded) {
                    File file = new File(storePath);
                    if (file.exists()) {
                        CameraActivity.startWithFile(DetailActivity.this, storePath);
                    } else {
                        // Marked downloaded but the file is gone, so the download restarts and the
                        // edit is queued to run when it completes.
                        downloaded = false;
                        CommonUtils.downloadFileAsync(gifInfo.picUrl, handler);
                        showPendingDialog(2);
                    }
                } else {
                    //提示正在下载
                    showPendingDialog(2);
                }
            }
        }

        @Override
        public void onSave() {
            // With the file ready, downloadInBackground is handed the URL and GIF id; otherwise
            // the save is queued behind the loading dialog as action 1.
            if (downloaded) {
                if (adapter == null || adapter.getPageData() == null)
                    return;
                final GifListAdapter.GifPageData pageData = adapter.getPageData();
                if (pageData != null)
                    CommonUtils.downloadInBackground(context, handler, pageData.gif.picUrl, pageData.gifId);
            } else {
                showPendingDialog(1);
            }
        }
    };

    /**
     * Shows the "downloading" dialog and records which action to replay when message 3 reports
     * completion.
     */
    private void showPendingDialog(int action) {
        // The old dialog is dismissed before pendingAction is set, because its dismiss listener
        // resets the field to -1 and would wipe the new value.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        pendingAction = action;
        loadingDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_down));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pendingAction = -1;
            }
        });
        loadingDialog.show();
    }

    /**
     * Tracks whether the header animation was last started or stopped, so setAnimationStopped acts
     * only on a change.
     */
    private boolean animating = true;
    /**
     * Id of the GIF on screen; set from the intent, then replaced by the id in each detail
     * response, so paging and random picks follow the GIF actually shown.
     */
    private int gifId;
    private View bgView;

    /**
     * Does nothing once destroyed. false shows the still image in thumbView. true builds the
     * animated request, resized to screenWidth by gifHeight.
     */
    private void loadImage(String gifUrl, boolean asAnimated) {
        // The `if` without braces wraps the whole if/else below, so neither branch runs after
        // destroy.
        if (!destroyed)
            if (asAnimated) {
                com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder builder = new com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder();
                // Decodes frames no more often than every 10 ms, and the resize option below
                // decodes at screen width by gifHeight instead of full size.
                builder.setMinDecodeIntervalMs(10);
                com.facebook.imagepipeline.common.ImageDecodeOptions decodeOptions = new com.facebook.imagepipeline.common.ImageDecodeOptions(builder);
                com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(gifUrl))
                        .setImageDecodeOptions(decodeOptions)
                        .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(screenWidth, gifHeight))
                        .build();

                // A fresh hierarchy each time: transparent placeholder, white background, center
                // crop and no fade, so the new animation appears over the thumbnail without a
                // cross-fade.
                com.facebook.drawee.generic.GenericDraweeHierarchyBuilder hierarchyBuilder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(getResources());
                com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = hierarchyBuilder.setPlaceholderImage(R.drawable.transparent).setBackground(context.getResources().getDrawable(R.drawable.bg_white))
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).setFadeDuration(0).build();
                gifView.setHierarchy(hierarchy);

                // Passing the old controller lets Fresco reuse it instead of building a new one
                // for the same view.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest).setOldController(gifView
                                .getController())
                        .setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                // Once the animated image is ready the progress ring is hidden and
                                // the still layers are removed 300 ms later through message 4,
                                // leaving time for the first frame to draw.
                                progressBar.setVisibility(View.GONE);

                                handler.sendEmptyMessageDelayed(4, 300);
                                if (animatable != null)
                                    animatable.start();
                            }
                        }).build();

                gifView.setController(controller);
            } else {
                thumbView.setVisibility(View.VISIBLE);
                thumbView.setImageURI(gifUrl);
            }
    }

    /**
     * stopped = true stops the animation and false starts it. The animating flag keeps repeated
     * scroll events from calling stop or start again while the state is unchanged.
     */
    private void setAnimationStopped(boolean stopped) {
        // The controller is read without a null check, so this must only run after loadImage has
        // given gifView a controller.
        if (stopped) {
            if (animating) {
                animating = false;
                Animatable animatable = gifView.getController().getAnimatable();
                if (animatable != null)
                    animatable.stop();
            }
        } else {
            if (!animating) {
                animating = true;
                Animatable animatable = gifView.getController().getAnimatable();
                if (animatable != null)
                    animatable.start();
            }
        }
    }

    /**
     * Must run before initAdapter, which uses these views.
     */
    private void initViews() {
        recyclerView = (ObservableRecyclerView) findViewById(R.id.listview);
        closeButton = (ImageView) findViewById(R.id.img_close);
        searchButton = (ImageView) findViewById(R.id.img_search);
        progressBar = (RoundProgressBar) findViewById(R.id.img_progress);
        gifView = (SimpleDraweeView) findViewById(R.id.img_gif);
        errorView = (ErrorView) findViewById(R.id.error_view);
        imageContainer = (RelativeLayout) findViewById(R.id.rl_img);
        actionBarLayout = (RelativeLayout) findViewById(R.id.rl_actionbar);
        bgView = findViewById(R.id.img_bg);
        thumbView = (SimpleDraweeView) findViewById(R.id.img_thumb);
    }

    private void initAdapter() {
        // Two-column vertical staggered grid for the related GIFs; the adapter's header holds the
        // option row for the main GIF.
        layoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        adapter = new GifListAdapter(context, recyclerView, this);
        adapter.setOptionListener(optionListener);
        adapter.setHeaderEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // A view cache of zero means views scrolled off are rebound instead of kept, which keeps
        // fewer decoded images alive.
        recyclerView.setItemViewCacheSize(0);
        ItemSpacingDecoration decoration =
                new ItemSpacingDecoration(CommonUtils.dpToPx(context, 4));
        decoration.setBackgroundColor(ContextCompat.getColor(context, R.color.color_list_bg));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        // ListLoader drives paging and the error view and calls back into this class as its
        // DataSource.
        pageLoader = new ListLoader(this, recyclerView, layoutManager, adapter, errorView);
        pageLoader.setDataSource(this);
        recyclerView.setScrollViewCallbacks(this);
        recyclerView.setHasFixedSize(false);

        // Each top bar icon is drawn at 24 dp with fixed colours.
        int buttonSize = CommonUtils.dpToPx(context, 24);
        PictureUtils.showPictureWithStyle(context, closeButton, R.raw.ic_back_topbar_24px,
                Color.BLACK, Color.WHITE, buttonSize, buttonSize);
        PictureUtils.showPictureWithStyle(context, searchButton, R.raw.ic_search_24px,
                Color.BLACK, Color.WHITE, buttonSize, buttonSize);
        ViewUtils.setActivityIcon(this, R.id.img_rand, R.raw.ic_shuffle_24px,
                Color.WHITE, buttonSize);
        findViewById(R.id.lin_search).setOnClickListener(clickListener);
        findViewById(R.id.lin_close).setOnClickListener(clickListener);
        findViewById(R.id.lin_rand).setOnClickListener(clickListener);

        progressBar.setVisibility(View.GONE);


        bgView.setVisibility(View.GONE);

        // Starts the first request now that the loader exists to receive it.
        reloadFirstPage();

        adapter.setShareListener(new GifListAdapter.ShareClickListener() {
            @Override
            public void onShareClick() {
                // Any open share dialog is closed before a new one is built, so only one exists at
                // a time.
                if (shareDialog != null && shareDialog.isShowing())
                    shareDialog.dismiss();
                GifListAdapter.GifPageData pageData = adapter.getPageData();
                if (pageData != null) {
                    String tagList = "";
                    // Tags become "#name#," pieces and the last comma is dropped: tags cat and fun
                    // give "#cat#,#fun#". Null tags or empty names are skipped.
                    if (pageData.tags != null && !pageData.tags.isEmpty()) {
                        for (TagInfo info : pageData.tags) {
                            if (info == null || TextUtils.isEmpty(info.name))
                                continue;

                            tagList += "#" + info.name + "#,";
                        }
                        // drop the trailing comma
                        if (!tagList.isEmpty())
                            tagList = tagList.substring(0, tagList.length() - 1);
                    }
                    // With no usable tags a fixed default text is shared instead.
                    if(TextUtils.isEmpty(tagList))
                        tagList="分享一个表情";
                    shareDialog = new ShareDialog(context, pageData.gif.picUrl, pageData.gif.webpUrl,pageData.gifId, tagList);
                    shareDialog.setOwnerActivity(DetailActivity.this);
                    shareDialog.show();
                }
            }
        });
    }

    /**
     * The random request uses the current gifId. parseResponse then replaces gifId with the
     * id returned, so the next page and the next random pick follow the new GIF.
     */
    private void playRandom() {
        // The new GIF's file is not downloaded yet, so save and edit must wait again.
        downloaded = false;
        // Puts the error view and the option row into their loading states while the random pick
        // is fetched.
        errorView.setState(5);
        adapter.setState(ShareView.STATE_LOADING);
        String apiUrl = String.format(ApiUrls.RANDOM_URL, gifId);
        requestPage(apiUrl, true);
        // Scrolls the list to the top in both the layout and the observable scroll position, so
        // the header's translation resets too.
        recyclerView.scrollToPosition(0);
        recyclerView.scrollVerticallyTo(0);
        adapter.collapseExpand();

        // Set last so the next header resize from message 2 also scrolls to the top.
        randomMode = true;
    }

    @Override
    public void reloadFirstPage() {
        // Asks for page 1 of the detail for gifId; the first page carries the detail object as
        // well as the first related page.
        String apiUrl = String.format(ApiUrls.DETAIL_URL, gifId, 1);
        requestPage(apiUrl, true);
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Lowest translation the header may reach: the action bar height minus the container
        // height, a negative number.
        int marginSubtracted = actionBarSize - imageContainer.getHeight();
        // The header moves up at half the scroll speed: with a 168 px bar and a 900 px container
        // the floor is -732, scrollY 400 gives -200, and scrollY 2000 gives -1000, limited to
        // -732.
        float transY = CommonUtils.clamp(-scrollY / 2, marginSubtracted, 0.0F);
        ScrollUtils.translateY(imageContainer, transY);

        // Screen position of the header's bottom edge. gifHeight is also the header height set
        // through message 2.
        int realTop = gifHeight - scrollY;
        // Once the header's bottom rises to collapseThreshold the adapter shows its animal view,
        // and hides it when the header comes back down.
        if (realTop <= collapseThreshold) {
            if (adapter != null)
                adapter.showAnimal();
        } else {
            if (adapter != null)
                adapter.hideAnimal();
        }

        // The action bar is pushed up by the amount the header bottom passes toolbarOffset: with
        // offset 231 and realTop 200 it moves up 31 px.
        if (realTop <= toolbarOffset) {
            int changeY = toolbarOffset - realTop;
            ScrollUtils.translateY(actionBarLayout, -changeY);
            // Playback stops only once the header is fully off screen, realTop below zero, and
            // resumes when it comes back.
            setAnimationStopped(realTop < 0);

        } else {
            // The translation is reset only when it is not already zero, to avoid needless layout
            // work on every scroll event.
            if (actionBarLayout.getTranslationY() != 0)
                ScrollUtils.translateY(actionBarLayout, 0);
            setAnimationStopped(realTop < 0);
        }
    }

    @Override
    public void onDownMotionEvent(ScrollDirection scrollDirection) {
    }

    @Override
    public void onData(Object page) {
    }

    /**
     * Sends a GET and hands the result to ListLoader; enqueue runs both callbacks on an OkHttp
     * worker thread, not the main thread.
     */
    public void requestPage(String api, final boolean isFirstPage) {
        Request request = new Request.Builder().url(api).build();
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is passed on as null data so the loader can show its error
                // state.
                pageLoader.handleData(null, isFirstPage, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully into a string before the response is closed.
                String json = response.body().string();
                response.close();
                call.cancel();
                pageLoader.handleResponse(json, isFirstPage, getClassName());
            }
        });
    }

    @Override
    public void parseResponse(String json, boolean isFirstPage, Object extra) {
        // Ignores replies that arrive after destroy or with no body.
        if (destroyed || TextUtils.isEmpty(json))
            return;
        try {
            JSONObject baseObj = new JSONObject(json);
            // A false status is treated like a failure and passed on as null data.
            if (baseObj.getBoolean("status")) {
                JSONObject data = baseObj.getJSONObject("data");
                // Only the first page carries the "detail" object; later pages only add related
                // items.
                if (isFirstPage) {
                    JSONObject gifObject = data.getJSONObject("detail");
                    GifListAdapter.GifPageData pageData = new GifListAdapter.GifPageData();
                    pageData.gif.gifId = gifObject.getInt("id");
                    pageData.gif.picUrl = gifObject.getString("pic");
                    pageData.gif.animatedWebpUrl = gifObject.getString("awebp");
                    pageData.gif.webpUrl = gifObject.getString("webp");
                    pageData.gif.createTime = gifObject.getLong("time");
                    pageData.gif.fileSize = gifObject.getInt("size");
                    pageData.gif.likeCount = gifObject.getInt("like");
                    pageData.gif.dislikeCount = gifObject.getInt("dislike");
                    pageData.gif.likeText = CommonUtils.formatLikeCount(pageData.gif.likeCount);
                    pageData.gif.dislikeText = CommonUtils.formatLikeCount(pageData.gif.dislikeCount);
                    pageData.gif.dateText = CommonUtils.formatDate(pageData.gif.createTime, true);
                    pageData.gif.sizeText = CommonUtils.formatFileSize(pageData.gif.fileSize);
                    pageData.gif.isFav = CacheDao.getInstance(context).isGifFav(pageData.gif.gifId);
                    // Width and height come from the animated file name, parsed by CommonUtils.
                    if (!TextUtils.isEmpty(pageData.gif.animatedWebpUrl)) {
                        int[] size = CommonUtils.parseSizeFromFileName(pageData.gif.animatedWebpUrl);
                        pageData.gif.width = size[0];
                        pageData.gif.height = size[1];
                    }
                    // The returned id replaces gifId, which matters after a random pick.
                    gifId = pageData.gif.gifId;
                    pageData.gifId = gifId;
                    // The viewed-GIF cache makes sure a view is counted only once per id while the
                    // process lives.
                    if (MyApplication.getInstance().getViewedGifCache().get(gifId) == null) {
                        MyApplication.getInstance().cacheIfAbsent(gifId, 1);
                        CacheDao.getInstance(context).incrementViews(gifId);
                    }

                    pageData.title = gifObject.getString("format");
                    pageData.downloadCount = gifObject.getInt("download");
                    if (TextUtils.isEmpty(pageData.title))
                        pageData.title = "Gif";
                    else
                        pageData.title = pageData.title.replace("g", "G");
                    int[] size = CommonUtils.parseSizeFromFileName(pageData.gif.animatedWebpUrl);
                    pageData.gif.itemHeight = CommonUtils.scaledHeight(context, size);
                    // The header size has a floor of 108 dp and a cap of maxGifHeight. With a 324
                    // px floor, a scaled height of 200 becomes 324. With a 1900 px cap, 2500
                    // becomes 1900.
                    int minHeight = CommonUtils.dpToPx(context, 108);
                    pageData.gif.itemHeight = pageData.gif.itemHeight >= minHeight ?
                            pageData.gif.itemHeight : minHeight;
                    gifHeight = pageData.gif.itemHeight;
                    gifHeight = gifHeight > maxGifHeight ? maxGifHeight : gifHeight;
                    // The clamped height is written back so the adapter's header and the header
                    // views use the same value.
                    pageData.gif.itemHeight = gifHeight;

                    JSONArray tagArray = gifObject.getJSONArray("tag");
                    for (int i = 0; i < tagArray.length(); i++) {
                        JSONObject tagObject = tagArray.getJSONObject(i);
                        TagInfo tagInfo = new TagInfo();
                        tagInfo.tagId = tagObject.getInt("id");
                        tagInfo.name = tagObject.getString("name");
                        pageData.tags.add(tagInfo);
                    }
                    // The page data is given to the adapter before any messages are sent, because
                    // the handler reads it from the adapter when message 1 runs.
                    if (adapter != null)
                        adapter.setPageData(pageData);

                    // Message 2 is queued before message 1, so the header is resized before the
                    // images load at that size.
                    handler.sendMessage(handler.obtainMessage(2, pageData.gif.itemHeight, -1));
                    handler.sendMessage(handler.obtainMessage(1, 0, -1, pageData.gif.webpUrl));
                }
                // Every page, first or later, carries a "related" list that fills the grid.
                JSONObject relatedObject = data.getJSONObject("related");
                JSONArray dataArray = relatedObject.getJSONArray("list");
                List<GifInfo> list = new ArrayList<>();
                // index walks the shared colour table and wraps to 0: with three colours, items 0
                // to 4 get colours 0, 1, 2, 0, 1.
                for (int i = 0, index = 0; i < dataArray.length(); i++, index++) {
                    GifInfo info = GifInfo.fromJson(dataArray.getJSONObject(i), false);
                    // cycle through the background colors
                    if (index >= GifInfo.colors.length)
                        index = 0;
                    info.color = Color.parseColor(GifInfo.colors[index]);
                    list.add(info);
                }

                // When the server gives paging data, paging stays on while page is below
                // totalPage: page 2 of 5 allows more, page 5 of 5 does not.
                if (!relatedObject.isNull("currentPage")) {
                    int page = relatedObject.getInt("currentPage");
                    int totalPage = relatedObject.getInt("totalPage");

                    pageLoader.setPage(page);
                    pageLoader.setLoading(false);
                    pageLoader.setScrolling(page < totalPage);

                    // Uses the page data set by an earlier first page, so a later page assumes the
                    // first one was parsed.
                    adapter.getPageData().hasMoreRelated = page < totalPage;
                } else {
                    pageLoader.setLoading(false);

                    adapter.getPageData().hasMoreRelated = false;
                }
                // The related list goes to the loader, which appends it or, for the first page,
                // replaces what is shown.
                pageLoader.handleData(list, isFirstPage, false);

            } else {
                pageLoader.handleData(null, isFirstPage, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pageLoader.handleData(null, isFirstPage, false);
        }
    }

    @Override
    public void loadNextPage() {
        // The next page comes after the loader's current one, so after page 2 it requests page 3
        // for the current gifId.
        int nextPage = pageLoader.getPage() + 1;
        String nextPageApi = String.format(ApiUrls.DETAIL_URL, gifId, nextPage);
        requestPage(nextPageApi, false);
    }

    @Override
    public void onUpMotionEvent(ScrollDirection scrollDirection) {
    }

    @Override
    public void onRetry() {
        // A retry from the error view restarts from page 1.
        reloadFirstPage();
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    public void onEmpty() {
    }

    @Override
    public void finish() {
        super.finish();
        // Mirrors the slide-in from launch by sliding the page out to the right.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to both the share dialog and the adapter, since either may have started the
        // other activity.
        if (shareDialog != null) {
            shareDialog.handleActivityResult(requestCode, resultCode, data);
        }
        if (adapter != null)
            adapter.forwardActivityResult(requestCode, resultCode, data);
    }

    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);
        // gifId and the screen sizes are read here, before onPostCreate builds views and starts
        // the first request.
        context = this;
        gifId = getIntent().getIntExtra("_id", -1);

        actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionBarSize);
        // On KitKat and newer the status bar height is added to the offset, so the action bar
        // slide begins below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            toolbarOffset = CommonUtils.getStatusBarHeight(context) + actionBarSize;
        else
            toolbarOffset = actionBarSize;
        collapseThreshold = CommonUtils.dpToPx(context, 84) + CommonUtils.getStatusBarHeight(context);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Caps the header at screen height minus 96 dp: a 1920 px screen at density 3 gives 1920 -
        // 288 = 1632 px.
        maxGifHeight = metrics.heightPixels - CommonUtils.dpToPx(context, 96);
        screenWidth = metrics.widthPixels;
        // On Android 7.0 and newer onResume waits 50 ms before restarting the animation; older
        // versions send it without delay.
        isApi24Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    protected void onDestroy() {
        // Taken off the activity stack first so recycleObserver's stack lookups no longer include
        // this page.
        ActivityStack.getInstance().remove(this);

        pageLoader.releaseImages();
        pageLoader.destroy();
        super.onDestroy();
        // Set after super.onDestroy; the queued messages are removed next so none can touch the
        // views released below.
        destroyed = true;
        randomMode = false;
        downloaded = false;
        pendingAction = -1;
        handler.removeMessages(2);
        handler.removeMessages(1);
        handler.removeMessages(3);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(9);
        handler.removeMessages(6);
        handler.removeMessages(9);
        handler.removeMessages(9);
        handler.removeMessages(4);

        // Both observers are unregistered here, pairing the registrations in onPostCreate.
        GifSubjectImpl.getInstance().removeObserver(gifObserver);

        // Controllers are detached so Fresco can release the decoded images held by both views.
        if (thumbView.getController() != null) {
            thumbView.getController().onDetach();
        }

        if (gifView.getController() != null) {
            gifView.getController().onDetach();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        MemberRecycleImpl.getInstance().removeObserver(recycleObserver);
        // The cleanup runs inside a try so an exception here is only printed and does not stop
        // destruction; swapping to an empty layout drops the old view tree.
        try {
            if (adapter != null) {
                adapter.clearItems();
                adapter.releaseViews();
            }

            if (recyclerView != null) {
                recyclerView.removeAllViews();
                recyclerView.setAdapter(null);
            }

            if (errorView != null) {
                errorView.removeAllViews();
            }
            setContentView(R.layout.empty_view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees Fresco's in-memory caches; disk caches stay.
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by gifObserver to defer play events until onResume.
        paused = true;
        // Analytics session pause, paired with onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Views and the adapter are built after onCreate has set gifId and the measurements they
        // depend on.
        initViews();
        initAdapter();
        ActivityStack.getInstance().push(this);
        // Both observers are registered here and removed in onDestroy.
        MemberRecycleImpl.getInstance().registerObserver(recycleObserver);
        GifSubjectImpl.getInstance().registerObserver(gifObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A deferred play event is replayed first; otherwise, if the page was released or the
        // adapter lost its listener, message 5 reattaches the animation and, with arg2 -1,
        // rebuilds the list items.
        recycled = false;
        if (playPending) {
            pageLoader.refreshItemsOrNotify();
            handler.sendMessageDelayed(Message.obtain(handler, 5, recycleState, 0), isApi24Plus ? 50 : 0);
        } else if (recycleState != 0 || (adapter != null && adapter.isListenerDetached())) {
            if (recycleState == 1) {
                handler.sendMessageDelayed(Message.obtain(handler, 5, recycleState, -1), isApi24Plus ? 50 : 0);
            } else {
                handler.sendMessageDelayed(Message.obtain(handler, 5, recycleState, -1), isApi24Plus ? 50 : 0);
            }
        }
        // Cleared after the messages are queued; message 5 carries the old state in arg1.
        recycleState = 0;
        paused = false;
        MobclickAgent.onResume(this);
    }

    /**
     * Releases the header animation while other pages cover this one, in two steps by depth on the
     * activity stack.
     */
    MemberRecycleObserver recycleObserver = new MemberRecycleObserver() {
        @Override
        public void recycle() {
            if (!ActivityStack.getInstance().isTop(DetailActivity.this)) {
                int position = ActivityStack.getInstance().getPositionFromTop(DetailActivity.this);
                if (pageLoader == null)
                    return;
                // The first step needs recycleState 0, so a page at position 1 or deeper becomes
                // state 1 on one call and can reach state 2 only on a later call. With spanCount 2
                // and position 3, calls go 0, then 1, then 2, then stay.
                if (position >= 1 && recycleState == 0) {
                    recycleState = 1;
                    if (gifView.getController() != null) {
                        Animatable animatable = gifView.getController().getAnimatable();
                        if (animatable != null)
                            animatable.stop();
                    }
                    // The controller listener is cleared before detaching, so no late callback
                    // restarts playback or posts message 4 while this page is hidden.
                    ViewUtils.clearControllerListener(gifView);
                    if (gifView.getController() != null) {
                        gifView.getController().onDetach();
                    }
                    pageLoader.setScrolling(true);
                } else if (position >= LayoutConfig.spanCount && recycleState != 2) {
                    // State 2 also sets recycled and turns off paging for the list.
                    recycleState = 2;
                    recycled = true;
                    pageLoader.setScrolling(false);
                    if (gifView.getController() != null) {
                        gifView.getController().onDetach();
                    }

                    ViewUtils.clearControllerListener(gifView);

                }
            }
        }
    };
    GifObserver gifObserver = new GifObserver() {
        @Override
        public void play(boolean running) {
            // Play events while paused only set the pending flag, which onResume handles;
            // otherwise the list items are refreshed at once.
            if (paused)
                playPending = true;
            else
                pageLoader.refreshItemsOrNotify();
        }
    };

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clears Fresco's memory caches at every trim level, not only the severe ones.
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
    }
}

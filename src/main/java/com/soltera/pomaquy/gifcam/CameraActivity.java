/*
 * Runs a screen that either records frames from the camera or opens an existing image or GIF
 * passed as intent data, lets the user place text and GIF stickers over it, and then previews,
 * saves and shares the result through GifRecorder. A null inputUri means camera mode and a
 * non-null one means edit mode; most visibility switches branch on it. The inner CameraHolder owns
 * the Camera: onResume or the permission callback opens it, and onPause releases it. GifRecorder
 * reports back through the overridden listener and callback methods, and each of them swaps which
 * controls are shown. Text sticker edits queue applyStickText runnables in pendingActions, and
 * these run on the next global layout of stickEditText.
 */
package com.soltera.pomaquy.gifcam;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.gifcam.adapter.HorizontalSpacingDecoration;
import com.soltera.pomaquy.gifcam.adapter.WeightTabAdapter;
import com.soltera.pomaquy.gifcam.camera.CameraHelper;
import com.soltera.pomaquy.gifcam.camera.CameraSettings;
import com.soltera.pomaquy.gifcam.model.AnimatedOverlayItem;
import com.soltera.pomaquy.gifcam.model.OverlayItem;
import com.soltera.pomaquy.gifcam.model.SineInterpolator;
import com.soltera.pomaquy.gifcam.view.AutoResizeEditText2;
import com.soltera.pomaquy.gifcam.view.CameraView;
import com.soltera.pomaquy.gifcam.view.CaptureButtonView;
import com.soltera.pomaquy.gifcam.view.CircleProgressView;
import com.soltera.pomaquy.gifcam.view.FlickerView;
import com.soltera.pomaquy.gifcam.view.PlayerPreview;
import com.soltera.pomaquy.gifcam.view.StickerView;
import com.soltera.pomaquy.gifcam.view.ToastTextView;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.user.activity.MultiImageSelectorActivity;
import com.soltera.pomaquy.user.activity.MultiImageSelectorFragment;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.view.SvgIconImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The GifRecorder created in onCreate gets this activity as both its listener and its record
 * callback, so the overridden methods here are entered from recorder events.
 */
public class CameraActivity extends AppCompatActivity implements GifEncodeListener, RecordCallback{

    /**
     * Set only by MediaScanReceiver when an image is picked in the selector, and cleared by
     * resetToCapture. When it is non-null, modify_complete encodes this path instead of
     * inputUri's, and the cancel button and back key return to capture instead of finishing.
     */
    private String selectedPath;


    /**
     * Of these names, only the first is read in this class, as the initial value of currentFilter.
     */
    public static final String[] FILTER_NAMES = {
            "none", "mono", "negative", "aqua", "blackboard", "posterize", "sepia", "solarize", "whiteboard"
    };

    private View saveGifView;
    private View shareGifView;
    private TextView captureTipView;
    private View cancelModifyView;
    private View modifyCompleteView;


    private SvgIconImageView closeButton;
    private SvgIconImageView lightButton;
    private ImageView turnCameraButton;
    private ImageView saveStickTextButton;
    private ImageView setLoopButton;
    private SvgIconImageView resetButton;
    private ToastTextView toastView;

    private CircleProgressView circleProgress;

    private PlayerPreview playerPreview;
    private StickerView stickerView;
    private CameraView cameraView;
    private SimpleDraweeView gifView;
    private RecyclerView decorateGifsList;
    private RecyclerView decorateTextsList;


    private EditText stickEditText;
    private AutoResizeEditText2 stickTextEditor;

    private CaptureButtonView captureButton;
    private ProgressBar progressBar;

    private CheckBox italicCheckBox;
    private CheckBox strokeCheckBox;
    private CheckBox shakeCheckBox;

    /**
     * Created anew by FileUris.createFile(1) on each save or share. A share after a completed save
     * reuses the path of the last saved file.
     */
    private File gifFile;

    private SimpleDraweeView storageImage;
    private CameraHolder cameraHolder;

    private FrameLayout previewLayout;

    private GifRecorder gifRecorder;
    private CameraHelper cameraManager;
    /**
     * FIFO of sticker updates, drained by PendingActionsLayoutListener on the next global layout
     * of stickEditText.
     */
    private Queue<Runnable> pendingActions;
    /**
     * True when camera id 1 is selected. It hides the flash button and makes updateFlashIcon
     * return early.
     */
    private boolean useFrontCamera;
    private ShareDialog shareDialog;
    private MediaScanReceiver mediaReceiver;
    /**
     * Built in onCreate. A long press starts it and releasing the capture button cancels it, so
     * its duration bounds a long-press recording.
     */
    CountDownTimer countDownTimer;
    private Context context;
    private View saveLayout;
    private final String TAG = "CameraActivity";
    /**
     * Request codes matched in onActivityResult. The permission request also uses the value 1, but
     * its answer arrives in onRequestPermissionsResult, so the two never mix.
     */
    private final int REQUEST_SELECT_IMAGES = 1;
    private final int REQUEST_PICK_IMAGE = 2;
    private final int REQUEST_EDIT_TEXT = 3;
    private String currentFilter = FILTER_NAMES[0];
    private Uri inputUri;
    /**
     * Set by uiHandler once save progress reaches its maximum, and cleared by resetToCapture.
     * While it is true, save only toasts and share opens a dialog for the existing gifFile.
     */
    private boolean saved = false;
    /**
     * True from showGif until ImageLoadListener reports a final image or a failure.
     * modify_complete ignores taps while it is set.
     */
    private boolean loadingGif = false;

    private FlickerView flickerView;

    /**
     * The path goes in both as an extra and as the intent data. onCreate reads only the data, and
     * any non-null path puts the activity into edit mode. getEncodedPath turns the parsed Uri back
     * into the path.
     */
    public static void startWithFile(Activity mContext, String path) {
        Intent intent = new Intent(mContext, CameraActivity.class);
        intent.putExtra("path", path);
        intent.setData(Uri.parse(path));
        mContext.startActivity(intent);
        mContext.overridePendingTransition(R.anim.bottom_to_top, 0);
    }

    /**
     * Below API 23 this always returns true. Otherwise it returns false while the permission is
     * missing, and with prompt it requests it with code 1, which onRequestPermissionsResult
     * answers.
     */
    private boolean checkCameraPermission(boolean prompt) {
        boolean success = true;
        // Still need to check permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if(prompt)
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
            success = false;
        }
        return success;
    }

    /**
     * Switches to the result layout: it hides the edit and decoration controls, shows reset, loop
     * and the save bar, then showPreview starts playing the recorded frames into playerPreview.
     */
    private void showRecordingLayout(boolean done) {
        findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#323a6b"));
        cancelModifyView.setVisibility(View.GONE);
        modifyCompleteView.setVisibility(View.GONE);
        findViewById(R.id.horizontal_1).setVisibility(View.INVISIBLE);
        findViewById(R.id.shadow_view).setVisibility(View.INVISIBLE);

        resetButton.setVisibility(View.VISIBLE);
        setLoopButton.setVisibility(View.VISIBLE);

        saveLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.decorate_container).setVisibility(View.GONE);

        showPreview();
    }



    /** 恢复到拍摄界面的状态 */
    private void resetToCapture() {
        // The recorder's output path is cleared before reset. In edit mode, showGif below sets it
        // again to the input file.
        selectedPath= null;
        saved = false;
        gifRecorder.setOutputPath(null);
        gifRecorder.reset();
        findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#191d35"));
        setLoopButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        captureTipView.setVisibility(View.GONE);

        saveLayout.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        previewLayout.setVisibility(View.INVISIBLE);
        storageImage.setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_1).setVisibility(View.VISIBLE);
        findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
        findViewById(R.id.decorate_container).setVisibility(View.VISIBLE);

        stickerView.release();
        stickerView.setHidden(false);
        stickerView.setEnabled(true);
        enableLongClick();
        resetCheckBoxes();


        // The camera surface is only brought back in camera mode. In edit mode the GIF layer stays
        // in its place.
        if (cameraView.getVisibility() != View.VISIBLE && inputUri == null) {
            cameraView.setVisibility(View.VISIBLE);
        }
        if (inputUri == null) {

            updateFlashIcon();
            updateTurnCameraVisibility();
            closeButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.VISIBLE);
            cancelModifyView.setVisibility(View.GONE);

            modifyCompleteView.setVisibility(View.GONE);
            findViewById(R.id.gif_layer).setVisibility(View.GONE);

            // Restarts the preview that onGifSaved stopped. CameraHolder does nothing when no
            // camera is held.
            cameraHolder.startPreview();
        } else {
            // Reloads the input GIF. Its load listener calls onGifSaved, which re-enables stickers
            // and the check boxes.
            showGif(inputUri.getEncodedPath());
            closeButton.setVisibility(View.GONE);

            captureButton.setVisibility(View.GONE);
            cancelModifyView.setVisibility(View.VISIBLE);
            modifyCompleteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 从一个view中截取图片
     * @param view 需要截取的View
     * @return 截取到的图片
     */
    Bitmap captureView(View view,int width,int height){
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // The cache is copied into a new ARGB_8888 bitmap because destroyDrawingCache on the next
        // line discards the cache bitmap, and the caller keeps the copy.
        Bitmap bitmap = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        view.destroyDrawingCache();
        return bitmap;
    }

    @Override
    public void updateProgress(final int maxprogress, final int current) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setMax(maxprogress);
        progressBar.setProgress(current);
        if (maxprogress > 0 && maxprogress == current) {
            //延时隐藏进度条
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            },10);
        }
    }

    @Override
    public void onProgress(int maxprogress, int current, boolean recording) {
        if (!recording) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setMax(maxprogress);
            progressBar.setProgress(current);

            // This hides the bar on any max == current, including 0 == 0. Progress with recording
            // set to true is ignored.
            if (maxprogress == current) {

                progressBar.setVisibility(View.GONE);
            }
        }

    }

    /** 回调， 录制完成结果 */
    @Override
    public void onGifSaved(int width, int height, boolean success, String message) {
        // On success the screen switches to sticker editing over the loaded GIF: the camera
        // preview stops, the capture controls hide, cancel and complete appear, and the stickers
        // and check boxes are reset. On failure it falls back to capture mode.
        if(success) {

            // onCreate paints this box black for edit mode. Once a GIF is showing it becomes
            // transparent.
            findViewById(R.id.transparency_box).setBackgroundColor(Color.TRANSPARENT);
            cameraHolder.stopPreview();
            captureTipView.setVisibility(View.GONE);
            lightButton.setVisibility(View.GONE);
            turnCameraButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            cancelModifyView.setVisibility(View.VISIBLE);
            modifyCompleteView.setVisibility(View.VISIBLE);

            stickerView.release();
            stickerView.setHidden(false);
            stickerView.setEnabled(true);

            resetCheckBoxes();

        }else {
            resetToCapture();
        }

    }


    /**
     *   开始编辑贴纸 弹出输入框
     */
    void startEdit(AnimatedOverlayItem overlayItem, boolean startActivity) {

        if(null == overlayItem) {
            throw new IllegalArgumentException("startEdit(FloatText): floatText不能为空");
        }

        // The listeners are detached while the boxes are set below, so reflecting the item's state
        // queues no applyStickText.
        setEditControlsEnabled(true);

        strokeCheckBox.setOnCheckedChangeListener(null);
        italicCheckBox.setOnCheckedChangeListener(null);
        shakeCheckBox.setOnCheckedChangeListener(null);

        // The stroke box mirrors isStroke, the italic box isItalic and the shake box isAnimated.
        // applyStickText reads the item with the same mapping, so both places must change
        // together.
        strokeCheckBox.setChecked(overlayItem.isStroke());
        italicCheckBox.setChecked(overlayItem.isItalic());
        shakeCheckBox.setChecked(overlayItem.isAnimated());

        italicCheckBox.setOnCheckedChangeListener(checkListener);
        strokeCheckBox.setOnCheckedChangeListener(checkListener);
        shakeCheckBox.setOnCheckedChangeListener(checkListener);


        /*-----------------------------------拍摄页面---------------------------------*/

        stickTextEditor.setEnabled(true);
        // The editor stays invisible. It only holds the text, colour, style and edit id that
        // applyStickText later reads.
        stickTextEditor.setVisibility(View.INVISIBLE);
        stickTextEditor.setFloatText(overlayItem);


        //面板新建贴字
        if(TextUtils.isEmpty(overlayItem.getName())) {
            stickTextEditor.setEditId("");
            stickTextEditor.setText("");
            stickTextEditor.setTextColor(Color.WHITE);
            if(null != overlayItem) {
                stickTextEditor.setTypeface(overlayItem.createTypeface(context));
                // stickEditText is the view that captureView turns into the sticker bitmap, so it
                // must use the same typeface as the editor.
                stickEditText.setTypeface(stickTextEditor.getTypeface());
            }

        } else {
            // 点击贴纸编辑或者删除
            stickTextEditor.setTypeface(overlayItem.createTypeface(context));
            stickEditText.setTypeface(stickTextEditor.getTypeface());
            stickTextEditor.setTextColor(overlayItem.getTextColor());
            stickTextEditor.setEditId(overlayItem.getName());
            stickTextEditor.setText(overlayItem.getText());
            stickTextEditor.setStroke(overlayItem.isStroke());
            stickTextEditor.setItalic(overlayItem.isItalic());

            // Puts the cursor after the existing text.
            stickTextEditor.setSelection(stickTextEditor.getText().length());

        }
        /*------------------------跳转文本编辑页面---------------------------------*/

        if (startActivity){
            // Set before launching, so taps on the text panel are ignored until onResume clears
            // the flag.
            editing=true;
            EditTextActivity.start(this,overlayItem.getText(),
                    overlayItem.getTextColor(),overlayItem.getFontType(),REQUEST_EDIT_TEXT);

        }

    }

    /**
     * Sets the file as the recorder's output path, marks loading, shows the GIF layer and drops
     * the old image. It then sizes gifView to fit a square box of screen-width sides and asks
     * Fresco to decode and autoplay at that size. ImageLoadListener ends the load through
     * onGifSaved. Example: a 480x240 GIF on a 1080-pixel-wide screen gives ratios 2.25 and 4.5, so
     * the view becomes 1080x540.
     */
    void showGif(String path) {
        gifRecorder.setOutputPath(path);
        loadingGif = true;
        findViewById(R.id.gif_layer).setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.INVISIBLE);

        //清除原来的图像
        DraweeController controller = gifView.getController();
        if (null != controller) {
            controller.onDetach();
        }

        // The returned array is used as width at index 0 and height at index 1.
        int[] originSize = CommonUtils.getImageSize(path);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        // Both targets are the screen width, so the GIF fits into a square as wide as the screen.
        int[] sizes = fitSize(originSize[0], originSize[1], dm.widthPixels, dm.widthPixels);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
        params.width = sizes[0];
        params.height = sizes[1];
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifView.requestLayout();
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + path))
                .setResizeOptions(new ResizeOptions(sizes[0], sizes[1]))
                .build();

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setImageRequest(request);
        builder.setControllerListener(new ImageLoadListener());
        builder.setAutoPlayAnimations(true);
        // Passing the current controller lets Fresco reuse it instead of building another.
        builder.setOldController(gifView.getController());

        gifView.setController(builder.build());
    }


    //设置贴字样式选项是否可用
    void setEditControlsEnabled(boolean enabled) {
        strokeCheckBox.setEnabled(enabled);
        italicCheckBox.setEnabled(enabled);
        shakeCheckBox.setEnabled(enabled);
    }

    /** 录制结果回调接口 */
    @Override
    public void onResult(boolean captured, boolean result, String message) {

        // The GIF layer is only hidden for a successful result that the camera did not capture
        // and a non-empty message.
        if (!captured && result && !TextUtils.isEmpty(message)) {
            findViewById(R.id.gif_layer).setVisibility(View.GONE);

        }
        captureTipView.setVisibility(View.GONE);
        this.flickerView.hide();

        stickerView.setHidden(true);
        showRecordingLayout(captured);
    }




    @Override
    public void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }


    /**
     * Both outcomes clear loadingGif and forward to onGifSaved with gifView's current size. A
     * failed load therefore leads back to capture mode through resetToCapture.
     */
    class ImageLoadListener extends BaseControllerListener<ImageInfo> {

        @Override
        public void onFinalImageSet(
                String id,
                ImageInfo imageInfo,
                Animatable animatable) {

            super.onFinalImageSet(id, imageInfo, animatable);
            loadingGif = false;
            onGifSaved(gifView.getWidth(),gifView.getHeight(), true, "");
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            loadingGif = false;
            onGifSaved(gifView.getWidth(),gifView.getHeight(), false, "");
        }
    }

    /**
     * Checks every camera id and stops at the first front-facing one. It returns false when the
     * device reports no cameras.
     */
    boolean hasFrontCamera() {
        boolean hasFront = false;
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFront = true;
                break;
            }
        }
        return hasFront;
    }

    /**
     * Scales both sides by the smaller of the two ratios, so the result keeps the aspect ratio and
     * fits inside the target, with one side equal to the target apart from truncation. Example:
     * 200x400 into 1080x1080 gives ratios 5.4 and 2.7, so the result is 540x1080. A zero width or
     * height gives an infinite ratio for that side, so the other side decides.
     */
    int[] fitSize(int width, int height, int targetWidth, int targetHeight) {
        float ratioWidth = targetWidth * 1.0f / width;
        float ratioHeight = targetHeight * 1.0f / height;
        float ratio = Math.min(ratioWidth, ratioHeight);
        return new int[] { (int) (width * ratio), (int) (height * ratio) };
    }

    /**
     * Must run after setContentView and before onCreate wires listeners and the recorder, because
     * those read the fields assigned here. It also sets up both horizontal sticker lists and the
     * capture button gestures.
     */
    void bindViews() {
        previewLayout = (FrameLayout) findViewById(R.id.play_preview_layout);
        cameraView = (CameraView) findViewById(R.id.camera_surface);

        playerPreview = (PlayerPreview) findViewById(R.id.preview_surface);
        gifView  = (SimpleDraweeView) findViewById(R.id.gif_view);
        stickerView = (StickerView) findViewById(R.id.stickerview);
        progressBar = (ProgressBar) findViewById(R.id.horizontal_progressbar);
        circleProgress = (CircleProgressView) findViewById(R.id.circle_progress);
        captureButton = (CaptureButtonView) findViewById(R.id.record_button);
        saveGifView = findViewById(R.id.save_gif);
        shareGifView = findViewById(R.id.share_gif);
        captureTipView = (TextView) findViewById(R.id.capture_tip);
        cancelModifyView = findViewById(R.id.cancel_modify);
        modifyCompleteView = findViewById(R.id.modify_complete);
        closeButton = (SvgIconImageView) findViewById(R.id.close);
        lightButton = (SvgIconImageView) findViewById(R.id.light);
        turnCameraButton = (ImageView) findViewById(R.id.turn_camera);
        saveStickTextButton = (ImageView) findViewById(R.id.save_sticktext);
        setLoopButton = (ImageView) findViewById(R.id.set_loop);
        resetButton = (SvgIconImageView) findViewById(R.id.reset);
        toastView = (ToastTextView) findViewById(R.id.toast_textview);
        flickerView = (FlickerView) findViewById(R.id.flicker_view);
        storageImage = (SimpleDraweeView) findViewById(R.id.iv_storage);
        stickTextEditor = (AutoResizeEditText2) findViewById(R.id.stick_text);
        stickEditText = (EditText) findViewById(R.id.stick_edit_content);
        decorateTextsList = (RecyclerView) findViewById(R.id.decorate_texts);
        // No off-screen item views are cached, so scrolled-away tabs are rebound from the adapter.
        decorateTextsList.setItemViewCacheSize(0);
        decorateTextsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        decorateTextsList.addItemDecoration(new HorizontalSpacingDecoration(this));
        saveLayout = findViewById(R.id.save_layout);
        decorateGifsList = (RecyclerView) findViewById(R.id.decorate_gifs);
        italicCheckBox = (CheckBox) this.findViewById(R.id.chx_italic);
        strokeCheckBox = (CheckBox) this.findViewById(R.id.chx_stroke);
        shakeCheckBox = (CheckBox) this.findViewById(R.id.chx_shake);
        decorateGifsList.setItemViewCacheSize(0);
        decorateGifsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        decorateGifsList.addItemDecoration(new HorizontalSpacingDecoration(this));

        // The tapped position becomes the new sticker's font type.
        WeightTabAdapter adapter = new WeightTabAdapter(this,decorateTextsList,2, new MultiImageSelectorFragment.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (stickerView.isFull()) {
                    return;
                }
                // Guards against a second tap opening another text editor before the first
                // returns. The flag is set here and in startEdit, and cleared in onResume.
                if (editing) {
                    return;
                }
                editing = true;

                AnimatedOverlayItem overlayItem = new AnimatedOverlayItem();
                overlayItem.setTextColor(CameraSettings.getDefaultTextColor(context));
                overlayItem.setFontType(position);
                // Each new text sticker gets its own interpolator instance, which applyStickText
                // later hands to the sticker view.
                overlayItem.setInterpolator(new SineInterpolator(2));
                startEdit(overlayItem, true);
            }
        });
        WeightTabAdapter adapter2 = new WeightTabAdapter(this,decorateGifsList,1, new MultiImageSelectorFragment.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every tap adds the same asset name, whatever position was tapped.
                stickerView.addSticker("a.gif");
            }
        });

        decorateTextsList.setAdapter(adapter);
        decorateGifsList.setAdapter(adapter2);

        int iconSize = CommonUtils.dpToPx(this,24);
        lightButton.setIcon(R.raw.ic_flash_on_24px, iconSize, Color.parseColor("#E6FFFFFF"));
        closeButton.setIcon(R.raw.ic_close_24px, iconSize, Color.parseColor("#E6FFFFFF"));
        resetButton.setIcon(R.raw.ic_back_topbar_24px, iconSize, Color.parseColor("#E6FFFFFF"));
        PictureUtils.showPicture(this, setLoopButton, R.raw.ic_forward_24px, iconSize, iconSize);
        ((SvgIconImageView) this.findViewById(R.id.storage_def_ico)).setIcon(R.raw.ic_photo_library_24px, iconSize, Color.WHITE);

        stickerView.setDoubleClickStickListener(new StickerView.OnDoubleClickStickListener() {
            @Override
            public void onStickerDoubleClick(AnimatedOverlayItem item) {
                startEdit(item, true);
            }
        });

        // A single tap starts a capture with the second flag false and shows the flicker overlay.
        // Long press instead passes true and runs the countdown.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gifRecorder.startCapture(true, false, null, 0, 0);
                flickerView.show();
                captureButton.setVisibility(View.GONE);
                setRecordingMode(true);
            }
        });
        // The long-press recording ends either when the button is released, which cancels the
        // timer, or when countDownTimer finishes. Both ends call finishCapture.
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                captureButton.setRecVideo(true);
                gifRecorder.startCapture(true, true, null, 0, 0);
                countDownTimer.start();
                setRecordingMode(true);
                return true;
            }
        });

        captureButton.setCancelTouchListener(new CaptureButtonView.CancelTouchListener() {
            @Override
            public void onRelease(View view) {
                countDownTimer.cancel();
                captureButton.setRecVideo(false);
                gifRecorder.finishCapture();
            }
        });


    }

    /**
     * Hides the camera-mode chrome, the sticker panels and the gallery thumbnail in both cases.
     * With recording true it also makes sure the camera surface is visible and shows a tip whose
     * text depends on gifRecorder.stickerMode. modify_complete passes false, which hides the tip.
     */
    void setRecordingMode(boolean recording) {
        if(recording) {
            if (cameraView.getVisibility() != View.VISIBLE) {
                cameraView.setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.horizontal_1).setVisibility(View.INVISIBLE);
        findViewById(R.id.shadow_view).setVisibility(View.INVISIBLE);
        findViewById(R.id.scrollview).setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.GONE);
        lightButton.setVisibility(View.GONE);
        turnCameraButton.setVisibility(View.GONE);
        stickerView.setEnabled(false);
        findViewById(R.id.decorate_container).setVisibility(View.GONE);
        storageImage.setVisibility(View.INVISIBLE);

        if(recording) {

            stickerView.setEnabled(false);
            captureTipView.setVisibility(View.VISIBLE);
            if (gifRecorder.stickerMode) {
                captureTipView.setText(R.string.record_video);
                captureTipView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.draw_video_tip, 0);
            } else {
                captureTipView.setText(R.string.continous_shooting);
                captureTipView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            captureTipView.setVisibility(View.GONE);
        }

    }

    /**
     * This only ever shows the button. onStart hides it when no front camera exists.
     */
    void updateTurnCameraVisibility() {
        if(hasFrontCamera()) {
            turnCameraButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onLoadingChanged(boolean loading) {
        if(!loading) {
            cancelModifyView.setVisibility(View.GONE);
            modifyCompleteView.setVisibility(View.GONE);
        }
    }


    /** 修改闪点图标
     *  OFF 打开闪光灯
     *  On 关闭闪光灯
     */
    void updateFlashIcon() {
        // The front camera and edit mode have no flash control, so the method stops here.
        if(useFrontCamera || inputUri != null) {
            return;
        }
        lightButton.setVisibility(View.VISIBLE);
        // Reads the open camera's parameters, so it expects cameraHolder to hold a camera when it
        // gets this far. The icon shows the action a tap will take: flash-on while the flash is
        // off.
        if (Camera.Parameters.FLASH_MODE_OFF.equals(cameraHolder.getCamera().getParameters().getFlashMode())) {
            int iconSize = CommonUtils.dpToPx(context,24);
            lightButton.setIcon(R.raw.ic_flash_on_24px, iconSize, Color.parseColor("#E6FFFFFF"));
        }else {
            int iconSize = CommonUtils.dpToPx(context,24);
            lightButton.setIcon(R.raw.ic_flash_off_24px, iconSize, Color.parseColor("#E6FFFFFF"));
        }

    }

    //恢复长按录制
    void enableLongClick() {
        captureButton.setLongClickable(true);
    }

    void resetCheckBoxes() {
        // Same detach, set, reattach order as in startEdit, so that clearing the boxes queues no
        // sticker update.
        strokeCheckBox.setOnCheckedChangeListener(null);
        // The boxes are also disabled, so no style can be changed until startEdit enables them for
        // a selected text sticker.
        italicCheckBox.setOnCheckedChangeListener(null);
        shakeCheckBox.setOnCheckedChangeListener(null);

        strokeCheckBox.setEnabled(false);
        italicCheckBox.setEnabled(false);
        shakeCheckBox.setEnabled(false);


        strokeCheckBox.setChecked(false);
        italicCheckBox.setChecked(false);
        shakeCheckBox.setChecked(false);

        strokeCheckBox.setOnCheckedChangeListener(checkListener);
        italicCheckBox.setOnCheckedChangeListener(checkListener);
        shakeCheckBox.setOnCheckedChangeListener(checkListener);

    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish so it replaces the default close
        // transition.
        super.finish();
        //关闭窗体动画显示
        this.overridePendingTransition(0, R.anim.top_to_bottom);
    }



    /**
     * playerPreview is the frame sink set in onCreate, so gifRecorder.startPreview plays the
     * recorded frames into the now visible preview layout.
     */
    void showPreview() {
        if (previewLayout.getVisibility() != View.VISIBLE) {
            previewLayout.setVisibility(View.VISIBLE);
        }
        cameraView.setVisibility(View.INVISIBLE);
        captureButton.setVisibility(View.GONE);

        gifRecorder.startPreview();
    }



    /**
     * 将编辑框中的文字生成贴纸，文字为空时删除正在编辑的贴纸
     */
    void applyStickText() {

        // The editor is disabled on every path, including the empty-text return.
        stickTextEditor.setEnabled(false);
        if(TextUtils.isEmpty(stickTextEditor.getText())) {
            // An empty edit id means a new sticker that was never added, so empty text on it needs
            // no updateSticker call.
            if(!TextUtils.isEmpty(stickTextEditor.getEditId())) {
                stickerView.updateSticker(null, null, 0, 0, false, false, false, null, null);
            }
            stickTextEditor.setVisibility(View.GONE);
            return;
        }


        AnimatedOverlayItem item = stickTextEditor.getFloatText();


        // The sticker image is a bitmap of stickEditText, which onActivityResult filled with the
        // edited text, colour and size.
        Bitmap textImage = captureView(stickEditText, 0, 0);
        String floatTextId = stickTextEditor.getEditId();
        String floatText = stickTextEditor.getText().toString();
        // The colour comes from the editor, while font, style and interpolator come from the item
        // it holds.
        int textColor = stickTextEditor.getTextColors().getDefaultColor();
        int fontType = item.getFontType();
        boolean italic = item.isItalic();
        boolean stroke =	item.isStroke();
        boolean shake = item.isAnimated();
        Interpolator interpolator = item.getInterpolator();


        stickerView.updateSticker(textImage,floatText,textColor,fontType,italic,stroke,shake,interpolator,floatTextId);


        stickTextEditor.setVisibility(View.GONE);
    }

    /**
     * Feeds the camera's chosen preview size to the recorder and sizes both the camera surface and
     * playerPreview to match it in portrait. Example: a 640x480 preview on a 1080-pixel-wide
     * screen gives a ratio of 0.75 and a height of 1440. The preview callback is connected before
     * the camera is handed to cameraView. When no camera is held, it only shows a toast.
     */
    void startCameraPreview() {

        findViewById(R.id.wait_camera_permission).setVisibility(View.GONE);
        Camera camera = cameraHolder.getCamera();
        if(camera != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Parameters parameters = camera.getParameters();
            Size prevSize = parameters.getPreviewSize();
            gifRecorder.setPreviewWidth(prevSize.width);
            gifRecorder.setPreviewHeight(prevSize.height);

            // Height over width, because openCamera rotates the display by 90 degrees, which swaps
            // the preview's sides on screen.
            float ratioPreview = (float) prevSize.height / prevSize.width;
            ViewGroup.LayoutParams lp = cameraView.getLayoutParams();
            lp.height = (int) (dm.widthPixels / ratioPreview);
            cameraView.setLayoutParams(lp);
            cameraView.setPreviewCallback(gifRecorder.getPreviewCallback());
            lp = playerPreview.getLayoutParams();
            lp.height=(int) (dm.widthPixels /ratioPreview);
            playerPreview.setLayoutParams(lp);
            camera = cameraHolder.getCamera();
            cameraView.setCamera(camera);
        } else {
            Toast.makeText(this, "相机被占用", Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_IMAGES) {
                ArrayList<String> list = data.getStringArrayListExtra("select_result");
                gifRecorder.loadFiles(list);
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                if (data != null) {
                    String path = data.getStringExtra("image");
                    List<String> list = new ArrayList<>(1);
                    list.add(path);
                    gifRecorder.loadFiles(list);
                }
            } else if (requestCode == REQUEST_EDIT_TEXT) {
                if (data != null) {
                    String text = data.getStringExtra("text");
                    int color = data.getIntExtra("color", Color.WHITE);
                    // The unit and size go into TextView.setTextSize(unit, size), so stickEditText
                    // is rendered at the size the edit screen used. Both default to 0 when
                    // missing.
                    int unit = data.getIntExtra("unit", 0);
                    float textsize = data.getFloatExtra("textsize", 0);
                    stickTextEditor.setText(text);
                    stickTextEditor.setTextColor(color);
                    stickEditText.setText(text);
                    stickEditText.setTextColor(color);
                    stickEditText.setTextSize(unit, textsize);

                    // An existing sticker, which has a name, is re-rendered after layout. A new
                    // sticker with empty text is dropped: editing falls back to the selected
                    // sticker, or the style boxes are disabled. A new sticker with text is added
                    // after layout.
                    if (!TextUtils.isEmpty(stickTextEditor.getFloatText().getName()) ) {
                        pendingActions.add(new Runnable() {
                            @Override
                            public void run() {
                                applyStickText();
                            }
                        });

                    } else if (TextUtils.isEmpty(text)) {
                        OverlayItem oitem = stickerView.getSelectFloatImage();
                        if (oitem != null && AnimatedOverlayItem.class.isInstance(oitem)) {
                            startEdit((AnimatedOverlayItem) oitem, false);
                        } else {
                            setEditControlsEnabled(false);
                        }
                    } else {
                        pendingActions.add(new Runnable() {
                            @Override
                            public void run() {
                                applyStickText();
                            }
                        });

                    }
                }
            }
        } else {
            // A cancelled edit of a new item adds nothing and only restores the editing state. For
            // an existing sticker the current editor state is applied again.
            if (requestCode == REQUEST_EDIT_TEXT) {
                if (TextUtils.isEmpty(stickTextEditor.getFloatText().getName())) {
                    OverlayItem oitem = stickerView.getSelectFloatImage();
                    if (oitem != null && AnimatedOverlayItem.class.isInstance(oitem)) {
                        startEdit((AnimatedOverlayItem) oitem, false);
                    } else {
                        setEditControlsEnabled(false);
                    }
                } else {
                    pendingActions.add(new Runnable() {
                        @Override
                        public void run() {
                            applyStickText();
                        }
                    });
                }
            }
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to the main looper. onSaveProgress
     * sends max in arg1 and progress in arg2. When a positive max is reached, stickers are
     * unlocked, the share dialog is shown 100 ms later if share_gif created one, and saved is set.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int maxprogress = msg.arg1;
            int current = msg.arg2;
            progressBar.setMax(maxprogress);
            progressBar.setProgress(current);

            if (maxprogress > 0 && maxprogress == current) {

                stickerView.setEnabled(true);
                stickerView.release();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shareDialog != null) {
                            shareDialog.show();
                        }
                    }
                },100);


                Toast.makeText(context, "成功保存到相册", Toast.LENGTH_SHORT).show();
                saved = true;
            }
        }
    };


    /**
     * Set when a text edit screen is launched, and cleared in onResume after returning from it.
     */
    private boolean editing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_layout);


        context = this;

        // This decides the mode for the whole lifetime of the activity: null for the camera, a
        // path for editing an existing file.
        inputUri = getIntent().getData();

        // Camera id 1 is treated as the front camera throughout this class.
        useFrontCamera = CameraSettings.getCameraId(this) == 1;
        cameraManager = new CameraHelper(this);
        cameraHolder = new CameraHolder();
        pendingActions = new LinkedList<>();
        bindViews();
        saveGifView.setOnClickListener(clickListener);
        shareGifView.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        lightButton.setOnClickListener(clickListener);
        turnCameraButton.setOnClickListener(clickListener);
        saveStickTextButton.setOnClickListener(clickListener);
        setLoopButton.setOnClickListener(clickListener);
        resetButton.setOnClickListener(clickListener);
        storageImage.setOnClickListener(clickListener);
        modifyCompleteView.setOnClickListener(clickListener);
        cancelModifyView.setOnClickListener(clickListener);
        gifRecorder = new GifRecorder(this);
        if (inputUri != null) {
            gifRecorder.setOutputPath(inputUri.getEncodedPath());
        }
        gifRecorder.setListener(this);
        gifRecorder.setRecordCallback(this);
        gifRecorder.setStickerView(stickerView);
        gifRecorder.setFrameSink(playerPreview);
        // onSaveProgress only posts messages to uiHandler, while the start and finish callbacks
        // touch views directly.
        gifRecorder.setSaveCallback(new SaveCallback() {
            @Override
            public void onSaveStart() {
                setLoopButton.setVisibility(View.GONE);
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onSaveProgress(int max, int progress) {
                Message message = uiHandler.obtainMessage();
                message.arg1 = max;
                message.arg2 = progress;
                uiHandler.sendMessage(message);
            }

            @Override
            public void onSaveFinished(boolean success, String message) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Only this message returns the screen to capture mode. Other failures leave the
                // result screen in place.
                if ("oom".equals(message)) {
                    resetToCapture();
                }
            }
        });

        checkCameraPermission(true);

        //动态设置最大录制时间
        countDownTimer=new CountDownTimer(CameraSettings.getDuration(context),20) {
            @Override
            public void onTick(long millisUntilFinished) {
                captureButton.setMax(CameraSettings.getDuration(context));
                captureButton.setProgress(CameraSettings.getDuration(context) - (int)millisUntilFinished);

            }

            @Override
            public void onFinish() {
                captureButton.setMax(CameraSettings.getDuration(context));
                captureButton.setProgress(CameraSettings.getDuration(context));
                gifRecorder.finishCapture();

            }
        };

        // Every global layout of stickEditText drains pendingActions, so queued sticker updates
        // see the text and size set just before.
        stickEditText.getViewTreeObserver().addOnGlobalLayoutListener(new PendingActionsLayoutListener());
        stickerView.setOnFloatImageSelectListener(new StickerView.OnFloatImageSelectListener() {
            @Override
            public void onStickerSelected(OverlayItem item) {
                // A text sticker is re-edited without opening the text screen; a GIF sticker has
                // no text to edit.
                if (!AnimatedOverlayItem.class.isInstance(item)) {
                    setEditControlsEnabled(false);
                    return;
                }
                AnimatedOverlayItem textItem = (AnimatedOverlayItem) item;
                stickTextEditor.setFloatText(textItem);
                startEdit(textItem, false);
            }

            @Override
            public void onNoneSelected() {
                setEditControlsEnabled(false);
            }
        });

        if (inputUri != null) {
            // Edit mode starts on a black box, and onGifSaved clears it once the GIF loads.
            findViewById(R.id.transparency_box).setBackgroundColor(Color.BLACK);
            closeButton.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
            captureTipView.setVisibility(View.GONE);
            lightButton.setVisibility(View.GONE);
            turnCameraButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            cancelModifyView.setVisibility(View.VISIBLE);
            modifyCompleteView.setVisibility(View.VISIBLE);

            showGif(inputUri.getEncodedPath());
        }

        // Listens for the selector's edit-image action and for the end of a media scan. onDestroy
        // unregisters it.
        mediaReceiver = new MediaScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MultiImageSelectorActivity.actionEditImage);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        registerReceiver(mediaReceiver, filter);
        // Runs on the parallel pool, so the thumbnail query does not wait behind other serial
        // AsyncTasks.
        AsyncTaskCompat.executeParallel(new LatestImageTask(), new Void[0]);

    }

    /**
     * An edit-image broadcast puts the picked file into the same sticker-editing state that
     * onGifSaved produces, and records it in selectedPath. A finished media scan refreshes the
     * gallery thumbnail.
     */
    class MediaScanReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (MultiImageSelectorActivity.actionEditImage.equals(intent.getAction())) {
                    String path = intent.getStringExtra("_path");
                    selectedPath=path;

                    showGif(path);
                    captureTipView.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    lightButton.setVisibility(View.GONE);
                    turnCameraButton.setVisibility(View.GONE);
                    captureButton.setVisibility(View.GONE);
                    cancelModifyView.setVisibility(View.VISIBLE);
                    modifyCompleteView.setVisibility(View.VISIBLE);

                    stickerView.release();
                    stickerView.setHidden(false);
                    stickerView.setEnabled(true);
                    resetCheckBoxes();

                } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
                    AsyncTaskCompat.executeParallel(new LatestImageTask(), new Void[0]);
                }
            }

        }
    }

    /**
     * Gets the newest gallery image path in the background and shows it in storageImage. The
     * background step keeps the path in latestPath and returns null, and onPostExecute reads the
     * field.
     */
    class LatestImageTask extends AsyncTask {
        String latestPath;

        protected Bitmap loadLatestImage(Void... params) {
            latestPath = queryLatestImagePath(context);

            return null;
        }

        String queryLatestImagePath(Context context) {
            String imagePath = "";
            //依次是路径，文件名，创建时间，图片格式，图片大小，文件ID
            String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID };
            // SQL AND binds tighter than OR, so this reads as (size > 0 AND type = jpeg) OR type =
            // png OR type = gif.
            String selection = projection[4] + ">0 AND " + projection[3] + "=? OR " + projection[3] + "=?"  + " OR " + projection[3] + " =?";

            Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Sorted by date added, newest first, so the first row is the latest image.
            Cursor cursor = context.getContentResolver().query(IMAGE_URI, new String[]{MediaStore.Images.Media._ID ,projection[0]}, selection, new String[]{"image/jpeg", "image/png", "image/gif"}, projection[2] + " DESC");
            if (null != cursor && cursor.moveToFirst())
            {
                int dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                imagePath = cursor.getString(dataIdx);
            }
            // Closed on every path. An empty result leaves the path empty, and nothing is loaded.
            if(cursor != null && !cursor.isClosed()) cursor.close();
            return imagePath;
        }

        protected void showLatestImage(Bitmap b) {
            super.onPostExecute(b);
            if (!TextUtils.isEmpty(latestPath)) {
                DraweeImageLoader.loadFileImage(storageImage, latestPath, 0, 0);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadLatestImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showLatestImage((Bitmap) o);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each case is chosen by the clicked view's id. Early returns skip the rest of a case.
            switch (v.getId()) {

                case R.id.close:
                    finish();
                    break;
                case R.id.reset:
                    resetToCapture();
                    break;

                case R.id.light: {

                    // The flash cannot be toggled while recording or previewing. toggleFlash
                    // returns the mode it set, or null without a camera, and null takes the
                    // flash-off icon branch.
                    if (gifRecorder.isRecording() || gifRecorder.isPreviewing()) {
                        return;
                    }
                    if (Camera.Parameters.FLASH_MODE_OFF.equals(cameraHolder.toggleFlash())) {
                        int iconSize = CommonUtils.dpToPx(context,24);
                        lightButton.setIcon(R.raw.ic_flash_on_24px, iconSize, Color.parseColor("#E6FFFFFF"));
                    }else {
                        int iconSize = CommonUtils.dpToPx(context,24);
                        lightButton.setIcon(R.raw.ic_flash_off_24px, iconSize, Color.parseColor("#E6FFFFFF"));
                    }

                    break;
                }

                case R.id.turn_camera: {

                    // 判断是否正在拍摄/正在录制中
                    if (gifRecorder.isRecording() || gifRecorder.isPreviewing()) {
                        return;
                    }
                    // Cycles through camera ids modulo the count. Example: with two cameras, 0
                    // goes to 1 and 1 goes to 0. The stored setting and CameraHolder each advance
                    // their own id, and both start from the same setting.
                    int cameraId = (CameraSettings.getCameraId(context) + 1) % cameraManager.getCameraCount();
                    CameraSettings.setCameraId(context,cameraId);
                    useFrontCamera = cameraId == 1;
                    if (useFrontCamera) {
                        lightButton.setVisibility(View.GONE);
                    }else {
                        lightButton.setVisibility(View.VISIBLE);
                    }
                    cameraHolder.switchCamera();
                    startCameraPreview();

                    break;
                }
                case R.id.save_sticktext:
                    applyStickText();
                    break;
                case R.id.set_loop: {
                    // Play order cycles 0, 1, 2. The icons shown are forward, backward and
                    // ping-pong in that order.
                    int order = gifRecorder.getPlayOrder();
                    order = (order + 1) % 3;
                    gifRecorder.setPlayOrder(order);
                    int iconSize = CommonUtils.dpToPx(context,24);
                    if (gifRecorder.getPlayOrder()==0) {
                        toastView.showMessage("顺序循环");
                        PictureUtils.showPicture(context, setLoopButton, R.raw.ic_forward_24px, iconSize, iconSize);
                    }else if (gifRecorder.getPlayOrder()==1){
                        toastView.showMessage("倒序循环");
                        PictureUtils.showPicture(context, setLoopButton, R.raw.ic_backward_24px, iconSize, iconSize);
                    }else if (gifRecorder.getPlayOrder()==2){
                        toastView.showMessage("来回循环");
                        PictureUtils.showPicture(context, setLoopButton, R.raw.ic_pingpong_24px, iconSize, iconSize);
                    }
                    break;
                }
                case R.id.cancel_modify:
                    // Without a gallery selection the screen closes. After one, it returns to the
                    // state before the selection.
                    if (TextUtils.isEmpty(selectedPath)) {
                        finish();
                    } else {
                        resetToCapture();
                    }
                    break;
                case R.id.modify_complete: {

                    // At least one sticker is required, and taps are ignored while the recorder or
                    // the GIF is still loading.
                    if (stickerView.getStickerCount() == 0) {
                        Toast.makeText(context, "请先添加文字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (gifRecorder.isLoading() || loadingGif) {

                        return;
                    } else {
                        // The gallery selection takes precedence over the intent's file. Encoding
                        // uses gifView's laid-out size.
                        String target = selectedPath== null? inputUri.getEncodedPath():selectedPath;
                        gifRecorder.startCapture(false, false, target, gifView.getWidth(), gifView.getHeight());
                        setRecordingMode(false);
                    }

                    break;
                }

                case R.id.iv_storage:
                    MultiImageSelectorActivity.start(context,false);
                    break;
                // Repeated taps are caught by saved and isSaving. shareDialog is cleared so
                // uiHandler shows no dialog when this save completes.
                case R.id.save_gif:
                    if (saved) {
                        Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (gifRecorder.isSaving()){
                        Toast.makeText(context,"正在保存，请不要重复操作!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    gifFile = FileUris.createFile(1);
                    stickerView.setEnabled(false);
                    gifRecorder.saveGif(gifFile.getAbsolutePath());
                    shareDialog = null;
                    break;
                case R.id.share_gif:
                    // An already saved file is shared at once. Otherwise the save starts and the
                    // dialog is built here, and uiHandler shows it when progress reaches its
                    // maximum.
                    if (saved) {
                        shareDialog = new ShareDialog(context, gifFile.getAbsolutePath(), gifFile.getAbsolutePath(), -1, "我制作的表情");
                        shareDialog.setLocalImage(true);
                        shareDialog.setOwnerActivity(CameraActivity.this);
                        shareDialog.show();
                        return;
                    }

                    if (gifRecorder.isSaving()){
                        Toast.makeText(context,"正在保存，请不要重复操作!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    gifFile = FileUris.createFile(1);
                    stickerView.setEnabled(false);
                    gifRecorder.saveGif(gifFile.getAbsolutePath());
                    shareDialog = new ShareDialog(context, gifFile.getAbsolutePath(), gifFile.getAbsolutePath(), -1, "我制作的表情");
                    shareDialog.setLocalImage(true);
                    shareDialog.setOwnerActivity(CameraActivity.this);
                    break;



            }
        }
    };

    /**
     * Each change updates the editor's style and queues applyStickText for the next layout. Italic
     * also copies the typeface to stickEditText, since the sticker bitmap is captured from that
     * view.
     */
    private CheckBox.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chx_italic:
                    stickTextEditor.setItalic(isChecked);
                    stickEditText.setTypeface(stickTextEditor.getTypeface());
                    pendingActions.add(new Runnable() {
                        @Override
                        public void run() {
                            applyStickText();
                        }
                    });
                    break;
                case R.id.chx_stroke:
                    stickTextEditor.setStroke(isChecked);
                    pendingActions.add(new Runnable() {
                        @Override
                        public void run() {
                            applyStickText();
                        }
                    });
                    break;

                case R.id.chx_shake:
                    stickTextEditor.setShake(isChecked);
                    pendingActions.add(new Runnable() {
                        @Override
                        public void run() {
                            applyStickText();
                        }
                    });
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        if (gifRecorder != null) {
            gifRecorder.release();
        }

        CameraSettings.setCameraId(context,0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (inputUri== null) {
                if (cameraView.getVisibility() != View.VISIBLE) {
                    resetToCapture();
                    return true;
                }
            } else if (!TextUtils.isEmpty(selectedPath) ) {
                resetToCapture();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        cameraHolder.release();
        if (gifView.getController() != null && gifView.getController().getAnimatable() != null) {
            gifView.getController().getAnimatable().stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:  //CAMERA
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (inputUri == null) {
                        cameraHolder.open();
                        startCameraPreview();
                    }
                } else {

                    //这里说明用户已经拒绝了该权限请求
                    if (inputUri == null) {
                        Toast.makeText(getBaseContext(), "请授相关访问权限", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        editing = false;
        if (inputUri != null && findViewById(R.id.wait_camera_permission).getVisibility() != View.GONE) {
            findViewById(R.id.wait_camera_permission).setVisibility(View.GONE);
        }

        if (checkCameraPermission(false) && inputUri == null) {
            cameraHolder.open();
            startCameraPreview();
        }

        if (gifView.getController() != null && gifView.getController().getAnimatable() != null) {
            gifView.getController().getAnimatable().start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!hasFrontCamera()) {
            turnCameraButton.setVisibility(View.GONE);
        }

        if (CameraSettings.getCameraId(this) != 0) {
            lightButton.setVisibility(View.GONE);
        }


    }

    /** 布局完成后执行等待中的贴字更新 */
    class PendingActionsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {

            synchronized (pendingActions) {
                while (!pendingActions.isEmpty()) {
                    Runnable r = pendingActions.poll();
                    r.run();
                }
            }
        }
    }

    /**
     * Owns the single Camera instance. Its id comes from the stored setting at construction, and
     * switchCamera advances it.
     */
    private class CameraHolder {
        private Camera camera;
        private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;


        public CameraHolder( ) {
            cameraId = CameraSettings.getCameraId(CameraActivity.this);
        }

        /**
         * Rotates the display by 90 degrees, uses continuous-picture focus when supported, and
         * picks the supported preview size with the smallest diagonal that is at least the target
         * width and height. Example: with a 640x480 target and sizes 320x240, 640x480 and
         * 1280x720, the first is skipped and 640x480 wins (diagonal 800 against about 1469). With
         * no qualifying size, the default is kept. A failed open shows a toast and closes the
         * screen.
         */
        private void openCamera(int cameraId) {
            // The grant callback opens the camera before the onResume that follows it; the camera
            // already held is kept, not opened a second time.
            if (camera != null) {
                return;
            }
            camera = tryOpenCamera(cameraId);
            if(camera != null) {
                camera.setDisplayOrientation(90);
                Parameters parameters = camera.getParameters();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                List<Size> previewSizes = parameters.getSupportedPreviewSizes();
                if(previewSizes != null) {
                    // 选取不小于目标尺寸的最小预览尺寸
                    Size best = null;
                    for (int i = 0; i < previewSizes.size(); i++) {
                        Size ps = previewSizes.get(i);
                        if (ps.width < CameraSettings.getTargetWidth(context)
                                || ps.height < CameraSettings.getTargetHeight(context)) {
                            continue;
                        }
                        if(best == null || Math.sqrt(ps.width*ps.width + ps.height*ps.height)
                                < Math.sqrt(best.width*best.width+best.height*best.height)) {
                            best = ps;
                        }
                    }
                    if(best != null) {
                        parameters.setPreviewSize(best.width, best.height);
                        camera.setParameters(parameters);
                        // Reads the parameters back so the values the camera accepted are the ones
                        // applied again below.
                        parameters = camera.getParameters();
                    }
                }
                // re-apply parameters again
                camera.setParameters(parameters);
                cameraManager.getDisplayOrientation(CameraActivity.this, cameraId);
                CameraHelper.CameraInfoResult cameraInfo = new CameraHelper.CameraInfoResult();
                cameraManager.getCameraInfo(cameraId, cameraInfo);

            } else {
                Toast.makeText(context, "摄像头已被占用", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        /**
         * Any exception from opening becomes null, which openCamera treats as the camera being in
         * use.
         */
        private Camera tryOpenCamera(int cameraId) {
            Camera cam = null;
            try {
                cam = cameraManager.openCamera(cameraId);
            } catch(Exception e) {

            }
            return cam;
        }
        /**
         * The preview callback is cleared before stopping and releasing, so no frame arrives for a
         * released camera. Setting the field to null lets openCamera open again.
         */
        private void releaseCamera() {
            if(camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        public Camera getCamera() {
            return camera;
        }
        public void open() {
            openCamera(cameraId);
        }
        public void release() {
            releaseCamera();
        }

        /**
         * Releases first because openCamera keeps an existing camera and would not reopen.
         */
        public void switchCamera() {
            releaseCamera();
            cameraId = (cameraId + 1) % cameraManager.getCameraCount();
            openCamera(cameraId);
        }

        public void startPreview() {
            if(camera != null) {
                camera.startPreview();
            }
        }
        public void stopPreview() {
            if(camera != null) {
                camera.stopPreview();
            }
        }

        /**
         * Any mode other than torch switches to torch, and torch switches to off. Returns the mode
         * that was set, or null when no camera is held.
         */
        public String toggleFlash() {
            if(camera != null) {

                Camera.Parameters parameters = camera.getParameters();

                final String flashMode = parameters.getFlashMode();

                if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {

                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    return Camera.Parameters.FLASH_MODE_TORCH;

                } else if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)){

                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    return Camera.Parameters.FLASH_MODE_OFF;
                }
            }

            return null;
        }

    }


}

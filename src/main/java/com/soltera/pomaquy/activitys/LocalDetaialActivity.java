/*
 * Shows one locally made image, whose path comes from the "_path" extra, with delete, edit, info
 * and share actions. onCreate reads the path and finishes when it is empty or the file is gone.
 * onPostCreate then finds the image view and runs initViews, which sizes the preview to the screen
 * width at the image's aspect ratio, loads it and tints the four icons. One click listener
 * switches on view id for all four actions. The share dialog is kept in a field so
 * onActivityResult can forward results to it.
 */
package com.soltera.pomaquy.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.gifcam.CameraActivity;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.view.ViewUtils;

import java.io.File;

/**
 * 本地制作的图片详情页
 */
public class LocalDetaialActivity extends BaseActivity {

    private SimpleDraweeView detailImage;
    private String filePath;
    private ShareDialog shareDialog;
    /**
     * Shared by the four action rows; each case opens its own dialog or screen and nothing else
     * changes state except delete and share.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lin_delete:
                    AlertDialog.Builder builder = ViewUtils.createDialogFromRes(context, 0, R.string.msg_alert_delete);
                    builder.setNegativeButton(R.string.msg_cancel, null);
                    builder.setPositiveButton(R.string.msg_posive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //立即删除该文件
                            CommonUtils.deleteRecursively(filePath);
                            // Runs after the delete, passing the removed path under TAG_MAKE to
                            // ActivitySubjectImpl before this screen closes.
                            ActivitySubjectImpl.getInstance().update(ActivitySubjectImpl.TAG_MAKE,filePath);
                            //关闭该Activity
                            LocalDetaialActivity.this.finish();
                        }
                    });
                    builder.show();
                    break;
                case R.id.lin_edit:
                    CameraActivity.startWithFile(LocalDetaialActivity.this,filePath);
                    break;
                case R.id.lin_information:
                    AlertDialog.Builder infoBuilder = new AlertDialog.Builder(context);
                    infoBuilder.setTitle("信息");
                    // The inflated root is cast straight to TextView, so dialog_gif_info must have
                    // a TextView as its root view.
                    TextView textView = (TextView) View.inflate(context, R.layout.dialog_gif_info, null);
                    infoBuilder.setView(textView);
                    textView.setText(buildInfoText());
                    infoBuilder.setPositiveButton(R.string.msg_posive, null);
                    infoBuilder.show();
                    break;
                case R.id.lin_share:
                    // A dialog still showing is dismissed before the field is replaced, so only
                    // the newest dialog stays open and receives forwarded results.
                    if (shareDialog != null) {
                        if (shareDialog.isShowing())
                            shareDialog.dismiss();
                    }
                    shareDialog = new ShareDialog(context, filePath, filePath, -1, "我制作的表情");
                    shareDialog.setLocalImage(true);//这是一个本地的图片
                    shareDialog.setOwnerActivity(LocalDetaialActivity.this);
                    shareDialog.show();
                    break;
            }
        }
    };

    /**
     * The path goes under "_path", the same key onCreate reads back.
     */
    public static void start(Context context, String filePath) {
        Intent intent = new Intent();
        intent.putExtra("_path", filePath);
        intent.setClass(context, LocalDetaialActivity.class);
        context.startActivity(intent);
    }

    private void initViews() {
        findViewById(R.id.lin_delete).setOnClickListener(clickListener);
        findViewById(R.id.lin_edit).setOnClickListener(clickListener);
        findViewById(R.id.lin_information).setOnClickListener(clickListener);
        findViewById(R.id.lin_share).setOnClickListener(clickListener);
        int[] imageSize = CommonUtils.getImageSize(filePath);
        int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
        int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Keeps the image's aspect ratio at full screen width: a 400×300 image on a
        // 1080-pixel-wide screen gives 1080 * 300 / 400 = 810.
        int previewHeight = deviceWidth * imageSize[1] / imageSize[0];
        // Caps the preview at the screen height, so a very tall image never sizes the view past
        // one screen.
        previewHeight = previewHeight >= deviceHeight ? deviceHeight : previewHeight;
        detailImage.getLayoutParams().height = previewHeight;
        // Setting the params again makes the view apply the new height.
        detailImage.setLayoutParams(detailImage.getLayoutParams());
        DraweeImageLoader.loadFileImageResized(detailImage, filePath, 300, 300, true);
        // Icons are 24 dp converted to pixels; delete gets a red tint, the other three share the
        // light colour.
        int iconSize = CommonUtils.dpToPx(context, 24.0F);
        int color = Color.parseColor("#fafafa");
        ViewUtils.setActivityIcon(this, R.id.img_delete, R.raw.ic_delete_24px, Color.parseColor("#f44336"), iconSize);
        ViewUtils.setActivityIcon(this, R.id.img_edit, R.raw.ic_mood_24px, color, iconSize);
        ViewUtils.setActivityIcon(this, R.id.img_information, R.raw.ic_info_24px, color, iconSize);
        ViewUtils.setActivityIcon(this, R.id.img_share, R.raw.ic_share_24px, color, iconSize);
    }

    @Override
    public boolean allowsSwipeBack() {
        return true;
    }

    /**
     * Reads size, length and modified time from the file on every call, so the text reflects the
     * file as it is when the info dialog opens.
     */
    public String buildInfoText() {
        int[] imageSize = CommonUtils.getImageSize(filePath);
        File file = new File(filePath);
        String first = "图片尺寸 " + imageSize[0] + "×" + imageSize[1] + " 像素" + "\n";
        String second = "图片大小 " + CommonUtils.formatFileSize(file.length()) + "\n";
        String third = "制作时间 " + CommonUtils.formatDateTime(file.lastModified(), false);
        return first + second + third;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(shareDialog!=null){
            shareDialog.handleActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_detaial);
        filePath = getIntent().getStringExtra("_path");
        // With no path or a missing file there is nothing to show, so the screen closes.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        detailImage = (SimpleDraweeView) findViewById(R.id.img_detail);
        initViews();
    }
}

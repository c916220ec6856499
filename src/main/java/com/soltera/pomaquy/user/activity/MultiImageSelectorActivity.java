/*
 * Hosts the image grid fragment and uses the launching intent's action to choose between a
 * head-image pick and an edit pick. onCreate reads the action. On Android M and up it first asks
 * for storage read access, and loadView adds the fragment only after the grant; a refusal finishes
 * the activity. onPostCreate wires the toolbar, the folder chooser and the bottom bar, and passes
 * the chooser's selection back into the fragment's grid. The fragment reports camera shots and
 * bottom-bar visibility through OnSelectionListener. Its camera path is saved in the instance
 * state and re-delivered when the view is rebuilt from that state.
 */
package com.soltera.pomaquy.user.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.user.member.ImageFolder;
import com.soltera.pomaquy.user.member.ImageItem;
import com.soltera.pomaquy.user.view.MutiImageSelectView;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class MultiImageSelectorActivity extends AppCompatActivity implements
        MultiImageSelectorFragment.OnSelectionListener {
    public static String TAG = "MultiImageSelectorActivity";
    /**
     * Fixed output path for head crops: both onCameraShot and the fragment's item click pass it to
     * MyCropImageActivity, so every head pick writes its crop to this one file under
     * ApiUrls.baseDir.
     */
    public static String headImagePath = ApiUrls.baseDir + "/head/head.jpg.temp";
    /**
     * The two action strings act as mode flags: start() puts one on the intent and onCreate
     * compares it back. actionEditImage is also the action of the broadcast the fragment sends
     * with the picked path.
     */
    public static String actionHeadImage = "com.manyou.xuanbiaoqing.get.head.img";
    public static String actionEditImage = "com.manyou.xuanbiaoqing.get.edit.img";
    /**
     * Null until loadView runs, which on M and up waits for the storage grant; getImageFolders and
     * onSaveInstanceState check for that.
     */
    private MultiImageSelectorFragment fragment;
    private boolean isSelectHead = false;
    private boolean isSelectEdit = false;
    private Context context;
    private MutiImageSelectView selectView;
    private TextView folderNameText;
    private View choiceFoldView;
    /**
     * Set only when the storage request with code 1 is granted in onRequestPermissionsResult.
     */
    boolean permissionGranted = false;

    /**
     * Replaces the toolbar's title area with a custom full-width layout holding a white title and
     * a back icon; tapping the back area finishes the activity. Called from onPostCreate, after
     * onCreate has already installed the same toolbar as the support action bar.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View layoutView = View.inflate(context, R.layout.actionbar_command_layout, null);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(layoutView,
                new android.support.v7.app.ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT));
        TextView titleView = (TextView) layoutView.findViewById(R.id.tv_title);
        titleView.setText("\u9009\u62e9\u56fe\u7247");
        titleView.setTextColor(Color.WHITE);
        ImageView imgBack = (ImageView) layoutView.findViewById(R.id.img_back);
        // 24dp is converted to pixels so the back icon keeps the same physical size on every
        // screen density.
        int drawableSize = CommonUtils.dpToPx(context, 24.0F);
        PictureUtils.showPictureWithStyle(context, imgBack, R.raw.ic_back_topbar_24px, Color.BLACK,
                Color.WHITE, drawableSize, drawableSize);
        findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * selectHead picks the action put on the intent. setClass makes the intent explicit, so the
     * action does not choose the target; onCreate reads it back as the mode.
     */
    public static void start(Context context, boolean selectHead) {
        Intent intent = new Intent(selectHead ? actionHeadImage : actionEditImage);
        intent.setClass(context, MultiImageSelectorActivity.class);
        context.startActivity(intent);
    }

    private List<ImageFolder> getImageFolders() {
        return fragment != null ? fragment.getImageFolders() : null;
    }

    /**
     * Reached from the fragment after a successful capture, and from loadView when a saved camera
     * file still exists. In head mode it deletes any old file at headImagePath and sends the shot
     * to the crop screen with a 48dp square output written to headImagePath. In other modes
     * nothing happens here.
     */
    @Override
    public void onCameraShot(File imageFile) {
        Logger.log(TAG, "onCameraShot" + headImagePath + " isSelectHeadImage:" + isSelectHead);
        if (imageFile != null) {
            if (isSelectHead) {
                File image = new File(headImagePath);
                image.getParentFile().mkdirs();
                if (image.exists()) {
                    image.delete();
                }
                int imgSize = CommonUtils.dpToPx(this.getBaseContext(), 48.0F);
                MyCropImageActivity.start(this, imageFile.getAbsolutePath(), imgSize, imgSize,
                        image.getAbsolutePath());
            }
        }
    }

    /**
     * The fragment passes false when it shows the empty message and true once images have been
     * set.
     */
    @Override
    public void onBottomBarChanged(boolean show) {
        findViewById(R.id.lin_bottom_bar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A RESULT_OK with request code 1 closes the selector. super is called first, and it routes
     * results of requests started by the fragment, such as the camera capture, to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muti_img_select_layout);
        context = this;
        // The head action sets isSelectHead and the edit action sets isSelectEdit; any other
        // action, or none, leaves both false.
        if (getIntent() != null) {
            String action = getIntent().getAction();
            if (!TextUtils.isEmpty(action) && action.equals(actionHeadImage)) {
                isSelectHead = true;
            } else if (actionEditImage.equals(action)) {
                isSelectEdit = true;
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        // Below Android M, storage read access is granted at install, so the grid is built at
        // once. On M and up it is built only after the grant, either here or in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, 1);
            } else {
                loadView(savedInstanceState);
            }
        } else {
            loadView(savedInstanceState);
        }
    }

    /**
     * A saved camera file that still exists goes to onCameraShot before the new fragment is made,
     * so a head shot taken just before the activity was recreated still goes on to cropping.
     * replace() removes any fragment already in the container, including one restored by the
     * fragment manager.
     */
    private void loadView(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String tempPath = savedInstanceState.getString("_cammer_path");
            if (!TextUtils.isEmpty(tempPath)) {
                File cammerFile = new File(tempPath);
                if (cammerFile.exists()) {
                    onCameraShot(cammerFile);
                }
            }
        }
        fragment = MultiImageSelectorFragment.newInstance(isSelectHead, isSelectEdit);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_grid, fragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first Back press only closes the folder chooser when it is open and consumes the key;
     * otherwise the key goes to the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectView.isShowing()) {
                selectView.hide();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the analytics session; onResume resumes it, so each visible period of this
        // activity is counted.
        MobclickAgent.onPause(this);
    }

    /**
     * Runs after onCreate on every creation, so the toolbar, chooser and bottom bar are wired even
     * while the storage request is still pending and fragment is null.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActionBar();
        selectView = (MutiImageSelectView) findViewById(R.id.frament_select_View);
        folderNameText = (TextView) findViewById(R.id.tv_folder_name);
        int drawableSize = CommonUtils.dpToPx(context, 24.0F);
        ViewUtils.setActivityIcon(this, R.id.img_choice_all, R.raw.ic_dropdown_24px,
                Color.parseColor("#f0f1f3"), drawableSize);
        choiceFoldView = findViewById(R.id.lin_choice_fold);
        // Toggles the chooser. It opens only after the fragment has loaded its folder list, so a
        // tap before the first load does nothing.
        choiceFoldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectView.isShowing()) {
                    selectView.hide();
                } else {
                    if (getImageFolders() != null) {
                        selectView.setData(getImageFolders());
                        selectView.show();
                    }
                }
            }
        });
        // A chosen folder replaces the grid's images. lastFolder also tells the fragment whether
        // to show the camera cell, and it selects the fixed label over the folder's title.
        selectView.setISelectListens(new MutiImageSelectView.OnSelectListener() {
            @Override
            public void onSelect(List<ImageItem> items, String folderTitle, boolean lastFolder) {
                fragment.updateImages(items, lastFolder);
                folderNameText.setText(lastFolder ? "全部图片" : folderTitle);
            }
        });
        // Elevation exists from API 21, and this check applies it only above Lollipop, that is
        // from API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            View bottomFrame = findViewById(R.id.lin_bottom_bar);
            bottomFrame.setElevation(getResources().getDimensionPixelOffset(
                    R.dimen.bottom_navigation_elevation));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the storage request from onCreate: a grant builds the grid, a refusal finishes
        // the activity. Code 100 is the camera request made by the fragment, which reaches the
        // check below that opens the camera on a grant. Any other code returns early.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    loadView(null);
                } else {
                    finish();
                }
                return;
            case 100:
                break;
            default:
                return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fragment.openCamera();
        } else {
            Toast.makeText(context, "需求授权,才能使用相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Stores the fragment's camera path under the key that loadView reads back. The path stays
     * empty until openCamera has run, and loadView skips an empty path.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null) {
            outState.putString("_cammer_path", fragment.getCameraPath());
        }
    }
}

/*
 * Runs the main screen: a five-item bottom bar whose items 0, 1, 3 and 4 swap fragments in one
 * container and whose item 2 opens the camera screen. onCreate builds the bar, starts the
 * background service and registers the settings and user observers, and onPostCreate then calls
 * initViews to wire clicks, permissions, login state, the service with its settings sync, and the
 * connectivity listener. Scroll events reach onScrollChanged, which slides the bar down by up to
 * its own height while auto-hide is on. The connectivity listener pauses or resumes GIF playback
 * through the shared GifSubjectImpl, and back returns to tab 0 before a two-press exit.
 */
package com.soltera.pomaquy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.activitys.SettingActivity;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.control.NetworkUtils;
import com.soltera.pomaquy.control.ScrollListener;
import com.soltera.pomaquy.fragment.GifClassFragment;
import com.soltera.pomaquy.fragment.MainGroupFragment;
import com.soltera.pomaquy.fragment.MineFragment;
import com.soltera.pomaquy.fragment.SearchFragment;
import com.soltera.pomaquy.gifcam.CameraActivity;
import com.soltera.pomaquy.member.OrderCache;
import com.soltera.pomaquy.servers.BackGroundServer;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.BaseUserObserControl;
import com.soltera.pomaquy.user.obserber.UserObserver;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.view.ViewUtils;
import com.soltera.pomaquy.view.navigation.CustomBottomNavigationView;
import com.soltera.pomaquy.view.navigation.NavigationListener;
import com.soltera.pomaquy.view.observablescrollview.ScrollDirection;
import com.umeng.analytics.MobclickAgent;
import com.youba.update.UpdateManager;

public class MainActivity extends AppCompatActivity implements ScrollListener {

    /**
     * Tags that let switchTab find a tab fragment it already added, so it can show or hide it
     * instead of adding a second copy.
     */
    private static String FRAGMENT_TAG_CLASS = "class";
    private static String FRAGMENT_TAG_FIND = "find";
    private static String FRAGMENT_TAG_MINE = "mine";
    private static String FRAGMENT_TAG_SEARCH = "search";
    private Context appContext;
    private CustomBottomNavigationView bottomNavigation;
    /**
     * Bar height in pixels (48dp, set in onCreate). The bar's translationY is kept between 0 (in
     * place) and this value.
     */
    private int bottomBarHeight;
    /**
     * Fragment of the visible tab, set only by switchTab and null until it first runs.
     * shouldShowNoWifiToast and onActivityResult read it.
     */
    private Fragment currentFragment;
    /**
     * Whether scrolling may slide the bar away. initViews reads it from NetworkUtils, and
     * activityObserver updates it.
     */
    private boolean navigationHideEnabled = false;
    /**
     * Set when the connectivity listener pauses GIFs on a non-wifi network, and cleared in
     * onDestroy.
     */
    private boolean pausedByNetwork = false;
    private MainGroupFragment mainGroupFragment;
    private com.youba.update.UpdateManager updateManager;
    /**
     * Time in ms of the last back press on tab 0 that showed the exit toast. A second press within
     * 3000 ms exits.
     */
    long lastBackPressTime = 0;

    /**
     * scrollY of the last dragged scroll event, used to get the per-event delta in
     * onScrollChanged.
     */
    private int lastScrollY = 0;

    /**
     * Item order sets the indices that switchTab and onKeyDown use: 0 recommend, 1 class, 2
     * camera, 3 search, 4 mine. It must run before initViews, which uses bottomNavigation, and
     * onCreate ensures that order.
     */
    private void initBottomNavigation() {
        bottomNavigation = (CustomBottomNavigationView) findViewById(R.id.bottom_navigation_view);
        int active = ContextCompat.getColor(this.appContext, R.color.color_select_color);
        int unActive = ContextCompat.getColor(this.appContext, R.color.color_un_select_color);
        bottomNavigation.addItem(getString(R.string.msg_recommand), R.raw.ic_home_footmenu_24px, active, unActive);
        bottomNavigation.addItem(getString(R.string.msg_class), R.raw.ic_list_footmenu_24px, active, unActive);
        // The camera entry is an image item with the same color for both states, so it looks the
        // same whether selected or not.
        bottomNavigation.addImageItem(R.raw.ic_videocam_footmenu_24px, Color.parseColor("#fafafa"), Color.parseColor("#fafafa"));
        bottomNavigation.addItem(getString(R.string.msg_search), R.raw.ic_search_footmenu_24px, active, unActive);
        bottomNavigation.addItem(getString(R.string.msg_mine), R.raw.ic_person_footmenu_24px, active, unActive);
    }

    /**
     * Called from onPostCreate, after onCreate has created updateManager and bottomNavigation.
     * Calling it earlier would dereference null fields.
     */
    private void initViews() {
        mainGroupFragment = MainGroupFragment.newInstance();
        checkStoragePermission();

        updateManager.setAutoUpdate(false);
        // Index 2 is the camera item, which switchTab answers by starting an activity rather than
        // showing a fragment.
        bottomNavigation.setUnSelectItem(2);

        bottomNavigation.setBackgroundColor(Color.parseColor("#ffffff"));

        bottomNavigation.setOnNavavigationClick(new NavigationListener() {
            @Override
            public void onItemSelected(int index) {
                switchTab(index);
            }

            @Override
            public void onItemReselected(int index) {
                // Only the recommend tab reacts to a second tap, by refreshing its current child.
                // Tapping any other selected item again does nothing.
                if (index == 0) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_FIND);
                    if (f != null && f instanceof MainGroupFragment) {
                        ((MainGroupFragment) f).refreshCurrentChild();
                    }
                }
            }
        });
        // Read once here. Later changes arrive through activityObserver.
        navigationHideEnabled = NetworkUtils.isAutoHideBottombar(this.appContext);
        //用户是否登录
        MyApplication.getInstance().setLoggedIn(UserManager.isLoggedIn(this.appContext));

        // Also syncs gender and birthday from the stored user info.
        startBackgroundService();

        registerNetworkReceiver();
    }

    /**
     * The listener gets the intents that updateManager was set to filter in onCreate. The action
     * is checked again, and the handler also does nothing while MyApplication reports
     * notifications disabled, which is the default until setNotifyEnabled(true) is called.
     */
    private void registerNetworkReceiver() {
        updateManager.setConnectivityListener(new UpdateManager.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(Intent intent) {
                String action = "android.net.conn.CONNECTIVITY_CHANGE";
                if (intent != null && action.equalsIgnoreCase(intent.getAction()) && !MyApplication.getInstance().isNotifyDisabled()) {

                    if (ApiUrls.isNetworkAvailable(MainActivity.this.appContext)) {
                        // On a network without wifi, GIF playback is paused and marked as paused
                        // by the network. The toast shows only when the recommend or class list
                        // shows its error view, or on another tab. With no network, nothing changes.
                        if (!ApiUrls.isWifiConnected(MainActivity.this.appContext)) {
                            if (GifSubjectImpl.getInstance().isPlayGif()) {
                                GifSubjectImpl.getInstance().setPlayGif(false);
                                MainActivity.this.pausedByNetwork = true;
                                if (shouldShowNoWifiToast()) {
                                    Toast.makeText(MainActivity.this.appContext, R.string.msg_toast_no_wifi, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            if (!GifSubjectImpl.getInstance().isPlayGif()) {
                                GifSubjectImpl.getInstance().setPlayGif(true);
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * The "_type" extra of 1 tells this start apart from the plain start in onCreate and the
     * extra-less UPLOAD_ACTION start in exitApp. loginSuccess calls this too, so each login
     * restarts the service and re-syncs settings.
     */
    private void startBackgroundService() {
        Intent serviceIntent = new Intent(BackGroundServer.UPLOAD_ACTION);
        serviceIntent.putExtra("_type", 1);
        serviceIntent.setClass(this.appContext, BackGroundServer.class);
        startService(serviceIntent);

        syncUserSettings();
    }

    /**
     * Below API 23 this returns true without asking. Otherwise it requests READ_EXTERNAL_STORAGE
     * with request code 1, which onRequestPermissionsResult handles, and returns false until the
     * grant arrives.
     */
    private boolean checkStoragePermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readExternalPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readExternalPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Copies gender and birthday from the stored user info into their own saved settings, each
     * only once (while not yet saved) and only when the value differs from the literal tested
     * here. It is skipped when there is no user info or its uid is empty.
     */
    private void syncUserSettings() {
        UserInfo2 userInfo2 = UserManager.getUserInfo(this.appContext);
        if (userInfo2 != null && !TextUtils.isEmpty(userInfo2.uid)) {
            if (!UserManager.isGenderSaved(this.appContext) && !"未设置".equals(userInfo2.gender)) {
                UserManager.saveGender(this.appContext, UserInfo2.isMale(userInfo2.gender));
            }
            if (!UserManager.isBirthdaySaved(this.appContext) && !"未设置".equals(userInfo2.birthday)) {
                UserManager.saveBirthday(this.appContext, userInfo2.birthday);
            }
        }
    }


    /**
     * Sends the service UPLOAD_ACTION without the "_type" extra, clears the session state in
     * MyApplication, then finishes this activity.
     */
    private void exitApp() {
        Intent serviceIntent = new Intent(BackGroundServer.UPLOAD_ACTION);
        serviceIntent.setClass(this.getBaseContext(), BackGroundServer.class);
        this.startService(serviceIntent);
        MyApplication.getInstance().resetState();
        this.finish();
    }

    /**
     * For each fragment tab, the other three tagged fragments are hidden if present, and the
     * target is shown or, on first use, added to frame_content under its tag. Later switches
     * therefore keep each tab's state. Index 2 only starts CameraActivity with a slide-up
     * animation and leaves currentFragment unchanged.
     */
    public void switchTab(int position) {
        FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        Fragment f;
        switch (position) {
            case 0:
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CLASS);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MINE);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FIND);
                if (f != null) {
                    ft.show(f);
                } else {
                    f = MainGroupFragment.newInstance();
                    ft.add(R.id.frame_content, f, FRAGMENT_TAG_FIND);
                }
                currentFragment = f;
                break;
            case 1:
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FIND);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MINE);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CLASS);
                if (f != null) {
                    ft.show(f);
                } else {
                    f = GifClassFragment.newInstance();
                    ft.add(R.id.frame_content, f, FRAGMENT_TAG_CLASS);
                }
                currentFragment = f;
                break;
            case 2:
                Intent intent = new Intent();
                intent.setClass(this.appContext, CameraActivity.class);
                this.startActivity(intent);
                overridePendingTransition(R.anim.bottom_to_top, 0);
                break;
            case 3:
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CLASS);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FIND);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MINE);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH);
                if (f != null) {
                    ft.show(f);
                } else {
                    f = SearchFragment.newInstance();
                    ft.add(R.id.frame_content, f, FRAGMENT_TAG_SEARCH);
                }
                currentFragment = f;
                break;
            case 4:
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CLASS);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FIND);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH);
                if (f != null) {
                    ft.hide(f);
                }
                f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MINE);
                if (f != null) {
                    ft.show(f);
                } else {
                    f = MineFragment.newInstance();
                    ft.add(R.id.frame_content, f, FRAGMENT_TAG_MINE);
                }
                currentFragment = f;
                break;
            default:
        }

        // Commits even after the activity's state is saved, for example on a back press late in
        // the lifecycle, accepting that this change may be lost on restore instead of throwing.
        ft.commitAllowingStateLoss();
        // A tab change always brings a partly or fully hidden bar back to 0.
        if (bottomNavigation.getTranslationY() != 0) {
            ViewUtils.setTranslationY(bottomNavigation, 0);
        }

    }

    /**
     * When hiding is off, the bar is forced back to 0. A first scroll snaps the bar fully in or
     * out. Dragging moves it by the scroll delta, clamped to 0..bottomBarHeight.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, int dragging, ScrollDirection scrollDirection) {
        boolean releaseUp = false;
        if (!navigationHideEnabled) {
            if (bottomNavigation.getTranslationY() != 0) {
                ViewUtils.setTranslationY(bottomNavigation, 0);
            }
            return;
        }

        int diff = scrollY - bottomBarHeight;
        int currentTrans = (int) bottomNavigation.getTranslationY();
        // Snap rule: near the top (scrollY < 30) or when at most half hidden, it animates to 0,
        // otherwise to fully hidden. For example, with height 144 and scrollY 200, trans 80 > 72
        // hides it, and trans 60 shows it.
        if (firstScroll) {
            if (scrollY < 30) {
                releaseUp = true;
            }
            if (releaseUp || currentTrans <= bottomBarHeight / 2) {
                releaseUp = true;
            } else {
                releaseUp = false;
            }
            ViewUtils.animateTranslationY(bottomNavigation, (releaseUp) ? 0 : bottomBarHeight);
        } else {
            // Events without dragging return before lastScrollY is updated, so the next dragged
            // delta is measured from the last dragged position.
            if (dragging == 0) {
                return;
            }
            int delta = scrollY - lastScrollY;
            int to = currentTrans + delta;

            // DOWN moves the bar only when it is already displaced, and never below 0. With height
            // 144 and trans 100, delta -30 gives 70. A target beyond the height resets it to 0.
            if (scrollDirection == ScrollDirection.DOWN) {
                to = to >= 0 ? to : 0;
                if (currentTrans != 0) {
                    if (Math.abs(to) <= bottomBarHeight) {
                        ViewUtils.setTranslationY(bottomNavigation, to);
                    } else {
                        ViewUtils.setTranslationY(bottomNavigation, 0);
                    }
                }

            } else if (scrollDirection == ScrollDirection.UP) {
                to = to > bottomBarHeight ? bottomBarHeight : to;
                to = to >= 0 ? to : 0;
                if (currentTrans < bottomBarHeight) {
                    ViewUtils.setTranslationY(bottomNavigation, to);
                }
            }
        }

        lastScrollY = scrollY;
    }

    /**
     * On the recommend or class tab, the toast shows only if that list has a load error. On
     * search, mine, or before any tab is set, it always shows.
     */
    public boolean shouldShowNoWifiToast() {
        if (currentFragment != null) {
            if (currentFragment instanceof MainGroupFragment) {
                return ((MainGroupFragment) currentFragment).hasChildLoadError();
            } else if (currentFragment instanceof GifClassFragment) {
                return ((GifClassFragment) currentFragment).hasLoadError();
            }
        }
        return true;
    }

    /**
     * Results reach the fragment only when the current tab is the recommend group. Other tabs do
     * not get them from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            if (currentFragment instanceof MainGroupFragment) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Field initializers have already created activityObserver and userObserver, so both are
     * non-null when registered here. activityObserver is keyed by SettingActivity.TAG, which must
     * match the key used for removal in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.appContext = this;
        ActivityStack.getInstance().push(this);
        // A plain start with no action, separate from the UPLOAD_ACTION starts sent later.
        Intent intent = new Intent();
        intent.setClass(this.getBaseContext(), BackGroundServer.class);
        startService(intent);
        updateManager = new UpdateManager(this);
        String[] actions = new String[]{"android.net.conn.CONNECTIVITY_CHANGE"};
        updateManager.setFilterActions(actions);
        initBottomNavigation();
        bottomBarHeight = CommonUtils.dpToPx(this.appContext, 48);
        ActivitySubjectImpl.getInstance().registerObserver(activityObserver, SettingActivity.TAG);
        UserObserverIml.getInstance().registerObserver(userObserver);
    }

    /**
     * Besides removing itself, this clears the whole ActivityStack, tears down
     * ActivitySubjectImpl, unregisters both observers and empties OrderCache.
     */
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
        updateManager.release();
        ActivityStack.getInstance().clear();

        ActivitySubjectImpl.getInstance().removeObserver(activityObserver, SettingActivity.TAG);
        ActivitySubjectImpl.getInstance().onDestory();

        UserObserverIml.getInstance().removeObserver(userObserver);
        OrderCache.getInstance().clearAll();

        this.pausedByNetwork = false;
    }

    /**
     * Back on any tab but 0 returns to tab 0 and consumes the key. On tab 0, the first press, or
     * one more than 3000 ms after the last, shows a toast. For example, presses at 10000 and 11500
     * ms are 1500 apart, so the second exits. After exitApp, the key still goes to
     * super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int position = bottomNavigation.getCurrenSelect();
            if (position != 0) {
                switchTab(0);
                bottomNavigation.setSelecItem(0);
                return true;
            } else {
                long now = System.currentTimeMillis();
                if (now - lastBackPressTime > 3000) {
                    Toast.makeText(this.appContext, R.string.msg_press_exit, Toast.LENGTH_SHORT).show();
                    lastBackPressTime = now;
                    return true;
                } else {
                    exitApp();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops the gif caches and both label lists. Tags survive only while index 3 (search) is
     * selected.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MyApplication.getInstance().clearCaches();

        MyApplication.getInstance().setSecondLabelInfos(null);
        MyApplication.getInstance().setLabelInfos(null);
        int position = bottomNavigation.getCurrenSelect();
        if (position != 3) {
            MyApplication.getInstance().setTags(null);
        }

    }

    /**
     * Pairs with MobclickAgent.onResume in onResume, so the analytics SDK sees each session start
     * and end.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Runs initViews once onCreate has finished and the views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults, as with a cancelled request, is treated like a denial and
                // shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.log("MainActicty", "tree this is 授权成功");
                } else {
                    Toast.makeText(getBaseContext(), "请授相关访问权限", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    //监听其他界面的相关信息
    ActivitySubjectImpl.Observer activityObserver = new ActivitySubjectImpl.Observer() {
        @Override
        public void onNext(Object arg) {
            if (arg != null) {
                boolean hideEnabled = (Boolean) arg;

                if (!hideEnabled && bottomNavigation.getTranslationY() != 0) {
                    ViewUtils.setTranslationY(bottomNavigation, 0);
                }
                navigationHideEnabled = hideEnabled;
            }

        }
    };

    /**
     * Keeps MyApplication's login flag in step with user events. Only a successful login restarts
     * the background service.
     */
    UserObserver userObserver = new BaseUserObserControl() {
        @Override
        public void loginSuccess(UserInfo2 info) {
            MyApplication.getInstance().setLoggedIn(true);
            startBackgroundService();
        }

        @Override
        public void reLogin() {
            MyApplication.getInstance().setLoggedIn(false);
        }

        @Override
        public void logout() {
            MyApplication.getInstance().setLoggedIn(false);
        }
    };
}

/*
 * Shows the settings screen and runs its actions: cache size and clearing, update check, the
 * bottom-bar auto-hide toggle, sharing, rating, about, and logout. onPostCreate wires every row to
 * the single clickListener, looks up the switch and cache label, then calls loadCacheSize, which
 * also creates the updater. Cache work runs on TaskExecutor and is delivered to the main thread
 * through an RxJava Observable before touching views. progressDialog is shared by logout and
 * clearCache, and onPause dismisses it. shareDialog is kept so onActivityResult can pass results
 * back to it.
 */
package com.soltera.pomaquy.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.TaskExecutor;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.control.ShareDialog;
import com.soltera.pomaquy.control.NetworkUtils;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.view.ViewUtils;
import com.youba.update.UpdateManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class SettingActivity extends RecycleActivity {
    /**
     * Used as the key when the auto-hide change is broadcast through ActivitySubjectImpl, so
     * listeners can tell this screen sent it.
     */
    public static String TAG = SettingActivity.class.getSimpleName();
    /**
     * Holds whichever progress dialog logout or clearCache showed last, so handleCleared and
     * onPause can dismiss it.
     */
    private Dialog progressDialog;
    private TextView cacheSizeView;
    private SwitchCompat hideBottomBarSwitch;
    /**
     * Kept after show() so onActivityResult can forward results to the dialog that started them.
     */
    private ShareDialog shareDialog;
    private UpdateManager updater;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Must run after cacheSizeView and hideBottomBarSwitch are assigned, because the observer
     * writes the label and the tail of this method sets the switch.
     */
    private void loadCacheSize() {
        Observable.create(new ObservableOnSubscribe<String>() {
            // The emitter is handed to a TaskExecutor job, so the size is computed off the main
            // thread and observeOn moves the result back before the view is touched.
            @Override public void subscribe(final ObservableEmitter<String> emitter) {
                TaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        // The total is the size of Fresco's main disk cache plus the size of
                        // ApiUrls.cacheDir, formatted as text by formatFileSize.
                        String cacheSize = CommonUtils.formatFileSize(
                            Fresco.getImagePipelineFactory().getMainFileCache().getSize() + CommonUtils.getDirSize(
                                ApiUrls.cacheDir));
                        emitter.onNext(cacheSize);
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String cacheSize) {
                showCacheSize(cacheSize);
            }

            @Override
            public void onError(Throwable e) {

            }

            // An empty formatted size falls back to the literal "0KB", the same text handleCleared
            // shows after clearing.
            public void showCacheSize(String cacheSize){
                if(!TextUtils.isEmpty(cacheSize))
                cacheSizeView.setText(cacheSize);
                else
                    cacheSizeView.setText("0KB");
            }

            @Override
            public void onComplete() {

            }
        });
        // The updater is created here rather than in onCreate, so onDestroy and the rl_check click
        // rely on this method having run in onPostCreate.
        updater = new UpdateManager(this);
        // The switch reflects the stored preference, which the rl_hide_bottombar click later
        // flips.
        hideBottomBarSwitch.setChecked(NetworkUtils.isAutoHideBottombar(mContext));
    }

    public void logout() {
        // The dialog is not dismissed here; finish() ends the screen, and onPause dismisses the
        // dialog on the way out.
        progressDialog =
            CommonUtils.createProgressDialog(mContext, mContext.getString(R.string.msg_during_logout));
        progressDialog.show();
        UserManager.logout(mContext);
        // Reset after UserManager.logout so later requests get a fresh client instead of one built
        // for the signed-out session.
        HttpClientHolder.reset();
        finish();
    }

    /**
     * Clears Fresco's main disk cache and deletes ApiUrls.cacheDir off the main thread. The label
     * and dialog are updated back on the main thread. onPause also dismisses the dialog if the
     * user leaves first.
     */
    public void clearCache() {
        progressDialog =
            CommonUtils.createProgressDialog(mContext, mContext.getString(R.string.msg_during_clear));
        progressDialog.show();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override public void subscribe(final ObservableEmitter<Boolean> emitter) {
                TaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        Fresco.getImagePipelineFactory().getMainFileCache().clearAll();
                        CommonUtils.deleteRecursively(ApiUrls.cacheDir);
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                handleCleared(aBoolean);
            }

            @Override
            public void onError(Throwable e) {

            }

            // The label is set to "0KB" whatever value was emitted, since the job emits only true
            // after clearAll and deleteRecursively return.
            public void handleCleared(Boolean aBoolean){
                cacheSizeView.setText("0KB");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * One listener serves every row wired in onPostCreate and branches on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_clear_cache:
                    // Clearing is destructive, so it runs only from the confirmation dialog's
                    // positive button; the negative button just closes the dialog.
                    AlertDialog.Builder builder = ViewUtils.createDialogFromRes(mContext, 0, R.string.msg_alert_clear_cache);
                    builder.setPositiveButton(R.string.msg_posive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCache();
                        }
                    });
                    builder.setNegativeButton(R.string.msg_cancel, null);
                    builder.show();
                    break;
                case R.id.rl_check:
                    updater.checkUpdate(true);
                    break;
                case R.id.rl_hide_bottombar:
                    // Flips the stored value, not the switch's current state. For example, a
                    // stored false becomes true, is saved, is shown on the switch, and is sent to
                    // observers under TAG.
                    boolean isChecked = !NetworkUtils.isAutoHideBottombar(mContext);
                    NetworkUtils.setAutoHideBottombar(mContext, isChecked);
                    hideBottomBarSwitch.setChecked(isChecked);
                    ActivitySubjectImpl.getInstance().update(TAG, isChecked);
                    break;
                case R.id.tv_share_to_friends:
                    // Any dialog still showing is dismissed before it is replaced, so only one
                    // share dialog is open and onActivityResult reaches the newest.
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    shareDialog = new ShareDialog(mContext, "", "", -1,
                        mContext.getString(R.string.msg_setting_share_title));
                    shareDialog.setShareContent(true, mContext.getString(R.string.msg_setting_share_desc),
                        "http://www.appsite.example/app/");
                    shareDialog.setOwnerActivity(SettingActivity.this);
                    shareDialog.show();
                    break;
                case R.id.tv_rate:
                    CommonUtils.openMarket(mContext);
                    break;
                case R.id.tv_about:
                    AboutActivity.start(mContext);
                    break;
                case R.id.tv_logout:
                    // A signed-out user has nothing to log out of, so the button just closes the
                    // screen; onPostCreate normally hides this card in that state.
                    if (!UserManager.isLoggedIn(mContext)) {
                        finish();
                    } else {
                        AlertDialog.Builder mbuilder = ViewUtils.createDialogFromRes(mContext, 0, R.string.msg_alert_logout);
                        mbuilder.setPositiveButton(R.string.msg_posive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                }
                            });
                        mbuilder.setNegativeButton(R.string.msg_cancel, null);
                        mbuilder.show();
                    }
                    break;

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results come through even when no share dialog was opened; they are forwarded only once
        // shareDialog exists.
        super.onActivityResult(requestCode, resultCode, data);
        if (shareDialog != null) {
            shareDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the UpdateManager created in loadCacheSize.
        updater.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a progress dialog left by logout or clearCache from outliving the visible screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setTitle(R.string.msg_setting);
        super.onPostCreate(savedInstanceState);
        findViewById(R.id.rl_clear_cache).setOnClickListener(clickListener);
        findViewById(R.id.rl_check).setOnClickListener(clickListener);
        findViewById(R.id.tv_share_to_friends).setOnClickListener(clickListener);
        findViewById(R.id.tv_rate).setOnClickListener(clickListener);
        findViewById(R.id.tv_about).setOnClickListener(clickListener);
        findViewById(R.id.tv_logout).setOnClickListener(clickListener);
        findViewById(R.id.rl_hide_bottombar).setOnClickListener(clickListener);
        // Login state is read once here, so the logout card and its divider don't change if the
        // state changes while the screen is open.
        findViewById(R.id.card_logout).setVisibility(UserManager.isLoggedIn(mContext) ? View.VISIBLE : View.GONE);
        findViewById(R.id.diver_logout).setVisibility(UserManager.isLoggedIn(mContext) ? View.VISIBLE : View.GONE);
        hideBottomBarSwitch = (SwitchCompat) findViewById(R.id.switch_hide);
        cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
        // Called last because it uses the switch and label looked up just above.
        loadCacheSize();
    }
}

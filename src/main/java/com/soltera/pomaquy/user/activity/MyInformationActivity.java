/*
 * Shows and edits the signed-in user's profile: avatar, nickname, signature, sex, birthday,
 * address, phone and the WeChat, QQ and Weibo login bindings. onCreate registers a user observer
 * and creates the third-party binder; onPostCreate then sets up the action bar, finds the views
 * and wires the listeners, and the first refreshUserInfo call fills every row from UserManager.
 * Row taps open editing screens or dialogs. Edits made elsewhere come back through the observer,
 * and binding results come back through the binder callback. onDestroy unregisters the observer
 * and releases the binder.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.dialog.BottomDialog;
import com.soltera.pomaquy.dialog.DialogItem;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.BaseUserObserControl;
import com.soltera.pomaquy.user.obserber.UserObserver;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.Dialog.DateDialogFactory;
import com.soltera.pomaquy.view.Dialog.DatePicker;
import com.soltera.pomaquy.view.Dialog.DialogFactory;
import com.soltera.pomaquy.view.ViewUtils;

public class MyInformationActivity extends BaseActivity {
    private SimpleDraweeView avatarView;
    private TextView nickView, signatureView, wechatStatusView, qqStatusView, sinaStatusView, phoneView;
    /**
     * Created in onCreate, so it exists before bindListeners sets its callback in onPostCreate.
     * The same instance also receives forwarded activity results.
     */
    private ThirdPartyLogin thirdPartyBinder;
    /**
     * Holds the open unbind dialog so its click handler can dismiss it before calling unbind.
     */
    private Dialog unbindDialog;
    /**
     * Pixel width applied to the unbind dialog window. It stays 0 until bindListeners computes it.
     */
    private int dialogWidth;
    /**
     * Kept so the password item's click handler can close the sheet that contains it.
     */
    private BottomDialog bottomDialog;
    /**
     * Shared by the sex and birthday pickers, so opening either one first dismisses whichever of
     * the two is still showing.
     */
    private Dialog sexDialog;
    private TextView sexView;
    private TextView birthdayView;
    private TextView addressView;

    /**
     * Routes each profile row tap to its editor. The user info is read fresh on every tap, so the
     * binding and verification flags reflect the latest state.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserInfo2 userInfo = UserManager.getUserInfo(context);

            switch (v.getId()) {
                case R.id.rl_head:
                    MultiImageSelectorActivity.start(context, true);
                    break;
                case R.id.rl_nick:
                    MotifyNickNameActivity.start(context);
                    break;
                case R.id.rl_sex:
                    if (sexDialog != null && sexDialog.isShowing()) {
                        sexDialog.dismiss();
                    }
                    // The current gender value preselects the dialog. The choice updates the label
                    // at once and is then sent through both UserManager update and save calls.
                    sexDialog = DialogFactory.showSexDialog(context, new DialogFactory.GenderCallback() {
                        @Override
                        public void onSexSelected(boolean isMale) {
                            if (sexDialog != null) sexDialog.dismiss();
                            String sex = isMale ? "男" : "女";
                            sexView.setText(sex);
                            UserManager.updateSex(context, isMale);
                            UserManager.saveSex(context, sex);
                            sexView.setSelected(true);
                        }
                    }, userInfo.gender);
                    break;
                case R.id.rl_birthday:
                    if (sexDialog != null && sexDialog.isShowing()) {
                        sexDialog.dismiss();
                    }
                    sexDialog = DialogFactory.showDateDialog(context, new DateDialogFactory.DateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based and no parts are zero-padded. For example,
                            // year 1990, monthOfYear 0 and day 5 give "1990-1-5".
                            String birthday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                            birthdayView.setText(birthday);

                            UserManager.updateBirthday(context, birthday);
                            UserManager.saveBirthday(context, birthday);
                            birthdayView.setSelected(true);
                        }
                    });
                    break;
                case R.id.rl_address:
                    AddressActivity.start(context, 0);
                    break;
                case R.id.rl_sign:
                    MotifySigureNameActivity.start(context);
                    break;
                case R.id.rl_motify_phone:
                    //已绑定手机号码，使用修改操作
                    if (userInfo != null && userInfo.mobileVerified) {
                        MotifyPhoneActivity.start(context, 2);
                    } else {
                        //去绑定
                        RegisterActivity.start(context, 2);

                    }

                    MyInformationActivity.this.setActionIconColor(Color.WHITE);//设置图标

                    break;
                case R.id.rl_bind_wechat:
                    // A tap only starts a login when the account is not yet bound. Removing an
                    // existing binding is done by long press instead.
                    if (!userInfo.bindWeixin) {
                        thirdPartyBinder.loginWechat();
                    }

                    break;
                case R.id.rl_bind_qq:
                    if (!userInfo.bindQq) {
                        thirdPartyBinder.loginQq();
                    }

                    break;
                case R.id.rl_bind_sina:
                    if (!userInfo.bindWeibo) {
                        thirdPartyBinder.loginWeibo();
                    }
                    break;
            }
        }
    };
    /**
     * Offers to unbind a linked account only when the phone is verified or at least two bindings
     * are counted.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            UserInfo2 userInfo = UserManager.getUserInfo(context);
            // Without either condition, the long press does nothing.
            if (userInfo.mobileVerified || userInfo.bindCount >= 2) {
                switch (v.getId()) {
                    case R.id.rl_bind_wechat:
                        if (userInfo.bindWeixin) {
                            showUnbindDialog("weixin", "微信");
                        }

                        break;
                    case R.id.rl_bind_qq:
                        if (userInfo.bindQq) {
                            showUnbindDialog("qq", "QQ");
                        }

                        break;
                    case R.id.rl_bind_sina:
                        if (userInfo.bindWeibo) {
                            showUnbindDialog("weibo", "新浪微博");
                        }

                        break;
                }
            }

            // Returning false reports the long press as not consumed. On release the tap handler
            // can still run, but it does nothing for an account that is already bound.
            return false;
        }
    };

    /**
     * Receives profile changes made on other screens and updates the matching row. Empty values
     * are ignored, except for the signature, which falls back to the grey default text.
     */
    UserObserver userObserver = new BaseUserObserControl() {
        @Override
        public void motifyPhone(String phone) {
            if (!TextUtils.isEmpty(phone)) {
                phoneView.setText(CommonUtils.maskPhoneNumber(phone));
                phoneView.setTextColor(ContextCompat.getColor(context, R.color.color_little_title));
            }
        }

        @Override
        public void motifyName(String name) {
            if (!TextUtils.isEmpty(name)) {
                nickView.setText(name);
            }
        }

        @Override
        public void motifyHeadImage(String head) {
            if (!TextUtils.isEmpty(head)) {
                loadHeadImage(head);
            }
        }

        @Override
        public void motifySignature(String signature) {
            if (!TextUtils.isEmpty(signature)) {
                signatureView.setText(signature);
                signatureView.setTextColor(ContextCompat.getColor(context, R.color.color_little_title));
            } else {
                signatureView.setText(context.getString(R.string.msg_default_sign));
                signatureView.setTextColor(Color.parseColor("#bfbfbf"));
            }
        }

        @Override
        public void motifyAddresss(String address) {
            if (!TextUtils.isEmpty(address)) {
                addressView.setText(address);
                // Unlike the other callbacks, this one also stores the new address through
                // UserManager and marks the row as selected.
                UserManager.saveAddress(context, address);
                addressView.setSelected(true);
            }
        }

    };

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyInformationActivity.class);
        context.startActivity(intent);
    }

    /**
     * 加载头像
     */
    private void loadHeadImage(String url) {
        // A fresh hierarchy is built on every load, with the profile placeholder and circular
        // rounding. A later load therefore resets the placeholder and shape as well as the image.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).build();
        hierarchy.setPlaceholderImage(context.getResources().getDrawable(R.mipmap.ic_face_profile));
        hierarchy.setRoundingParams(RoundingParams.asCircle());

        avatarView.setHierarchy(hierarchy);

        // Passing the current controller as the old one lets Fresco reuse it rather than building
        // a new one from scratch.
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url))
                .setOldController(avatarView.getController())
                .build();
        avatarView.setController(draweeController);
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        // Must run before bindListeners, because refreshUserInfo writes to all of these fields.
        avatarView = (SimpleDraweeView) findViewById(R.id.img_head);
        nickView = (TextView) findViewById(R.id.tv_nick);
        signatureView = (TextView) findViewById(R.id.tv_sign);
        wechatStatusView = (TextView) findViewById(R.id.tv_wechat_bind_status);
        qqStatusView = (TextView) findViewById(R.id.tv_qq_bind_status);
        sinaStatusView = (TextView) findViewById(R.id.tv_sina_bind_status);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        sexView = (TextView) findViewById(R.id.tv_sex);
        birthdayView = (TextView) findViewById(R.id.tv_birthday);
        addressView = (TextView) findViewById(R.id.tv_address);
    }

    /**
     * 设置事件监听器
     */
    private void bindListeners() {
        findViewById(R.id.rl_head).setOnClickListener(clickListener);
        findViewById(R.id.rl_nick).setOnClickListener(clickListener);
        findViewById(R.id.rl_motify_phone).setOnClickListener(clickListener);
        findViewById(R.id.rl_bind_wechat).setOnClickListener(clickListener);
        findViewById(R.id.rl_bind_qq).setOnClickListener(clickListener);
        findViewById(R.id.rl_bind_sina).setOnClickListener(clickListener);
        findViewById(R.id.rl_sign).setOnClickListener(clickListener);
        findViewById(R.id.rl_sex).setOnClickListener(clickListener);
        findViewById(R.id.rl_birthday).setOnClickListener(clickListener);
        findViewById(R.id.rl_address).setOnClickListener(clickListener);
        // Only the three binding rows get long-press handling. Each row shares the same handler
        // with its tap action.
        findViewById(R.id.rl_bind_qq).setOnLongClickListener(longClickListener);
        findViewById(R.id.rl_bind_sina).setOnLongClickListener(longClickListener);
        findViewById(R.id.rl_bind_wechat).setOnLongClickListener(longClickListener);

        // Fills the views before the binder callback is set, so the first display does not depend
        // on any binding result.
        refreshUserInfo();
        int size = CommonUtils.dpToPx(context, 24.0F);
        ViewUtils.setActivityIcon(this, R.id.img_phone, R.raw.ic_phone_24px, Color.parseColor("#4caf50"), size);
        ViewUtils.setActivityIcon(this, R.id.img_wechat, R.raw.ic_wechat_24px, Color.parseColor("#51c332"), size);
        ViewUtils.setActivityIcon(this, R.id.img_qq, R.raw.ic_qq_profile_24px, Color.parseColor("#4fc3f7"), size);
        ViewUtils.setActivityIcon(this, R.id.img_sina, R.raw.ic_sina_24px, Color.parseColor("#e6162d"), size);

        // Each binding outcome re-reads the stored user info and redraws every row. A toast is
        // shown only for successful binds, not for unbinds.
        thirdPartyBinder.setCallback(new ThirdPartyLogin.LoginCallback() {

            @Override
            public void onWechatBound() {
                refreshUserInfo();
                Toast.makeText(context, R.string.msg_bind_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAccountUnbound(String account) {
                refreshUserInfo();
            }

            @Override
            public void onQqBound() {
                refreshUserInfo();
                Toast.makeText(context, R.string.msg_bind_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onWeiboBound() {
                refreshUserInfo();
                Toast.makeText(context, R.string.msg_bind_success, Toast.LENGTH_SHORT).show();
            }

        });

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Leaves a 32 dp margin on each side. For example, if dpToPx gives 96 px for 32 dp on a
        // 1080 px wide screen, the dialog is 1080 - 192 = 888 px wide.
        dialogWidth = displayMetrics.widthPixels - 2 * CommonUtils.dpToPx(context, 32.0F);
    }

    /**
     * Redraws every row from the stored user info and sets each row's selected state. The phone
     * state also sets the action icon colour.
     */
    private void refreshUserInfo() {
        UserInfo2 userInfo = UserManager.getUserInfo(context);
        loadHeadImage(userInfo.avatar);
        nickView.setText(userInfo.nickname);
        if (TextUtils.isEmpty(userInfo.description)) {
            signatureView.setText(context.getString(R.string.msg_default_sign));
            signatureView.setTextColor(Color.parseColor("#bfbfbf"));
        } else {
            signatureView.setTextColor(ContextCompat.getColor(context, R.color.color_little_title));
            signatureView.setText(userInfo.description);
        }
        sinaStatusView.setText(context.getString(userInfo.bindWeibo ? R.string.msg_bind : R.string.msg_un_bind));
        sinaStatusView.setSelected(userInfo.bindWeibo);
        wechatStatusView.setText(context.getString(userInfo.bindWeixin ? R.string.msg_bind : R.string.msg_un_bind));
        wechatStatusView.setSelected(userInfo.bindWeixin);
        qqStatusView.setText(context.getString(userInfo.bindQq ? R.string.msg_bind : R.string.msg_un_bind));
        qqStatusView.setSelected(userInfo.bindQq);

        // Translates the one-letter codes M, F and U into display labels, writing the result back
        // into the userInfo object. Values that match none of the codes are shown unchanged.
        if (userInfo.gender.equalsIgnoreCase("M")) {
            userInfo.gender = "男";
        } else if (userInfo.gender.equalsIgnoreCase("F")) {
            userInfo.gender = "女";
        } else if (userInfo.gender.equalsIgnoreCase("U")) {
            userInfo.gender = "未设置";
        }
        sexView.setText(userInfo.gender);
        birthdayView.setText(userInfo.birthday);
        addressView.setText(userInfo.area);

        // A row counts as selected unless its value is the not-set label. An empty birthday or
        // area therefore still counts as selected.
        sexView.setSelected(!"未设置".equals(userInfo.gender));
        birthdayView.setSelected(!"未设置".equals(userInfo.birthday));
        addressView.setSelected(!"未设置".equals(userInfo.area));
        // A known phone number is shown masked with a white action icon. Without one, the row
        // shows the unbound text and the icon is greyed.
        if (!TextUtils.isEmpty(userInfo.mobile)) {
            phoneView.setText(CommonUtils.maskPhoneNumber(userInfo.mobile));
            phoneView.setTextColor(ContextCompat.getColor(context, R.color.color_little_title));

            setActionIconColor(Color.WHITE);
        } else {
            setActionIconColor(Color.parseColor("#cecece"));

            phoneView.setText(context.getString(R.string.msg_un_bind));
            phoneView.setTextColor(Color.parseColor("#bfbfbf"));
        }
    }


    /**
     * type is the key passed to the binder's unbind call; sourceTitle only fills the message text.
     * The whole inflated view acts as the confirm button.
     */
    public void showUnbindDialog(final String type, String sourceTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_un_bind, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_dialog_msg);
        String msg = "解除" + sourceTitle + "登录绑定";
        textView.setText(msg);
        builder.setView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (unbindDialog != null && unbindDialog.isShowing()) {
                    unbindDialog.dismiss();
                }

                thirdPartyBinder.unbind(type);
            }
        });

        // The width can only be changed after show(), because the dialog's window attributes are
        // adjusted after it is displayed.
        unbindDialog = builder.show();
        WindowManager.LayoutParams params = unbindDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        unbindDialog.getWindow().setAttributes(params);
    }

    @Override
    public void showPasswordDialog() {
        DialogItem dialogItem = new DialogItem(context.getString(R.string.msg_motify_passwd));
        UserInfo2 userInfo = UserManager.getUserInfo(context);
        dialogItem.setTextColor(ContextCompat.getColor(context, userInfo.mobileVerified ? R.color.color_action_title : R.color.color_login_hint));

        if (userInfo.mobileVerified) {
            dialogItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindPasswdActivity.start(context, 2);
                    if (bottomDialog != null) {
                        bottomDialog.dismiss();
                    }
                }
            });
        }


        // A new sheet replaces the field on each call, so the item's dismiss acts on the sheet
        // built by the most recent call.
        bottomDialog = new BottomDialog(context);
        bottomDialog.addItem(dialogItem);
        bottomDialog.setShowCancel(true);
        bottomDialog.show(getAnchorView());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the binder can finish a third-party login that returns through an activity
        // result.
        thirdPartyBinder.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information);

        // When the user is not logged in, the activity is finished.
        boolean islogin = UserManager.isLoggedIn(context);

        if (!islogin) {
            finish();
        }

        // Registered here and removed in onDestroy, so the observer only updates views while this
        // activity is alive.
        UserObserverIml.getInstance().registerObserver(userObserver);
        thirdPartyBinder = new ThirdPartyLogin(this, 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserObserverIml.getInstance().removeObserver(userObserver);
        thirdPartyBinder.release();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The action bar layout, icon and title are set before super.onPostCreate runs. The views
        // are then found and wired only after it returns.
        setActionBarLayout(R.layout.actionbar_myinformation_layout);
        setActionBarIcon(true, R.raw.ic_more_24px, ContextCompat.getColor(context, R.color.color_nagivation_title));
        setTitle(R.string.msg_personl_information);
        super.onPostCreate(savedInstanceState);
        bindViews();
        bindListeners();
    }
}

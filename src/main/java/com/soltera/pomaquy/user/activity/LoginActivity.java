/*
 * Presents the phone-and-password sign-in screen and hands the WeChat, QQ and Weibo buttons to a
 * ThirdPartyLogin helper. onCreate builds the helper first, and onPostCreate then binds views and
 * attaches listeners, so the helper exists before any click or activity result reaches it. A phone
 * login encrypts the credentials with DesCrypto, using the device identifier, and posts them with
 * OkHttp. The asynchronous callback is wrapped in an RxJava Observable so the parsed UserInfo2
 * arrives on the main thread. Each successful path (password login, third-party callback, or a
 * loginSuccess event from the shared UserObserverIml) ends by finishing the activity, which slides
 * out downward.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.BaseUserObserControl;
import com.soltera.pomaquy.user.obserber.UserObserver;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.user.view.MyEditTextView;
import com.soltera.pomaquy.view.ViewUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */

public class LoginActivity extends BaseActivity {

    private MyEditTextView etPhone;
    private MyEditTextView etPasswd;
    private TextView tvForgetPasswd;
    private SimpleDraweeView imgLogo;
    private View tvLogin;

    /**
     * Created in onCreate and released in onDestroy; it receives forwarded activity results and
     * reports success through loginCallback.
     */
    private ThirdPartyLogin thirdPartyLogin;

    /**
     * Opens the screen with the bottom_to_top enter animation and no exit animation for the
     * caller; finish below plays the matching downward exit.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_to_top, 0);
    }

    @Override
    public void finish() {
        // overridePendingTransition must come right after finish to apply, so the screen leaves
        // with top_to_bottom whether it is closed by the icon, a login or an observer event.
        super.finish();
        overridePendingTransition(0, R.anim.top_to_bottom);
    }

    /**
     * These navigation overrides supply a close icon tinted grey, and onNavigationClick routes
     * through finish so the downward exit animation is used.
     */
    @Override
    public boolean hasNavigationIcon() {
        return true;
    }

    @Override
    public boolean tintNavigationIcon() {
        return true;
    }

    @Override
    public int getNavigationIconColor() {
        return Color.parseColor("#8a8a8a");
    }

    @Override
    public int getNavigationIcon() {
        return R.raw.ic_close_24px;
    }

    @Override
    public void onNavigationClick() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens launched by the third-party helper are passed on to it; this relies
        // on thirdPartyLogin having been created in onCreate.
        thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        thirdPartyLogin = new ThirdPartyLogin(this);
        setBackEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thirdPartyLogin.release();
        // Pairs with the registration in initListeners so the singleton observer list stops
        // referring to this activity once it is destroyed.
        UserObserverIml.getInstance().removeObserver(userObserver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setTitle(R.string.msg_login);
        super.onPostCreate(savedInstanceState);
        // initViews must run first because initListeners uses imgLogo, etPhone, etPasswd and
        // tvLogin.
        initViews();
        initListeners();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        etPhone = (MyEditTextView) findViewById(R.id.et_phone);
        etPasswd = (MyEditTextView) findViewById(R.id.et_passwd);
        tvForgetPasswd = (TextView) findViewById(R.id.tv_forget_passwd);
        imgLogo = (SimpleDraweeView) findViewById(R.id.img_logo);
        tvLogin = findViewById(R.id.tv_login);

        etPasswd.clearFocus();
        etPasswd.clearFocus();
    }

    /**
     * 初始化控件事件
     */
    private void initListeners() {
        thirdPartyLogin.setResultCallback(loginCallback);
        findViewById(R.id.tv_forget_passwd).setOnClickListener(clickListener);
        findViewById(R.id.tv_login).setOnClickListener(clickListener);
        findViewById(R.id.tv_register).setOnClickListener(clickListener);
        findViewById(R.id.rl_login_wechat).setOnClickListener(clickListener);
        findViewById(R.id.rl_login_qq).setOnClickListener(clickListener);
        findViewById(R.id.rl_login_sina).setOnClickListener(clickListener);
        // From here until onDestroy or a successful login, userObserver receives app-wide user
        // events.
        UserObserverIml.getInstance().registerObserver(userObserver);
        DraweeImageLoader.loadResImage(imgLogo, activity, R.mipmap.logo_xuanbiaoqing);
        etPasswd.addTextWatcher(textWatcher);
        etPhone.addTextWatcher(textWatcher);
        // Starts disabled; textWatcher enables it only once both fields are non-empty. Prefilling
        // the phone below fires the watcher, but the empty password keeps the button disabled.
        tvLogin.setEnabled(false);

        // All three social icons share one width: 24 dp converted to pixels by CommonUtils.dpToPx.
        int iconWidth = CommonUtils.dpToPx(activity, 24.0F);
        ViewUtils.setActivityIcon(this, R.id.img_login_wechat, R.raw.ic_wechat_login_36px,Color.WHITE, iconWidth);
        ViewUtils.setActivityIcon(this, R.id.img_login_qq,R.raw.ic_login_qq_36px,Color.WHITE, iconWidth);
        ViewUtils.setActivityIcon(this, R.id.img_login_sina,R.raw.ic_login_sina_36px,Color.WHITE, iconWidth);

        // A saved phone is prefilled only if it also passes the phone-number check, with the caret
        // placed after its last digit.
        String phone = UserManager.getSavedPhone(activity);
        if (!TextUtils.isEmpty(phone) && CommonUtils.isPhoneNumber(phone)) {
            etPhone.setText(phone);
            etPhone.setSelection(phone.length());
        }
    }

    /**
     * 登录
     */
    private void doLogin() {
        // Checks run in order (empty phone, bad phone format, empty password), and each failure
        // shows a toast and sends nothing. Both values are trimmed, so a password of only spaces
        // counts as empty.
        String phoneNumber = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(activity, R.string.msg_empty_phone, Toast.LENGTH_SHORT).show();
        } else if (!CommonUtils.isPhoneNumber(phoneNumber)) {
            Toast.makeText(activity, R.string.msg_error_phone, Toast.LENGTH_SHORT).show();
        } else {
            String pwd = etPasswd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(activity, R.string.msg_empty_passwd, Toast.LENGTH_SHORT).show();
            } else {
                // The identifier is the first argument to DesCrypto.encrypt for both username and
                // password, and it is also sent unencrypted as the imei field.
                String imei = CommonUtils.getDeviceIdentifier(activity);
                FormBody body = new FormBody.Builder()
                        .add("username", DesCrypto.encrypt(imei, phoneNumber).trim())
                        .add("password", DesCrypto.encrypt(imei, pwd).trim())
                        .add("imei", imei)
                        .build();
                Request request = new Request.Builder()
                        .url(ApiUrls.LOGIN_URL)
                        .post(body)
                        .build();
                // enqueue delivers its callback on an OkHttp background thread, and observeOn
                // moves onNext and onError to the main thread, where handleLogin saves data and
                // finishes the activity.
                Observable.create(new ObservableOnSubscribe<UserInfo2>() {
                    @Override
                    public void subscribe(ObservableEmitter<UserInfo2> emitter) {
                        HttpClientHolder.getInstance().getClient().newCall(request)
                                .enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        emitter.onError(e);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The whole body is read as a string, and
                                        // parseLoginResponse decides whether the stream emits a
                                        // user or an error.
                                        parseLoginResponse(response.body().string(), emitter);
                                    }
                                });
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<UserInfo2>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(UserInfo2 userInfo) {
                                handleLogin(userInfo);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Network failures and JSON parse errors both end here and show
                                // the same generic login-failed text through the helper.
                                thirdPartyLogin.showError(activity.getString(R.string.msg_login_faild));
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
    }

    /**
     * 处理登录结果
     */
    private void handleLogin(UserInfo2 userInfo) {
        // Saves the user, unregisters the observer and closes the screen, the same sequence
        // loginCallback uses for third-party logins.
        UserManager.saveUserInfo(activity, userInfo);
        UserObserverIml.getInstance().removeObserver(userObserver);
        finish();
    }

    /**
     * 解析登录的json
     */
    private void parseLoginResponse(String loginInfo, ObservableEmitter<UserInfo2> emitter) {
        // The response must contain a boolean status and a string msg, or a JSONException sends
        // onError. With status true, UserInfo2.parse reads the whole object and is emitted. With
        // status false, the server's msg is shown and the stream emits nothing further.
        try {
            JSONObject jsonObject = new JSONObject(loginInfo);
            boolean isSuccess = jsonObject.getBoolean("status");
            String msg = jsonObject.getString("msg");
            if (isSuccess) {
                emitter.onNext(UserInfo2.parse(jsonObject));
            } else {
                thirdPartyLogin.showError(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }

    /**
     * Receives the result of a WeChat, QQ or Weibo login from the helper and completes it like a
     * phone login.
     */
    ThirdPartyLogin.LoginResultCallback loginCallback = new ThirdPartyLogin.LoginResultCallback() {

        @Override
        public void onUserLoggedIn(UserInfo2 userInfo) {
            UserObserverIml.getInstance().removeObserver(userObserver);

            // 保存
            UserManager.saveUserInfo(activity, userInfo);
            finish();
        }
    };

    /**
     * Listens to user events broadcast through UserObserverIml; a loginSuccess event closes this
     * screen without saving anything here.
     */
    UserObserver userObserver = new BaseUserObserControl() {
        @Override
        public void loginSuccess(UserInfo2 userInfo) {
            finish();
        }

        @Override
        public void reLogin() {
            // Refills the phone field from storage on a relogin event; unlike initListeners it
            // skips the phone-format check, and an empty saved phone leaves the field untouched.
            String phone = UserManager.getSavedPhone(activity);
            if (TextUtils.isEmpty(phone)) {
                return;
            }
            etPhone.setText(phone);
            etPhone.setSelection(phone.length());
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shared by both fields, so every edit re-checks both. The check uses untrimmed text,
            // so whitespace enables the button even though doLogin later rejects it.
            if (TextUtils.isEmpty(etPhone.getText().toString())
                    || TextUtils.isEmpty(etPasswd.getText().toString())) {
                tvLogin.setEnabled(false);
            } else {
                tvLogin.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Routes every clickable view wired in initListeners. The three social buttons each
            // start a different provider flow on the helper.
            switch (v.getId()) {
                case R.id.tv_forget_passwd:
                    FindPasswdActivity.start(activity, 1);
                    break;
                case R.id.tv_login:
                    doLogin();
                    break;
                case R.id.rl_login_wechat:
                    thirdPartyLogin.loginWechat();
                    break;
                case R.id.rl_login_qq:
                    thirdPartyLogin.loginQq();
                    break;
                case R.id.rl_login_sina:
                    thirdPartyLogin.loginWeibo();
                    break;
                case R.id.tv_register:
                    RegisterActivity.start(activity, 1);
                    break;
            }
        }
    };
}

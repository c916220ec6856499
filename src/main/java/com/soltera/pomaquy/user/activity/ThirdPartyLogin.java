/*
 * Drives QQ, Weibo and WeChat sign-in, then sends the provider's token and profile to the app's
 * server, either to log in or to bind the account. Each provider has its own front half. QQ goes
 * through qqListener and QqUserInfoListener, Weibo through WeiboLoginListener and
 * weiboUserListener, and WeChat arrives as a broadcast caught by WechatLoginReceiver. All three
 * meet in requestLogin, whose response goes to handleLoginResponse or handleBindResponse depending
 * on mode. The network callbacks run on OkHttp threads and report back only by posting numbered
 * messages to handler, which does all UI work. The host must forward onActivityResult and call
 * release when finished.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogin {
    /**
     * Action of the broadcast that carries a WeChat login result into WechatLoginReceiver;
     * whatever sends it must use this same string.
     */
    public static String WECHAT_LOGIN_ACTION = "com.soltera.pomaquy.wechat.login";
    static String LOG_TAG = "ShareImpl";
    Tencent tencent;
    /**
     * Set when the QQ login completes and read by the handler's case 0, so it must be populated
     * before that message is handled.
     */
    QqAuthInfo qqAuthInfo;
    private AuthInfo authInfo;
    private SsoHandler ssoHandler;
    private Oauth2AccessToken weiboToken;
    /**
     * Raw Weibo token string saved in WeiboLoginListener and passed to requestLogin once the Weibo
     * profile arrives.
     */
    private String weiboAccessToken;
    private WeiboLoginListener weiboListener;
    LoginCallback callback;
    Activity activity;
    /**
     * Replaced by every showProgress or unbindRequest call; every handler message dismisses
     * whichever dialog is current.
     */
    AlertDialog progressDialog;
    Context context;
    LoginResultCallback resultCallback;
    private WechatLoginReceiver wechatReceiver;
    /**
     * 1 posts to the login endpoint and parses the reply with handleLoginResponse; any other value
     * posts to the bind endpoint and uses handleBindResponse.
     */
    private int mode = 1;

    /**
     * Registers a broadcast receiver on the activity, so each instance needs a matching release
     * call.
     */
    public ThirdPartyLogin(Activity mActivity) {
        this.context = mActivity;
        this.activity = mActivity;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.context);
        initAuth();
        registerWechatReceiver();

    }

    /**
     * Runs the one-argument constructor first, so the receiver and auth objects exist before mode
     * is set.
     */
    public ThirdPartyLogin(Activity mActivity, int mode) {
        this(mActivity);
        this.mode = mode;
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that builds this object,
     * normally the UI thread. Background callbacks therefore post here instead of touching views
     * directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    Logger.debug(LOG_TAG, "tree json:" + msg.obj);
                    // Case 0 carries the QQ profile JSON from QqUserInfoListener. A missing key
                    // throws, which is only printed, so no login request is made.
                    JSONObject json = (JSONObject) msg.obj;
                    try {
                        String nickname = json.getString("nickname").trim();
                        String avatar = json.getString("figureurl_qq_1");
                        String avatarHd = json.getString("figureurl_qq_2");
                        String genderStr = json.getString("gender");
                        // Gender defaults to U and becomes M or F only when the text matches one
                        // of the two recognized values.
                        String sex = "U";
                        if (genderStr.equalsIgnoreCase("男")) {
                            sex = "M";
                        } else if (genderStr.equalsIgnoreCase("女")) {
                            sex = "F";
                        }
                        requestLogin(qqAuthInfo.accessToken, "qq", qqAuthInfo.openId, nickname, avatar, avatarHd, sex, "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Cases 1 and 2, QQ profile error and cancel, only get the progress dismissal done
                // above the switch.
                case 1:
                    break;
                case 2:
                    break;
                // Case 3 reports a login reply that could not be parsed as JSON.
                case 3:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, R.string.msg_login_faild, Toast.LENGTH_SHORT).show();
                    break;
                // Cases 4 to 6 tell the LoginCallback which provider was bound; handleBindResponse
                // has already recorded it through UserManager.
                case 4:
                    if (callback != null) {
                        callback.onWechatBound();
                    }
                    break;
                case 5:
                    if (callback != null) {
                        callback.onQqBound();
                    }
                    break;
                case 6:
                    if (callback != null) {
                        callback.onWeiboBound();
                    }
                    break;
                case 7:
                    // Case 7 hands a successfully parsed and saved user to the
                    // LoginResultCallback.
                    UserInfo2 user = (UserInfo2) msg.obj;
                    if (user != null && resultCallback != null) {
                        resultCallback.onUserLoggedIn(user);
                    }
                    break;
                case 8:
                    // Case 8 toasts a ready-made string; empty or null text is dropped without a
                    // toast.
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 9:
                    // Case 9 exists only to close the progress dialog, which the check above the
                    // switch has already dismissed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 10:
                    // Case 10 reports a finished unbind, carrying the type string that was passed
                    // to unbind.
                    String unbindType = (String) msg.obj;
                    if (callback != null) {
                        callback.onAccountUnbound(unbindType);
                    }
                    break;
                case 11:
                    // Case 11 is sent when a bind reply carries code 10001; it shows the
                    // expired-login text and logs the user out.
                    Toast.makeText(context, R.string.msg_login_expired, Toast.LENGTH_SHORT).show();
                    UserManager.logout(activity);
                    break;
            }
        }
    };
    /**
     * Receives the Weibo user profile requested in WeiboLoginListener. Any SDK error or empty
     * reply only closes the progress dialog.
     */
    RequestListener weiboUserListener = new RequestListener() {

        @Override
        public void onWeiboException(WeiboException e) {
            handler.sendEmptyMessage(9);
        }

        @Override
        public void onComplete(String response) {
            // A body of "{}" counts as no profile, the same as an empty string.
            if (!TextUtils.isEmpty(response) && !response.equals("{}")) {
                User weiboUser = null;
                if (!TextUtils.isEmpty(response)) {
                    weiboUser = User.parse(response);
                    String sex = "U";
                    // Weibo's gender codes pass through only when they are M or F; anything else
                    // is sent as U.
                    if (weiboUser.gender.equalsIgnoreCase("M")) {
                        sex = "M";
                    } else if (weiboUser.gender.equalsIgnoreCase("F")) {
                        sex = "F";
                    }
                    // screen_name becomes the username and avatar_large becomes the HD avatar.
                    requestLogin(weiboAccessToken, "weibo", weiboUser.idstr, weiboUser.screen_name, weiboUser.profile_image_url, weiboUser.avatar_large, sex, "");
                }

            } else {
                Logger.debug(LOG_TAG, "tree this is 登录失败");
                handler.sendEmptyMessage(9);
            }
        }
    };

    /**
     * Reads status, msg and code from a bind reply. On success it records the binding through
     * UserManager and posts 6, 5 or 4 for weibo, qq or weixin.
     */
    private void handleBindResponse(String type, String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            boolean status = jsonObj.getBoolean("status");
            String msg = jsonObj.getString("msg");
            // The dialog is closed before code is read, so a reply without code still closes it
            // before the catch below reports failure.
            handler.sendEmptyMessage(9);
            int errCode = jsonObj.getInt("code");
            if (status) {
                if (type.equals("weibo")) {
                    UserManager.bindWeibo(context);
                    handler.sendEmptyMessage(6);
                } else if (type.equals("qq")) {
                    UserManager.bindQq(context);
                    handler.sendEmptyMessage(5);
                } else if (type.equals("weixin")) {
                    UserManager.bindWechat(context);
                    handler.sendEmptyMessage(4);
                }
            } else {
                // On failure, code 10001 ends the flow with the expired-session message instead of
                // showing the server text.
                if (errCode == 10001) {
                    handler.sendEmptyMessage(11);
                    return;
                }
                // An empty server message falls back to the generic bind-failed text.
                if (TextUtils.isEmpty(msg)) {
                    msg = context.getString(R.string.msg_bind_faild);
                }
                handler.sendMessage(Message.obtain(handler, 8, msg));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing field or malformed body produces the same generic bind-failed toast.
            handler.sendMessage(Message.obtain(handler, 8, context.getString(R.string.msg_bind_faild)));
        }
    }

    /**
     * Parses the login reply, stores the provider token and id, then reports success or failure
     * through the handler.
     */
    private void handleLoginResponse(String accessToken, String from, String oauthId, String json) {
        Logger.debug(LOG_TAG, "tree this is json:" + json);
        UserInfo2 user = null;
        try {
            user = UserInfo2.parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(LOG_TAG, "tree this is json e:" + e.toString());
            // Unparseable JSON ends here with message 3, so the token is not stored.
            handler.sendEmptyMessage(3);
            return;
        }
        handler.sendEmptyMessage(9);
        // Tokens are saved in the "oauth" preferences under provider-specific keys, even when the
        // server later reports failure. Empty values are skipped so older stored values are kept.
        SharedPreferences spf = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = spf.edit();
        if (from.equalsIgnoreCase("qq")) {
            if (!TextUtils.isEmpty(accessToken)) edit.putString("QQaccessToken", accessToken);
            if (!TextUtils.isEmpty(oauthId)) edit.putString("QQremoteUserId", oauthId);
        } else if (from.equalsIgnoreCase("weibo")) {
            if (!TextUtils.isEmpty(accessToken)) edit.putString("SiNaaccessToken", accessToken);
            if (!TextUtils.isEmpty(oauthId)) edit.putString("SiNaUserId", oauthId);
        } else if (from.equalsIgnoreCase("weixin")) {
            if (!TextUtils.isEmpty(accessToken)) edit.putString("WeiChatccessToken", accessToken);
            if (!TextUtils.isEmpty(oauthId)) edit.putString("WeiChatUserId", oauthId);
        }
        // commit writes synchronously; this runs on the OkHttp thread, so the UI is not blocked.
        edit.commit();
        // A parsed user with success false shows the server's result message when it has one, else
        // the generic login-failed text.
        if (user == null || !user.success) {
            Logger.debug(LOG_TAG, "tree this 登录失败");
            String tipMsg;
            if (user != null && !TextUtils.isEmpty(user.result.message)) {
                tipMsg = user.result.message;
            } else {
                tipMsg = context.getString(R.string.msg_login_faild);
            }
            handler.sendMessage(Message.obtain(handler, 8, tipMsg));
        } else {
            // The user is saved before message 7 is posted, so the result callback can read the
            // stored user.
            UserManager.saveUser(context, user);
            handler.sendMessage(handler.obtainMessage(7, user));

        }
    }

    /**
     * Shared last step for all three providers. Every profile field is encrypted with DesCrypto,
     * keyed by the device identifier. That identifier is also sent unencrypted as imei, presumably
     * so the server can decrypt the fields.
     */
    final void requestLogin(final String accessToken, final String from, final String oauthId, String nickname, String iconUrl, String iconUrlHd, String sex,
                            String weixinUnionId) {
        // Only the WeChat path opens its dialog here. QQ and Weibo have already called
        // showProgress earlier in their flows.
        if ("weixin".equals(from)) {
            showProgress();
        }
        // Without a network, the toast is shown and message 9 closes any dialog opened above.
        if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(9);
        } else {
            String localImeil = CommonUtils.getDeviceIdentifier(context);
            FormBody.Builder formEncodingBuilder = new FormBody.Builder()
                    .add("access_token", DesCrypto.encrypt(localImeil, accessToken))
                    .add("from", DesCrypto.encrypt(localImeil, from))
                    .add("username", DesCrypto.encrypt(localImeil, nickname.trim()))
                    .add("oauth_id", DesCrypto.encrypt(localImeil, oauthId))
                    .add("avatar", DesCrypto.encrypt(localImeil, iconUrl))
                    .add("avatarhd", DesCrypto.encrypt(localImeil, iconUrlHd))
                    .add("device", DesCrypto.encrypt(localImeil, "android"));
            // The WeChat union id is added only for the "weixin" source; other providers pass an
            // empty string that is never sent.
            if (from.equals("weixin")) {
                formEncodingBuilder.add("unionid", DesCrypto.encrypt(localImeil, weixinUnionId));
            }
            formEncodingBuilder.add("imei", localImeil);
            // mode picks both the endpoint here and the reply parser in onResponse below.
            Request request = new Request.Builder()
                    .url(mode == 1 ? ApiUrls.LOGIN_URL : ApiUrls.BIND_URL)
                    .post(formEncodingBuilder.build())
                    .build();
            // enqueue runs the callbacks off the UI thread, which is why they reach the UI only
            // through handler messages.
            HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.sendMessage(Message.obtain(handler, 8, context.getString(mode == 1 ? R.string.msg_login_faild : R.string.msg_bind_faild)));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read in full as a string before the mode decides which parser
                    // receives it.
                    String json = response.body().string();
                    if (mode == 1) {
                        handleLoginResponse(accessToken, from, oauthId, json);
                    } else {
                        handleBindResponse(from, json);
                    }
                }
            });
        }
    }

    /**
     * Plain holder for the two QQ values that case 0 needs when building the login request.
     */
    static class QqAuthInfo {
        public String accessToken;
        public String openId;
    }

    /**
     * Base QQ listener that casts each successful result to JSONObject and passes it to
     * onJsonComplete. Cancel and error are only logged.
     */
    class BaseQqListener implements IUiListener {

        @Override
        public void onCancel() {
            Logger.debug(LOG_TAG, "tree this is onCancel");
        }

        protected void onJsonComplete(JSONObject json) {

        }

        @Override
        public void onComplete(Object obj) {
            onJsonComplete((JSONObject) obj);

        }

        @Override
        public void onError(UiError e) {
            Logger.debug(LOG_TAG, "tree this is error:" + e.errorMessage);
        }

    }

    /**
     * First stage of QQ login: receives the auth JSON, installs its token on tencent, and asks for
     * the user's simple profile.
     */
    IUiListener qqListener = new BaseQqListener() {
        @Override
        protected void onJsonComplete(final JSONObject response) {
            // Null, empty or "{}" results are only logged, so the flow stops with no dialog and no
            // message.
            if (response != null && !TextUtils.isEmpty(response.toString()) && !response.toString().equals("{}")) {
                Logger.debug(LOG_TAG, "tree this is from qq");
                saveTencentToken(response);
                // getUserInfo uses the token that saveTencentToken just installed. Its result
                // returns through QqUserInfoListener as handler message 0.
                new UserInfo(context, tencent.getQQToken()).getUserInfo(new QqUserInfoListener(context, "get_simple_userinfo"));
                // The openid and access_token here are the values case 0 later sends to the
                // server.
                qqAuthInfo = new QqAuthInfo();
                try {
                    qqAuthInfo.openId = response.getString("openid");
                    qqAuthInfo.accessToken = response.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug(LOG_TAG, "tree this is 登录失败");
            }
        }
    };


    /**
     * Second stage of QQ login: turns the profile callbacks into handler messages 0, 1 and 2 so
     * they are handled on the handler's thread.
     */
    class QqUserInfoListener implements IUiListener {
        private Context context;

        private boolean finished;

        public QqUserInfoListener(Context context, String msg) {
            this.context = context;
            // The dialog opens when the listener is built, before the profile request is sent.
            showProgress();
        }

        public void onCancel() {
            if (!finished) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onComplete(Object obj) {
            if (!finished) {
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = obj;
                handler.sendMessage(msg);
                Logger.debug(LOG_TAG, "tree this is respone:" + obj.toString());
            }

        }

        @Override
        public void onError(UiError obj) {
            if (!finished) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * Posts the provider type to the unbind endpoint, sent in plain form, unlike the login fields.
     * It reports back through handler messages 8, 9 and 10.
     */
    private void unbindRequest(final String type) {
        // Any dialog already showing is closed first, because progressDialog is about to be
        // replaced by the unbinding dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        FormBody formBody = new FormBody.Builder()
                .add("type", type)
                .build();
        Request request = new Request.Builder()
                .url(ApiUrls.UNBIND_URL)
                .post(formBody)
                .build();
        progressDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_unbind));
        progressDialog.show();
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendMessage(Message.obtain(handler, 8, context.getString(R.string.msg_unbind_faild)));
                handler.sendEmptyMessage(9);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is closed first, so every outcome below, including a JSON error,
                // leaves it dismissed.
                handler.sendEmptyMessage(9);
                String json = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    boolean status = jsonObj.getBoolean("status");
                    String msg = jsonObj.getString("msg");
                    // On success the local binding is cleared through UserManager, then message 10
                    // notifies the callback and message 8 shows the server's text.
                    if (status) {
                        if ("weixin".equals(type)) {
                            UserManager.unbindWechat(context);
                        } else if ("weibo".equals(type)) {
                            UserManager.unbindWeibo(context);
                        } else if ("qq".equals(type)) {
                            UserManager.unbindQq(context);
                        }
                        handler.sendMessage(Message.obtain(handler, 10, type));
                        handler.sendMessage(Message.obtain(handler, 8, msg));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 8, context.getString(R.string.msg_unbind_faild)));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendMessage(Message.obtain(handler, 8, context.getString(R.string.msg_unbind_faild)));
                }
            }
        });
    }

    /**
     * Builds the Weibo auth objects with the redirect address and permission scopes. ssoHandler is
     * reused by loginWeibo and onActivityResult.
     */
    private void initAuth() {
        authInfo = new AuthInfo(context, "YOUR_WEIBO_APP_KEY", "http://app.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        weiboListener = new WeiboLoginListener();
        weiboToken = AccessTokenKeeper.readAccessToken(context);
        ssoHandler = new SsoHandler(activity, authInfo);
    }

    /**
     * The receiver is registered on the activity context and stays active until release
     * unregisters it.
     */
    private void registerWechatReceiver() {
        wechatReceiver = new WechatLoginReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WECHAT_LOGIN_ACTION);
        context.registerReceiver(wechatReceiver, intentFilter);
    }

    /**
     * Starts QQ login only when there is network and no valid session. With a session still valid
     * from earlier, nothing happens.
     */
    public void loginQq() {
        if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
        } else if (!tencent.isSessionValid()) {
            tencent.login(activity, "all", qqListener);
        }
    }

    /**
     * Both SDKs return through the activity result. QQ's request code goes to Tencent with
     * qqListener, and every other code goes to the Weibo SSO handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101 is the QQ login request code
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        } else {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }


    public void setResultCallback(LoginResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Routes through message 8, so it can be called from any thread, and an empty message produces
     * no toast.
     */
    public void showError(String message) {
        handler.sendMessage(Message.obtain(handler, 8, message));
    }

    /**
     * Installs the token and openid on tencent only when all three values are non-empty. A missing
     * key throws before anything is set and is swallowed.
     */
    public void saveTencentToken(JSONObject jsonObject) {
        try {
            //获取各种需要的值，如token，userid
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sends the WeChat auth request through the application's shared API object. The result does
     * not come back here; it arrives later as a WECHAT_LOGIN_ACTION broadcast.
     */
    public void loginWechat() {
        if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
        } else if (!MyApplication.getInstance().getWxApi().isWXAppInstalled()) {
            Toast.makeText(context, R.string.msg_un_install_wechat, Toast.LENGTH_SHORT).show();
        } else {

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            MyApplication.getInstance().getWxApi().sendReq(req);
        }
    }

    /**
     * Checks the network before unbindRequest opens its dialog, so the offline case shows only a
     * toast.
     */
    public void unbind(String type) {
        if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
        } else {
            unbindRequest(type);
        }
    }

    /**
     * Receives the server's user after a successful login in mode 1.
     */
    public interface LoginResultCallback {
        void onUserLoggedIn(UserInfo2 user);
    }

    /**
     * Receives bind and unbind outcomes; bind notifications are sent only when mode is not 1.
     */
    public interface LoginCallback {
        void onWechatBound();

        void onQqBound();

        void onWeiboBound();

        void onAccountUnbound(String type);
    }

    /**
     * Finishes WeChat login. It expects a serialized UserInfo2 in "_user" along with the token,
     * open id and union id extras, and ignores null intents, other actions and broadcasts without
     * a user.
     */
    private class WechatLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(WECHAT_LOGIN_ACTION)) {
                UserInfo2 user = (UserInfo2) intent.getSerializableExtra("_user");
                if (user != null) {
                    String accessToken = intent.getStringExtra("_access_token");
                    String openId = intent.getStringExtra("_open_id");
                    String unionId = intent.getStringExtra("_unionid");
                    // The single WeChat avatar is used for both avatar fields, and the gender is
                    // sent as received.
                    requestLogin(accessToken, "weixin", openId, user.nickname, user.avatar, user.avatar, user.gender, unionId);
                }
            }
        }
    }

    public void loginWeibo() {
        if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
        } else {
            // The result comes back through onActivityResult into ssoHandler, then to
            // weiboListener.
            ssoHandler.authorize(weiboListener);
        }
    }
 /**
  * Balances the constructor's registerReceiver and drops pending toast messages 8 and 3. It also
  * logs out of the QQ session, so the next loginQq starts a fresh QQ login.
  */
 public void release(){
     context.unregisterReceiver(wechatReceiver);
     handler.removeMessages(8);
     handler.removeMessages(3);
     if(tencent!=null){
         tencent.logout(context);
     }
 }
    /**
     * First stage of Weibo login: stores a valid token, then asks for the user's profile, which
     * weiboUserListener handles.
     */
    private class WeiboLoginListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
            Logger.debug(LOG_TAG, "tree SinaWeiboAuthListener");
            if (token != null && token.isSessionValid()) {
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(context, token);

                // Kept so requestLogin can send the raw token once the profile arrives.
                weiboAccessToken = token.getToken();
                showProgress();
                // The token is read back from storage and its uid is parsed as a long id for
                // UsersAPI.show.
                Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
                if (accessToken != null && accessToken.isSessionValid()) {
                    UsersAPI usersApi = new UsersAPI(context, "YOUR_WEIBO_APP_KEY", accessToken);
                    usersApi.show(Long.parseLong(accessToken.getUid()), weiboUserListener);
                }
            }
        }

        @Override
        public void onCancel() {
            Logger.debug(LOG_TAG, "tree onCancel");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Replaces progressDialog with a new dialog whose text depends on mode: logging in for 1,
     * binding otherwise. Any handler message closes it.
     */
    protected void showProgress() {
        progressDialog = CommonUtils.createProgressDialog(context, context.getString(mode == 1 ? R.string.msg_during_logining : R.string.msg_during_binding));
        progressDialog.show();
    }
}

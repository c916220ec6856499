// Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect): only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports QQ as installed. login answers the listener on the main thread with a token for the app id;
 * shareToQQ keeps what it was sent in lastShare and answers with ret 0.
 */
public class Tencent {

    /** The last share parameters sent, for whoever needs to see what reached QQ. */
    public static Bundle lastShare;

    private final QQToken token;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Results reach the listener straight from login, so no activity result is pending here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return true;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        // The openid is made here from the hashes of the app id and the scope. The OR with
        // 0x10000000 sets a high bit, so each half always prints as 8 hex digits, and a given pair
        // always gets the same 16-digit id. The real SDK instead receives the openid from QQ.
        final String openId = Integer.toHexString(token.getAppId().hashCode() | 0x10000000)
                + Integer.toHexString(scope.hashCode() | 0x10000000);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onComplete(new JSONObject()
                            .put("ret", 0)
                            .put("openid", openId)
                            .put("access_token", Long.toHexString(System.nanoTime()))
                            .put("expires_in", "7776000"));
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage()));
                }
            }
        });
        return 0;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public void shareToQQ(Activity activity, final Bundle params, final IUiListener listener) {
        lastShare = params;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete("{\"ret\":0}");
            }
        });
    }
}

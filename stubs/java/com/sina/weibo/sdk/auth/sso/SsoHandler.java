// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/** Authorizes at once: the listener gets, on the main thread, a token and uid for the app key. */
public class SsoHandler {

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        // The uid here comes from the app key's hash, so every sign-in gets the same uid, where
        // Weibo returns the signed-in account's own uid.
        values.putString("uid", String.valueOf(1000000000L + (authInfo.getAppKey().hashCode() & 0x7fffffff)));
        values.putString("access_token", "2.00" + Long.toHexString(System.nanoTime()));
        values.putString("expires_in", "157679999");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The answer reaches the listener straight from authorize, so no activity result is awaited here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}

// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

    private final Oauth2AccessToken token;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken token) {
        this.token = token;
    }

    /** Answers on the main thread with the profile JSON of the user uid, or an exception without a session. */
    public void show(final long uid, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()) {
                    listener.onWeiboException(new WeiboException("auth faild!"));
                    return;
                }
                try {
                    // The profile here is made up from uid, with gender always "f", where the SDK
                    // fetches the account's real profile from Weibo's servers.
                    listener.onComplete(new JSONObject()
                            .put("id", uid)
                            .put("idstr", String.valueOf(uid))
                            .put("screen_name", "weibo_" + uid)
                            .put("gender", "f")
                            .put("profile_image_url", "http://tva.sinaimg.example/50/" + uid + ".jpg")
                            .put("avatar_large", "http://tva.sinaimg.example/180/" + uid + ".jpg")
                            .toString());
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                }
            }
        });
    }
}

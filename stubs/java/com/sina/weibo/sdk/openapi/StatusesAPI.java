// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** upload keeps the text and image path it was sent in lastStatus/lastImagePath, as if posted. */
public class StatusesAPI {

    /** The last status posted, for whoever needs to see what reached Weibo. */
    public static String lastStatus;
    public static String lastImagePath;

    private final Oauth2AccessToken token;

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken token) {
        this.token = token;
    }

    /** Answers on the main thread with the new status, or an exception without a session or image file. */
    public void upload(final String status, final String imagePath, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()) {
                    listener.onWeiboException(new WeiboException("auth faild!"));
                    return;
                }
                if (imagePath == null || !new File(imagePath).isFile()) {
                    listener.onWeiboException(new WeiboException("no image at " + imagePath));
                    return;
                }
                // Nothing goes over the network here. The SDK posts the status to Weibo's servers
                // and answers with Weibo's full status JSON, not this three-field object.
                lastStatus = status;
                lastImagePath = imagePath;
                try {
                    listener.onComplete(new JSONObject()
                            .put("id", System.currentTimeMillis())
                            .put("text", status)
                            .put("uid", token.getUid())
                            .toString());
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                }
            }
        });
    }
}

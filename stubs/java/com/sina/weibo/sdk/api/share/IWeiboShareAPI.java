// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

/** Reports Weibo as installed; a message sent is kept in lastRequest, as if Weibo had taken it. */
public class IWeiboShareAPI {

    private final String appKey;
    private boolean registered;

    /** The last request sent, for whoever needs to see what reached Weibo. */
    public SendMessageToWeiboRequest lastRequest;

    IWeiboShareAPI(String appKey) {
        this.appKey = appKey;
    }

    public boolean isWeiboAppInstalled() {
        return true;
    }

    public boolean isWeiboAppSupportAPI() {
        return true;
    }

    /**
     * Registration here only checks that the key is not null, where the SDK registers the key with
     * the installed Weibo app.
     */
    public boolean registerApp() {
        registered = appKey != null;
        return registered;
    }

    public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
        if (!registered) {
            return false;
        }
        lastRequest = request;
        return true;
    }
}

// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;

    /**
     * Only the app key is kept here, where the SDK also keeps the redirect URL and scope for
     * sign-in.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}

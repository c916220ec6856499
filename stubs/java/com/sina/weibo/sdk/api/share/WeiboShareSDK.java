// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    /**
     * The context is ignored here, where the SDK keeps it to reach the Weibo app.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI(appKey);
    }
}

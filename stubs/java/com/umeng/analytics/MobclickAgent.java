// Stand-in for the Umeng analytics SDK: page timing calls are accepted and nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {}

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

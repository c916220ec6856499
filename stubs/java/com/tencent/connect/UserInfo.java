// Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect): only the members this app calls.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Answers on the main thread with the profile of the signed-in user, or an error without a session. */
    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!token.isSessionValid()) {
                    listener.onError(new UiError(100030, "no valid session"));
                    return;
                }
                try {
                    String id = token.getOpenId();
                    // The nickname here is built from the first eight characters of the open id,
                    // and the gender is always 男, where the SDK fetches the user's real profile
                    // from QQ's servers.
                    listener.onComplete(new JSONObject()
                            .put("ret", 0)
                            .put("nickname", "qq_" + id.substring(0, 8))
                            .put("gender", "男")
                            .put("figureurl_qq_1", "http://qzapp.qlogo.example/" + id + "/40")
                            .put("figureurl_qq_2", "http://qzapp.qlogo.example/" + id + "/100"));
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage()));
                }
            }
        });
    }
}

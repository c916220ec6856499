// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * Reports WeChat as installed. A share request is kept in lastReq, as if WeChat had taken it. A
 * sign-in request is answered the way WeChat answers: it starts the app's wxapi.WXEntryActivity,
 * whose handleIntent call hands it a SendAuth.Resp.
 */
public class IWXAPI {

    private static final String EXTRA_CODE = "_wxapi_sendauth_resp_code";
    private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";
    private static final String EXTRA_OPEN_ID = "_wxapi_baseresp_openid";
    private static final String EXTRA_USER_NAME = "_wxapi_sendauth_resp_username";

    private final Context context;
    private final String appId;
    private boolean registered;

    /** The last request sent, for whoever needs to see what reached WeChat. */
    public BaseReq lastReq;

    IWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean registerApp(String appId) {
        registered = appId != null && appId.equals(this.appId);
        return registered;
    }

    public boolean isWXAppInstalled() {
        return true;
    }

    public boolean sendReq(BaseReq req) {
        if (!registered) {
            return false;
        }
        lastReq = req;
        if (req instanceof SendAuth.Req) {
            // The open id here comes from the app id's hash, so it is the same for every sign-in,
            // where WeChat gives each user their own open id.
            String openId = "wx" + Integer.toHexString(appId.hashCode());
            Intent intent = new Intent()
                    .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                    .putExtra(EXTRA_CODE, "code" + Long.toHexString(System.currentTimeMillis()))
                    .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state)
                    .putExtra(EXTRA_OPEN_ID, openId)
                    .putExtra(EXTRA_USER_NAME, "wechat_" + openId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    /** Hands the answer carried by an intent this class started to the handler; false for any other intent. */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
            return false;
        }
        // Every intent handled here yields a successful SendAuth.Resp, where WeChat also delivers
        // share results and error codes through handleIntent.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.openId = intent.getStringExtra(EXTRA_OPEN_ID);
        resp.code = intent.getStringExtra(EXTRA_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        resp.userName = intent.getStringExtra(EXTRA_USER_NAME);
        handler.onResp(resp);
        return true;
    }
}

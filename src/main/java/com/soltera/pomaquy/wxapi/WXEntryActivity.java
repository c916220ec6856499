/*
 * Passes its start intent to the application's IWXAPI, which calls onReq or onResp on this
 * handler, and then finishes. onResp acts only on a successful SendAuth response. It builds a
 * UserInfo2 with the response's user name, an empty avatar and gender "U", and broadcasts it with
 * the auth code and open id for ThirdPartyLogin to receive.
 */
package com.soltera.pomaquy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.user.activity.ThirdPartyLogin;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

/**
 * WeChat starts this screen with its answer. A granted sign-in is handed on to ThirdPartyLogin
 * through the WECHAT_LOGIN_ACTION broadcast; the screen closes at once either way.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().getWxApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types and any error or cancel code send no broadcast.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            UserInfo2 user = new UserInfo2();
            user.nickname = auth.userName;
            user.avatar = "";
            user.gender = "U";
            sendBroadcast(new Intent(ThirdPartyLogin.WECHAT_LOGIN_ACTION)
                    .putExtra("_user", user)
                    .putExtra("_access_token", auth.code)
                    .putExtra("_open_id", resp.openId)
                    .putExtra("_unionid", resp.openId));
        }
    }
}

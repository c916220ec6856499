// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): only the members this app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}

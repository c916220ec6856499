// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): only the members this app calls.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
    public String openId;
}

// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): only the members this app calls.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
        public String userName;
    }
}

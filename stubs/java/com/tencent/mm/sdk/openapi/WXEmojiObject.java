// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): only the members this app calls.
package com.tencent.mm.sdk.openapi;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {

    public String emojiPath;

    public WXEmojiObject(String emojiPath) {
        this.emojiPath = emojiPath;
    }
}

// Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect): only the members this app calls.
package com.tencent.tauth;

public class UiError {

    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}

/*
 * Callback contract for user account events: login, logout, re-login requests, and changes to
 * name, avatar, address, phone and signature.
 */
package com.soltera.pomaquy.user.obserber;

import com.soltera.pomaquy.user.member.UserInfo2;

public interface UserObserver {

    void loginSuccess(UserInfo2 userInfo);

    void logout();

    void motifyName(String name);

    void motifyHeadImage(String url);

    void motifyAddresss(String address);

    void motifyPhone(String phone);

    void motifySignature(String signature);

    void reLogin();
}

/*
 * Implements every UserObserver callback as an empty method, so a listener can extend it and
 * override only the events it cares about instead of all eight.
 */
package com.soltera.pomaquy.user.obserber;

import com.soltera.pomaquy.user.member.UserInfo2;

public class BaseUserObserControl implements UserObserver {
    @Override
    public void loginSuccess(UserInfo2 userInfo) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void motifyName(String name) {

    }

    @Override
    public void motifyHeadImage(String url) {

    }

    @Override
    public void motifyAddresss(String address) {

    }

    @Override
    public void motifyPhone(String phone) {

    }

    @Override
    public void motifySignature(String siganure) {

    }

    @Override
    public void reLogin() {

    }
}

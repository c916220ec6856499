package com.soltera.pomaquy.cookie;

import java.io.Serializable;

import okhttp3.Cookie;

/**
 * Serializable wrapper around a {@link Cookie}.
 */
public class SerializableCookie implements Serializable {

    private transient final Cookie cookie;
    private transient Cookie updatedCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (updatedCookie != null) {
            bestCookie = updatedCookie;
        }
        return bestCookie;
    }
}

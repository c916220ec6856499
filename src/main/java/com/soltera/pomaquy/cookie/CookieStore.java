package com.soltera.pomaquy.cookie;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * A cookie manager must implement this interface.
 */
public interface CookieStore {

    /**
     * get cookies for a url
     *
     * @param url url
     * @return url cookies
     */
    List<Cookie> loadCookies(HttpUrl url);

    /**
     * save cookies for a url
     *
     * @param url     url
     * @param cookies will save cookies
     */
    void saveCookies(HttpUrl url, List<Cookie> cookies);

}

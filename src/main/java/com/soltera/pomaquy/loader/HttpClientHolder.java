/*
 * Lazily builds one shared OkHttpClient whose cookie jar reads and writes a PersistentCookieStore,
 * so cookies saved from any answer go back out on later requests to matching URLs. getInstance()
 * and reset() both lock on the class. reset() clears the stored cookies and drops the holder, and
 * the next getInstance() builds a new client and store.
 */
package com.soltera.pomaquy.loader;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.cookie.PersistentCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Holds the app's one OkHttpClient. Its cookies, which carry the login session, are kept in a
 * {@link PersistentCookieStore}, so they travel with every request and survive a restart.
 */
public class HttpClientHolder {

    private static HttpClientHolder instance;

    private final PersistentCookieStore cookieStore;
    private final OkHttpClient client;

    private HttpClientHolder() {
        cookieStore = new PersistentCookieStore(MyApplication.getInstance());
        // Each response's cookies go straight to the store, and each request asks it for that
        // URL's cookies; the jar adds no filtering of its own.
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                cookieStore.saveCookies(url, cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookieStore.loadCookies(url);
            }
        }).build();
    }

    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** Cancels the queued and running calls. */
    public void cancelAll() {
        client.dispatcher().cancelAll();
    }

    /** On logout: drops the client and its session cookies. */
    public static synchronized void reset() {
        // When no holder exists yet, getInstance() first builds one just so its store can be
        // cleared.
        getInstance().cookieStore.clear();
        instance = null;
    }
}

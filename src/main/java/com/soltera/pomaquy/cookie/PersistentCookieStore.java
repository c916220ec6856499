/*
 * Keeps cookies in a map in memory, mirrored to the "cookies" preferences file. The constructor
 * loads every stored entry, saveCookies writes or deletes by key, and loadCookies drops expired
 * cookies and returns those matching the URL. Each stored value is a Base64 string of a serialized
 * SerializableCookie, and the map key doubles as the preference key, which keeps the two in step.
 */
package com.soltera.pomaquy.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * A {@link CookieStore} kept in SharedPreferences (each cookie a serialized {@link SerializableCookie}), so the
 * login session survives a restart.
 */
public class PersistentCookieStore implements CookieStore {

    private final SharedPreferences prefs;
    /**
     * LinkedHashMap keeps insertion order, so matching cookies come back in the order they were
     * stored.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            // An entry that can't be decoded is skipped here but stays in the file.
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized List<Cookie> loadCookies(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Cookie> entry = it.next();
            // Expired cookies are pruned on every load, whether or not they match this URL; apply
            // writes the removals in the background.
            if (entry.getValue().expiresAt() < System.currentTimeMillis()) {
                it.remove();
                editor.remove(entry.getKey());
            } else if (entry.getValue().matches(url)) {
                result.add(entry.getValue());
            }
        }
        editor.apply();
        return result;
    }

    @Override
    public synchronized void saveCookies(HttpUrl url, List<Cookie> list) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : list) {
            // Name, domain and path form the key, so a new cookie replaces a stored one only when
            // all three are equal: a cookie sid on domain d with path / is stored as sid@d/.
            String key = cookie.name() + "@" + cookie.domain() + cookie.path();
            // An already expired cookie in a response deletes the stored one.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                editor.putString(key, encode(cookie));
            }
        }
        editor.apply();
    }

    public synchronized void clear() {
        cookies.clear();
        prefs.edit().clear().apply();
    }

    private static String encode(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableCookie(cookie));
            out.close();
        } catch (IOException e) {
            return null;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static Cookie decode(String text) {
        try {
            // Base64 uses NO_WRAP on both sides. A malformed string raises
            // IllegalArgumentException, which is caught along with the stream errors to give null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return ((SerializableCookie) in.readObject()).getCookie();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}

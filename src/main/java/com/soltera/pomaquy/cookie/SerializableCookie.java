/*
 * Lets an OkHttp Cookie pass through Java serialization by writing its fields by hand in a fixed
 * order and rebuilding it on read. Since both Cookie fields are transient, a deserialized instance
 * has cookie left null and holds the rebuilt value in updatedCookie, which getCookie prefers.
 */
package com.soltera.pomaquy.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        Cookie c = getCookie();
        out.writeObject(c.name());
        out.writeObject(c.value());
        // A session cookie is written as -1, so on reading no expiry is set and the rebuilt cookie
        // is again non-persistent.
        out.writeLong(c.persistent() ? c.expiresAt() : -1L);
        out.writeObject(c.domain());
        out.writeObject(c.path());
        out.writeBoolean(c.secure());
        out.writeBoolean(c.httpOnly());
        out.writeBoolean(c.hostOnly());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads must mirror writeObject exactly: name, value, expiry, domain, path, then the
        // secure, httpOnly and hostOnly flags.
        Cookie.Builder builder = new Cookie.Builder().name((String) in.readObject()).value((String) in.readObject());
        long expiresAt = in.readLong();
        if (expiresAt != -1L) {
            builder.expiresAt(expiresAt);
        }
        // The domain is held until the last flag is read, because hostOnly decides whether
        // hostOnlyDomain or domain applies.
        String domain = (String) in.readObject();
        builder.path((String) in.readObject());
        if (in.readBoolean()) {
            builder.secure();
        }
        if (in.readBoolean()) {
            builder.httpOnly();
        }
        updatedCookie = in.readBoolean() ? builder.hostOnlyDomain(domain).build() : builder.domain(domain).build();
    }
}

/*
 * Starts the stub API server once and points the app's URL constants at it. It also gives tests
 * two shared helpers: an address where nothing listens, and a login that goes through the app's
 * own HTTP client. start() sets the base and feedback URL system properties, then rewrites every
 * public String field of ApiUrls that begins with the current base URL, so ApiUrls ends up on the
 * server whether or not it was already loaded. login() relies on start() and leaves its session
 * cookie in the shared HttpClientHolder client.
 */
package com.soltera.pomaquy.testing;

import android.content.Context;

import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONObject;

import stubserver.ApiServer;

/**
 * The stand-in API server (stubs/server) for tests. Call {@link #start()} from {@code @BeforeClass}, before the app
 * touches {@code ApiUrls}: ApiUrls composes every URL from the pomaquy.baseUrl and pomaquy.feedbackUrl system
 * properties when it is first loaded (if an earlier test class in the sandbox loaded it already, its URLs are
 * re-pointed here). The server starts once per Robolectric sandbox on a free 127.0.0.1 port and keeps its state
 * across the tests that share that sandbox, so tests use their own mobiles and keys. HttpClientHolder (and its
 * cookies, the login session) also outlives a test: call HttpClientHolder.reset() first for a fresh session.
 */
public final class TestServer {
    /**
     * Set by the first start() and never cleared, so every later caller gets the same server
     * together with the users and codes it has built up.
     */
    private static ApiServer server;

    private TestServer() {
    }

    /**
     * Synchronized so that two callers cannot both see null and start two servers.
     */
    public static synchronized ApiServer start() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; a bind failure is rethrown unchecked so
                // @BeforeClass methods need not declare IOException.
                server = ApiServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("pomaquy.baseUrl", server.baseUrl());
            System.setProperty("pomaquy.feedbackUrl", server.feedbackUrl());
            // Reading ApiUrls here loads the class if it is not loaded yet, after the properties
            // are set; on a fresh load oldBase already is the server's base and the loop rewrites
            // each URL to itself.
            String oldBase = ApiUrls.baseUrl;
            try {
                for (Field f : ApiUrls.class.getFields()) {
                    // Only static String fields that start with the old base change: oldBase +
                    // "/api/login" becomes server.baseUrl() + "/api/login", while URLs on other
                    // hosts and non-String fields keep their values.
                    if (f.getType() == String.class && ((String) f.get(null)).startsWith(oldBase)) {
                        f.set(null, server.baseUrl() + ((String) f.get(null)).substring(oldBase.length()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Set from the feedback URL directly rather than by prefix, so it follows the server
            // whatever it held before.
            ApiUrls.SUGGEST_URL = server.feedbackUrl();
        }
        return server;
    }

    /** A URL on this host where nothing listens, so a request to it fails to connect. */
    public static String unreachableUrl(String path) throws IOException {
        // Binding port 0 picks a free port, and the socket closes on return, so the returned URL
        // names a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /** Logs in as LoginActivity does: the session cookie stays in the client, the user in UserManager. */
    public static void login(Context context, String mobile) throws Exception {
        // The password given to the server here is the same one encrypted into the form below.
        start().addUser(mobile, "pw123456");
        // The device identifier is the DesCrypto key for both credentials and is also sent as the
        // imei field.
        String imei = CommonUtils.getDeviceIdentifier(context);
        FormBody body = new FormBody.Builder()
                .add("username", DesCrypto.encrypt(imei, mobile))
                .add("password", DesCrypto.encrypt(imei, "pw123456"))
                .add("imei", imei).build();
        Request request = new Request.Builder().url(ApiUrls.LOGIN_URL).post(body).build();
        // Runs synchronously on the shared client, so its cookie store keeps the session for the
        // app's later requests.
        String answer = HttpClientHolder.getInstance().getClient().newCall(request).execute().body().string();
        // Parses the JSON answer and stores the user with UserManager.saveUser, the same way the
        // login screen does.
        UserManager.saveUser(context, UserInfo2.parse(new JSONObject(answer)));
    }
}

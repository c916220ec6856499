/*
 * Checks that the login session follows the HttpClientHolder client. It survives a rebuilt holder
 * instance and is dropped by reset. Each helper post sends form fields through DesCrypto.encrypt
 * with a fixed IMEI, plus the IMEI in clear. The posts go to the stub ApiServer started once for
 * the class. Results are checked both in the JSON answer and in the server's stored user record.
 */
package com.soltera.pomaquy.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.util.DesCrypto;

import java.lang.reflect.Field;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHolderTest {
    /**
     * The same IMEI goes into every encryption and is sent as the plain "imei" field.
     */
    private static final String IMEI = "860000000000042";
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Before
    public void freshClient() throws Exception {
        // Every test starts without a holder instance, so only what the holder keeps outside that
        // static carries over.
        dropInstance();
    }

    /** What a process restart does to the holder: the static is gone, the stored cookies stay. */
    private static void dropInstance() throws Exception {
        Field instance = HttpClientHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because "instance" is static.
        instance.set(null, null);
    }

    private static JSONObject post(String url, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Fields come as name/value pairs. An odd count makes fields[i + 1] throw.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], DesCrypto.encrypt(IMEI, fields[i + 1]));
        }
        form.add("imei", IMEI);
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // The call runs synchronously, and the whole body is parsed as one JSON object.
        return new JSONObject(HttpClientHolder.getInstance().getClient().newCall(request).execute().body().string());
    }

    private static void login(String mobile) throws Exception {
        server.addUser(mobile, "pw123456");
        assertTrue(post(ApiUrls.LOGIN_URL, "username", mobile, "password", "pw123456").getBoolean("status"));
    }

    @Test
    public void loginSessionIsSentWithProfileCalls() throws Exception {
        login("13700000001");
        JSONObject answer = post(ApiUrls.NICKNAME_URL, "nickname", "小明");
        assertTrue(answer.getBoolean("status"));
        // The server's own record is checked, not only the answer, to show the session picked the
        // right user.
        assertEquals("小明", new JSONObject(server.user("13700000001")).getString("nickname"));
    }

    @Test
    public void sessionSurvivesRestart() throws Exception {
        login("13700000002");
        // The holder is dropped between login and the next call, as a restart would do.
        dropInstance();
        assertTrue(post(ApiUrls.MODIFY_SIGNATURE_URL, "description", "你好").getBoolean("status"));
        assertEquals("你好", new JSONObject(server.user("13700000002")).getString("description"));
    }

    @Test
    public void resetOnLogoutDropsTheSession() throws Exception {
        login("13700000003");
        HttpClientHolder.reset();
        JSONObject answer = post(ApiUrls.NICKNAME_URL, "nickname", "小红");
        // After reset, the same post is expected to come back with code 10001 instead of
        // succeeding.
        assertEquals(10001, answer.getInt("code"));
    }
}

/*
 * Exercises phone login, registration, password reset, third-party login and session expiry under
 * Robolectric against the shared stub server. Each test starts logged out with a fresh
 * HttpClientHolder, so no stored user or cookie carries over, and registers an observer that
 * records login and logout in events. Background answers are awaited by polling: await idles the
 * main looper, checks a condition, sleeps briefly, and fails after 15 seconds. Every test uses its
 * own phone numbers, because the server keeps its users across the tests in the sandbox.
 */
package com.soltera.pomaquy.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.BaseUserObserControl;
import com.soltera.pomaquy.user.obserber.UserObserver;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.user.view.MyEditTextView;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.wxapi.WXEntryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * The account screens against the stand-in server: phone login, registration with captcha and
 * SMS code, password reset, third-party login and the expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static ApiServer server;
    private Context context;
    private final List<String> events = new ArrayList<>();
    /**
     * Records logins by uid plus logouts, so tests can assert exactly which notifications fired.
     */
    private final UserObserver observer = new BaseUserObserControl() {
        @Override
        public void loginSuccess(UserInfo2 userInfo) {
            events.add("login " + userInfo.uid);
        }

        @Override
        public void logout() {
            events.add("logout");
        }
    };

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Logging out and resetting the client drop any user or session cookie left by an earlier
        // test.
        UserManager.logout(context);
        HttpClientHolder.reset();
        // Registered after the logout above, so that logout never appears in events.
        UserObserverIml.getInstance().registerObserver(observer);
    }

    @After
    public void tearDown() {
        UserObserverIml.getInstance().removeObserver(observer);
    }

    /**
     * Idles the main looper before every check so posted work has run; the 20 ms sleeps let
     * background threads make progress.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop once 15 seconds have passed without the
                // condition holding.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((MyEditTextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click makes toasts and posted work from the click visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(final String text) throws Exception {
        await("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void awaitFinish(final Activity activity) throws Exception {
        await(activity.getLocalClassName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private String string(int id) {
        return context.getString(id);
    }

    /**
     * Fills the first step with the captcha the server draws for this device and sends it. Fresco
     * does not fetch under Robolectric, so the test fetches the image the screen shows.
     */
    private void requestSmsCode(Activity activity, String phone, String password) throws Exception {
        // The captcha is keyed by the device identifier; the image is fetched first so that
        // captchaCode has a code for this key to return.
        String key = CommonUtils.getDeviceIdentifier(context);
        // Uses a separate OkHttpClient, so this fetch leaves the shared client's cookies
        // untouched.
        new OkHttpClient().newCall(new Request.Builder().url(String.format(ApiUrls.CAPTCHA_URL, key)).build())
                .execute().close();
        type(activity, R.id.et_phone, phone);
        type(activity, R.id.et_passwd, password);
        type(activity, R.id.et_pic_code, server.captchaCode(key));
        click(activity, R.id.tv_done);
    }

    private void awaitCodeStep(final Activity activity) throws Exception {
        await("the SMS code step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.rl_code).getVisibility() == View.VISIBLE;
            }
        });
    }

    private void login(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_passwd, password);
        click(login, R.id.tv_login);
        awaitFinish(login);
    }

    @Test
    public void phoneLoginStoresTheUserAndTellsTheObservers() throws Exception {
        String uid = server.addUser("13900000001", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View loginButton = login.findViewById(R.id.tv_login);
        // The button is disabled while phone and password are empty.
        assertFalse(loginButton.isEnabled());

        // A 10-digit phone enables the button but is refused on the device; the toast is already
        // there without any await.
        type(login, R.id.et_phone, "1390000000");
        type(login, R.id.et_passwd, "secret1");
        assertTrue(loginButton.isEnabled());
        click(login, R.id.tv_login);
        assertEquals(string(R.string.msg_error_phone), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_phone, "13900000001");
        type(login, R.id.et_passwd, "secret2");
        click(login, R.id.tv_login);
        // A wrong password goes to the server, so its message is awaited rather than checked at
        // once.
        awaitToast("手机号或密码错误");
        assertFalse(UserManager.isLoggedIn(context));

        type(login, R.id.et_passwd, "secret1");
        click(login, R.id.tv_login);
        awaitFinish(login);
        assertTrue(UserManager.isLoggedIn(context));
        assertEquals(uid, UserManager.getUserInfo(context).uid);
        assertEquals("13900000001", UserManager.getSavedPhone(context));
        // Only one login event, since the refused attempts told no observer.
        assertEquals("[login " + uid + "]", events.toString());
    }

    @Test
    public void registrationWithTheCaptchaAndSmsCodeLogsTheNewUserIn() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The first step refuses a short password, then an all-digit one.
        type(register, R.id.et_phone, "13900000002");
        // "abc12" has five characters and fails the length check; "1234567" passes the length
        // check but is all digits.
        type(register, R.id.et_passwd, "abc12");
        click(register, R.id.tv_done);
        assertEquals(string(R.string.msg_passwd_length_less), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_passwd, "1234567");
        click(register, R.id.tv_done);
        assertEquals(string(R.string.msg_passwd_is_not_all_number), ShadowToast.getTextOfLatestToast());

        requestSmsCode(register, "13900000002", "abc1234");
        awaitCodeStep(register);
        TextView resend = (TextView) register.findViewById(R.id.tv_code_time);
        // As soon as the code step shows, the countdown reads 59 and resend is disabled; idling 61
        // seconds of looper time runs it to the end.
        assertEquals(String.format(string(R.string.msg_resend_code_time), "59"), resend.getText().toString());
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(string(R.string.msg_resend_code), resend.getText().toString());
        assertTrue(resend.isEnabled());

        type(register, R.id.et_code, server.smsCode("13900000002"));
        click(register, R.id.tv_done);
        awaitFinish(register);
        UserInfo2 user = UserManager.getUserInfo(context);
        assertTrue(UserManager.isLoggedIn(context));
        assertEquals("13900000002", user.mobile);
        assertEquals("[login " + user.uid + "]", events.toString());
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        requestSmsCode(register, "13900000003", "abc1234");
        awaitCodeStep(register);
        String code = server.smsCode("13900000003");
        // Picks a six-digit code that is sure to differ from the one the server sent.
        type(register, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.tv_done);
        awaitToast("短信验证码错误");
        assertFalse(register.isFinishing());
        assertFalse(UserManager.isLoggedIn(context));
        // The refused code created no account for this number.
        assertEquals(null, server.user("13900000003"));

        // The password reset refuses it too, and says so.
        server.addUser("13900000010", "oldpass1");
        Intent intent = new Intent(context, FindPasswdActivity.class).putExtra("_type", 1);
        FindPasswdActivity reset = Robolectric.buildActivity(FindPasswdActivity.class, intent).setup().get();
        requestSmsCode(reset, "13900000010", "newpass1");
        awaitCodeStep(reset);
        code = server.smsCode("13900000010");
        type(reset, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        // Cleared because the same message was already shown by the registration step above.
        ShadowToast.reset();
        click(reset, R.id.tv_done);
        awaitToast("短信验证码错误");
        assertFalse(reset.isFinishing());
    }

    /** Sends the first step and waits for the failure to be told with the sending dialog closed. */
    private void requestSmsCodeAndAwaitFailure(Activity activity) throws Exception {
        ShadowToast.reset();
        requestSmsCode(activity, "13900000009", "abc1234");
        // Taken straight after sending, while the progress dialog is the latest one.
        final Dialog sending = ShadowDialog.getLatestDialog();
        final String failed = string(R.string.msg_code_send_faild);
        await("the failure told and the dialog closed",
                () -> failed.equals(ShadowToast.getTextOfLatestToast()) && !sending.isShowing());
    }

    @Test
    public void aCodeRequestTheServerDoesNotAnswerClosesTheDialogAndSaysSo() throws Exception {
        // Kept so that finally can restore the real send-code URL.
        String sendCode = ApiUrls.SEND_CODE_URL;
        // First nothing listens at the address, then the server answers with its "not found" page.
        String[] urls = {TestServer.unreachableUrl("/api/sender/sms/"), server.baseUrl() + "/api/sender/none"};
        try {
            for (String url : urls) {
                ApiUrls.SEND_CODE_URL = url;
                // Both screens run for each URL, so four failures in all must each close their
                // dialog.
                requestSmsCodeAndAwaitFailure(Robolectric.buildActivity(RegisterActivity.class).setup().get());
                Intent intent = new Intent(context, FindPasswdActivity.class).putExtra("_type", 1);
                requestSmsCodeAndAwaitFailure(Robolectric.buildActivity(FindPasswdActivity.class, intent).setup().get());
            }
        } finally {
            ApiUrls.SEND_CODE_URL = sendCode;
        }
    }

    @Test
    public void leavingWhileTheCodeIsSentLeavesNoDialog() throws Exception {
        server.addUser("13900000008", "secret1");
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        requestSmsCode(controller.get(), "13900000008", "abc1234");
        Dialog sending = ShadowDialog.getLatestDialog();
        // The screen is destroyed while the request is still in flight.
        controller.pause().stop().destroy();
        // The server's answer, that the phone is taken, comes after the screen is gone.
        await("the answer", () -> HttpClientHolder.getInstance().getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sending.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAlreadyRegisteredPhoneLeadsBackToLogin() throws Exception {
        server.addUser("13900000004", "secret1");
        // The login screen is built first so that the register screen, on its way back, has a
        // login screen to fill.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        requestSmsCode(register, "13900000004", "abc1234");
        await("the already-registered dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog, once it is not the "sending" progress.
                return ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.progress_txt) == null;
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.isFinishing());
        // The already-registered phone now fills the open login screen.
        assertEquals("13900000004", ((MyEditTextView) login.findViewById(R.id.et_phone)).getText());
    }

    @Test
    public void aResetPasswordLogsInWithTheNewPassword() throws Exception {
        server.addUser("13900000005", "oldpass1");
        Intent intent = new Intent(context, FindPasswdActivity.class).putExtra("_type", 1);
        FindPasswdActivity reset = Robolectric.buildActivity(FindPasswdActivity.class, intent).setup().get();
        requestSmsCode(reset, "13900000005", "newpass1");
        awaitCodeStep(reset);
        // The sending dialog has closed by the time the code step shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(reset, R.id.et_code, server.smsCode("13900000005"));
        click(reset, R.id.tv_done);
        awaitFinish(reset);
        assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());

        // Logging out and dropping the cookies make the login below depend on the new password,
        // not on the old session.
        UserManager.logout(context);
        HttpClientHolder.reset();
        login("13900000005", "newpass1");
        assertEquals("13900000005", UserManager.getUserInfo(context).mobile);
    }

    @Test
    public void eachThirdPartyLoginReachesTheServersOauthLogin() throws Exception {
        int[] buttons = {R.id.rl_login_qq, R.id.rl_login_sina, R.id.rl_login_wechat};
        // Parallel arrays: index i pairs a button with the loginType expected afterwards and the
        // type name sent to unbind.
        int[] loginTypes = {1010, 1011, 1012};
        String[] types = {"qq", "weibo", "weixin"};
        Set<String> uids = new HashSet<>();
        for (int i = 0; i < buttons.length; i++) {
            UserManager.logout(context);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            click(login, buttons[i]);
            // QQ and Weibo finish on their own; WeChat needs its answer activity built by the
            // test.
            if (buttons[i] == R.id.rl_login_wechat) {
                // WeChat answers by starting the app's WXEntryActivity.
                Intent answer = shadowOf(login).getNextStartedActivity();
                // Only create is needed for the answer activity to deliver the result.
                Robolectric.buildActivity(WXEntryActivity.class, answer).create();
            }
            awaitFinish(login);
            UserInfo2 user = UserManager.getUserInfo(context);
            assertEquals(loginTypes[i], user.loginType);
            uids.add(user.uid);
            // The stand-ins sign in one account per platform; free it for the other tests.
            HttpClientHolder.getInstance().getClient().newCall(new Request.Builder().url(ApiUrls.UNBIND_URL)
                    .post(new FormBody.Builder().add("type", types[i]).build()).build()).execute().close();
        }
        // Three different uids show each platform signed in to its own account.
        assertEquals(3, uids.size());
        // The tokens are kept under the names of the platform that sent them.
        SharedPreferences oauth = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
        assertTrue(oauth.contains("QQaccessToken"));
        assertTrue(oauth.contains("SiNaaccessToken"));
        assertTrue(oauth.contains("WeiChatccessToken"));
    }

    @Test
    public void anExpiredSessionLogsOutAndOpensLogin() throws Exception {
        server.addUser("13900000006", "secret1");
        login("13900000006", "secret1");
        // The server no longer knows the session.
        HttpClientHolder.reset();
        // Cleared so that only the notifications caused by the expired save are checked.
        events.clear();

        MotifyNickNameActivity rename = Robolectric.buildActivity(MotifyNickNameActivity.class).setup().get();
        type(rename, R.id.et_name, "新名字");
        click(rename, R.id.tv_save);
        awaitFinish(rename);
        assertEquals(string(R.string.msg_login_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.isLoggedIn(context));
        assertEquals("[logout]", events.toString());
        // Login is started from the application context, so it is read from the application's
        // shadow rather than from the editor's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theActionIconOpensThePasswordChange() throws Exception {
        server.addUser("13900000007", "secret1");
        login("13900000007", "secret1");
        MyInformationActivity info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        // The action icon opens a popup sheet of choices.
        info.getAnchorView().performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        ((ViewGroup) sheet.getContentView()).getChildAt(0).performClick();
        // The first item of the sheet opens FindPasswdActivity with _type 2, not the 1 the reset
        // tests use.
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(FindPasswdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("_type", 0));
        assertFalse(sheet.isShowing());
    }
}

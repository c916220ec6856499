/*
 * Checks the login that UserManager stores, and the observer calls it makes, without any network.
 * Answers are built from literal JSON, then saved, changed and cleared, while an observer records
 * each callback in order. The observer is registered inside the test and removed in tearDown,
 * because UserObserverIml is shared through getInstance and would keep calling into a finished
 * test.
 */
package com.soltera.pomaquy.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.BaseUserObserControl;
import com.soltera.pomaquy.user.obserber.UserObserver;
import com.soltera.pomaquy.user.obserber.UserObserverIml;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with a plain Application, so no app start-up code runs before the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserManagerTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Extends BaseUserObserControl so only three callbacks are overridden; each one appends a
     * single entry to events.
     */
    private final UserObserver observer = new BaseUserObserControl() {
        @Override
        public void loginSuccess(UserInfo2 userInfo) {
            events.add("login " + userInfo.nickname);
        }

        @Override
        public void logout() {
            events.add("logout");
        }

        @Override
        public void reLogin() {
            events.add("relogin");
        }
    };

    @After
    public void tearDown() {
        UserObserverIml.getInstance().removeObserver(observer);
    }

    /**
     * Builds a UserInfo2 from an answer shaped like the server's; only status differs between a
     * success and a failure.
     */
    private static UserInfo2 answer(boolean status) throws Exception {
        return UserInfo2.parse(new JSONObject("{\"status\":" + status + ",\"code\":0,\"msg\":\"ok\",\"data\":"
                + "{\"uid\":\"42\",\"nickname\":\"Ann\",\"mobile\":\"13800138000\",\"bindqq\":true}}"));
    }

    @Test
    public void loginIsStoredAndLogoutForgetsItBothTellingTheObservers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserObserverIml.getInstance().registerObserver(observer);

        // A failed answer from a background thread stores nothing and tells nobody.
        UserManager.saveUser(context, answer(false));
        // A failed answer leaves the user logged out, and the final event list shows no observer
        // was told.
        assertFalse(UserManager.isLoggedIn(context));

        UserManager.saveUserInfo(context, answer(true));
        assertTrue(UserManager.isLoggedIn(context));
        assertEquals("Ann", UserManager.getUserInfo(context).nickname);
        assertEquals("13800138000", UserManager.getSavedPhone(context));

        UserManager.bindWeibo(context);
        UserManager.unbindQq(context);
        UserInfo2 stored = UserManager.getUserInfo(context);
        assertTrue(stored.bindWeibo);
        assertFalse(stored.bindQq);
        assertEquals(2, stored.bindCount);

        UserManager.logout(context);
        assertFalse(UserManager.isLoggedIn(context));
        // After logout the stored user reads back with an empty nickname rather than null.
        assertEquals("", UserManager.getUserInfo(context).nickname);

        UserManager.requestLogin(context);
        // The order shows saveUserInfo told the login, logout told the logout, and requestLogin
        // told reLogin, with nothing from the failed save.
        assertEquals("[login Ann, logout, relogin]", events.toString());
    }
}

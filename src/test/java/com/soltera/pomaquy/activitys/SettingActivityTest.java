/*
 * Drives SettingActivity through showing and clearing the cache size, and through logout. Both
 * actions open an AlertDialog that confirm accepts by clicking its positive button and then idling
 * the main looper so the result runs. The server is started once for the class, and external
 * storage is marked mounted before each test.
 */
package com.soltera.pomaquy.activitys;

import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.fragment.Screens;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        // A 4096-byte file in cacheDir gives the page a size above zero to show.
        File cached = new File(ApiUrls.cacheDir, "12345");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[4096]);
        out.close();

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final TextView size = (TextView) activity.findViewById(R.id.tv_cache_size);
        // The size appears asynchronously; the test waits until the label ends with "KB" and then
        // checks that it is not "0KB".
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return size.getText().toString().endsWith("KB");
            }
        });
        assertNotEquals("0KB", size.getText().toString());

        activity.findViewById(R.id.rl_clear_cache).performClick();
        confirm();
        // Clearing runs after confirm: the label returns to "0KB" and the file is gone.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return "0KB".equals(size.getText().toString());
            }
        });
        assertFalse(cached.exists());
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        // A parsed user is saved before the page is created, so the logout card is visible.
        UserManager.saveUser(RuntimeEnvironment.getApplication(), UserInfo2.parse(new JSONObject(
                "{\"status\":true,\"msg\":\"ok\",\"data\":{\"uid\":\"78\",\"nickname\":\"小鱼\"}}")));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_logout).getVisibility());

        activity.findViewById(R.id.tv_logout).performClick();
        confirm();
        // Right after confirm, with no extra wait, the stored user is gone and the page is
        // finishing.
        assertFalse(UserManager.isLoggedIn(activity));
        assertTrue(activity.isFinishing());
    }
}

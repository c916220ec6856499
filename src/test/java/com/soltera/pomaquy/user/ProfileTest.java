/*
 * Drives the profile screens under Robolectric against the shared stub server. Each test checks
 * both what the server stored and what the screens show. Before every test a new mobile is
 * registered on the server and logged in through the shared HTTP client. The user is then saved
 * with UserManager and MyInformationActivity is built. Tests reach an editor by clicking a row and
 * building the Intent that the click started. Tests that point an ApiUrls field elsewhere restore
 * it in finally, because the field is static and other tests in the sandbox read it.
 */
package com.soltera.pomaquy.user;

import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.cache.DataManager;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.user.activity.AddressActivity;
import com.soltera.pomaquy.user.activity.MotifyNickNameActivity;
import com.soltera.pomaquy.user.activity.MotifySigureNameActivity;
import com.soltera.pomaquy.user.activity.MultiImageSelectorActivity;
import com.soltera.pomaquy.user.activity.MyCropImageActivity;
import com.soltera.pomaquy.user.activity.MyInformationActivity;
import com.soltera.pomaquy.user.member.CityInfo;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.view.MyEditTextCoutView;
import com.soltera.pomaquy.user.view.MyEditTextView;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.util.TaskExecutor;
import com.soltera.pomaquy.view.Dialog.DatePicker;

import org.json.JSONObject;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.ApiServer;

/** The profile screens against the stand-in server, each test with its own logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The same server TestServer returns; its users persist for the whole sandbox, which is why
     * each test logs in with a new mobile.
     */
    private static ApiServer server;
    /**
     * Static because JUnit makes a new instance for each test; a per-instance counter would hand
     * every test the same mobile.
     */
    private static int nextMobile = 0;
    private Application app;
    private String mobile;
    private MyInformationActivity info;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Before
    public void logInAndOpenProfile() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Always 11 digits up to the ten-thousandth test: the first test gets 13910000000, the
        // second 13910000001.
        mobile = "1391000" + String.format("%04d", nextMobile++);
        // This password must match the one encrypted into the login form below.
        server.addUser(mobile, "secret123");
        String imei = CommonUtils.getDeviceIdentifier(app);
        Request request = new Request.Builder().url(ApiUrls.LOGIN_URL).post(new FormBody.Builder()
                .add("username", DesCrypto.encrypt(imei, mobile))
                .add("password", DesCrypto.encrypt(imei, "secret123"))
                .add("imei", imei).build()).build();
        // try-with-resources closes the response once its body has been read and the user saved.
        try (Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute()) {
            UserManager.saveUserInfo(app, UserInfo2.parse(new JSONObject(response.body().string())));
        }
        // Built only after the user is saved; setup() takes it through create, start and resume,
        // so its rows show this test's user from the start.
        info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
    }

    private JSONObject serverUser() throws Exception {
        // The server's current record for this test's mobile, as JSON, so tests can check what the
        // app actually sent.
        return new JSONObject(server.user(mobile));
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a row, checks which activity the click started, and builds that activity from the
     * same Intent so its extras carry over. getNextStartedActivity consumes the recorded start, so
     * successive calls see successive starts.
     */
    private <T extends Activity> T open(Class<T> type, Activity from, int rowId) {
        from.findViewById(rowId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * For starts made for a result; peek leaves the record in place because later steps hand that
     * same Intent back through receiveResult.
     */
    private <T extends Activity> T next(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void nicknameAndSignatureAreChangedOnTheServerAndShown() throws Exception {
        MotifyNickNameActivity nick = open(MotifyNickNameActivity.class, info, R.id.rl_nick);
        ((MyEditTextView) nick.findViewById(R.id.et_name)).setText("新的昵称");
        nick.findViewById(R.id.tv_save).performClick();
        // The editor finishes only once the save has completed, so the server and profile checks
        // come after this wait.
        waitFor(() -> nick.isFinishing());
        assertEquals("新的昵称", serverUser().getString("nickname"));
        // The profile already open shows the new name without being rebuilt.
        assertEquals("新的昵称", text(info, R.id.tv_nick));

        MotifySigureNameActivity sign = open(MotifySigureNameActivity.class, info, R.id.rl_sign);
        ((MyEditTextCoutView) sign.findViewById(R.id.et_name)).setText("每天都开心");
        sign.findViewById(R.id.tv_save).performClick();
        waitFor(() -> sign.isFinishing());
        assertEquals("每天都开心", serverUser().getString("description"));
        assertEquals("每天都开心", text(info, R.id.tv_sign));

        // The editor opens with the saved signature.
        MotifySigureNameActivity again = open(MotifySigureNameActivity.class, info, R.id.rl_sign);
        assertEquals("每天都开心", ((MyEditTextCoutView) again.findViewById(R.id.et_name)).getText());
    }

    @Test
    public void aNicknameOverTheLimitCanBeEditedAtItsStart() throws Exception {
        // A name saved longer than the editor lets one type (20 characters, 40 GB2312 bytes).
        String longName = "一二三四五六七八九十一二三四五六七八九十";
        // Saved through UserManager before the editor opens, so the editor starts with this
        // over-long name.
        UserManager.updateNickname(app, longName);
        MotifyNickNameActivity nick = open(MotifyNickNameActivity.class, info, R.id.rl_nick);
        // Child 0 of the MyEditTextView is its EditText; editing it directly sends the changes
        // through the EditText's own text handling.
        EditText field = (EditText) ((ViewGroup) nick.findViewById(R.id.et_name)).getChildAt(0);
        // A letter typed before the first character is taken back; the first character can be deleted.
        field.setSelection(0);
        field.getText().insert(0, "a");
        // Twenty characters at two GB2312 bytes each already fill the 40-byte limit, so one more
        // letter is refused and the text is unchanged.
        assertEquals(longName, field.getText().toString());
        field.setSelection(1);
        field.getText().delete(0, 1);
        // After the deletion 19 characters remain, 38 bytes, so an edit that shortens the text is
        // allowed even though the text was over the limit.
        assertEquals(longName.substring(1), field.getText().toString());
    }

    /** Taps the save or done button and waits for the failure to be told with the progress dialog closed. */
    private void saveAndAwaitFailure(Activity activity, int buttonId, int failureId) throws Exception {
        String failed = app.getString(failureId);
        // Cleared so that a toast left from an earlier save cannot satisfy the wait.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        // Both conditions are needed, because the failure toast could appear while the progress
        // dialog is still showing.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // A failed save keeps the editor open so the user can try again.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSaveTheServerAnswersWithoutJsonClosesTheDialogAndSaysSo() throws Exception {
        // Kept so that finally can restore them for the other tests in the sandbox.
        String nicknameUrl = ApiUrls.NICKNAME_URL;
        String signatureUrl = ApiUrls.MODIFY_SIGNATURE_URL;
        // The server answers both with its "not found" page.
        ApiUrls.NICKNAME_URL = server.baseUrl() + "/api/profile/none";
        ApiUrls.MODIFY_SIGNATURE_URL = server.baseUrl() + "/api/profile/none";
        try {
            MotifyNickNameActivity nick = open(MotifyNickNameActivity.class, info, R.id.rl_nick);
            ((MyEditTextView) nick.findViewById(R.id.et_name)).setText("新的昵称");
            saveAndAwaitFailure(nick, R.id.tv_save, R.string.msg_motify_faild);
            MotifySigureNameActivity sign = open(MotifySigureNameActivity.class, info, R.id.rl_sign);
            ((MyEditTextCoutView) sign.findViewById(R.id.et_name)).setText("每天都开心");
            saveAndAwaitFailure(sign, R.id.tv_save, R.string.msg_motify_faild);
        } finally {
            ApiUrls.NICKNAME_URL = nicknameUrl;
            ApiUrls.MODIFY_SIGNATURE_URL = signatureUrl;
        }
    }

    @Test
    public void anAvatarUploadThatFailsClosesTheDialogAndSaysSo() throws Exception {
        // A 600 by 400 red JPEG in the cache dir is used as the photo to crop.
        File photo = new File(app.getCacheDir(), "shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // First nothing listens at the address, then the server answers with its "not found" page.
        String[] urls = {TestServer.unreachableUrl("/api/profile/upload/"), server.baseUrl() + "/api/profile/none"};
        // Kept so that finally can restore the real upload URL.
        String uploadUrl = ApiUrls.UPLOAD_AVATAR_URL;
        try {
            for (String url : urls) {
                ApiUrls.UPLOAD_AVATAR_URL = url;
                // A fresh crop screen is opened for each URL, since a failed upload leaves the
                // previous screen open.
                saveAndAwaitFailure(openCrop(photo), R.id.lin_done, R.string.msg_upload_failure);
            }
        } finally {
            ApiUrls.UPLOAD_AVATAR_URL = uploadUrl;
        }
        // Without a network nothing is sent, and no dialog is left up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // Runs after the upload URL is restored, so this failure comes from the missing network
        // alone.
        saveAndAwaitFailure(openCrop(photo), R.id.lin_done, R.string.msg_no_network);
    }

    private MyCropImageActivity openCrop(File photo) {
        // The extras give the source path, a 96 by 96 output size under ima_width and ima_heigh,
        // and the output path in the cache dir.
        Intent intent = new Intent(app, MyCropImageActivity.class)
                .putExtra("source_file_path", photo.getPath())
                .putExtra("ima_width", 96).putExtra("ima_heigh", 96)
                .putExtra("out_file_path", new File(app.getCacheDir(), "head.jpg").getPath());
        MyCropImageActivity crop = Robolectric.buildActivity(MyCropImageActivity.class, intent).setup().get();
        // Runs whatever setup posted to the main thread before the caller clicks done.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void emptyOrSensitiveNicknameIsRefused() throws Exception {
        String word = null;
        // Takes the first filter word of two or more characters from DataManager's list.
        for (String w : DataManager.getInstance(app).getWords()) {
            if (w.length() >= 2) {
                word = w;
                break;
            }
        }
        String before = serverUser().getString("nickname");
        MotifyNickNameActivity nick = open(MotifyNickNameActivity.class, info, R.id.rl_nick);
        // The filter loads its words on the task pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getInstance().getExecutor();
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        MyEditTextView name = (MyEditTextView) nick.findViewById(R.id.et_name);

        // A name of spaces only is refused as empty.
        name.setText("  ");
        nick.findViewById(R.id.tv_save).performClick();
        // Checked straight after the click with no wait, so this refusal happens on the main
        // thread.
        assertEquals(app.getString(R.string.msg_empty_nickname), ShadowToast.getTextOfLatestToast());

        // The prefix puts the filter word inside a longer name, which shows a match inside the
        // text is refused too, not only the whole text.
        name.setText("我" + word);
        nick.findViewById(R.id.tv_save).performClick();
        assertEquals(app.getString(R.string.msg_nickname_illegal), ShadowToast.getTextOfLatestToast());
        // Gives any background save time to arrive; the server and profile still hold the old name
        // afterwards, so nothing was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nick.isFinishing());
        assertEquals(before, serverUser().getString("nickname"));
        assertEquals(before, text(info, R.id.tv_nick));
    }

    @Test
    public void areaIsPickedFromTheCityDataAndSent() throws Exception {
        // Clicking a province starts the same activity again for a result, this time listing that
        // province's cities.
        AddressActivity provinces = open(AddressActivity.class, info, R.id.rl_address);
        CityInfo province = clickFirstRow(provinces);
        assertTrue(province.province);
        AddressActivity cities = next(AddressActivity.class, provinces);
        CityInfo city = clickFirstRow(cities);
        assertFalse(city.province);

        waitFor(() -> cities.isFinishing());
        // The app sends the city's code; the server answers its place, as a later login reads it.
        assertEquals(province.name + city.name, serverUser().getString("area"));
        // The screen and the local user show both names without their administrative suffixes,
        // joined by a space, while the server holds them joined with no space.
        String shown = CityInfo.stripAdminSuffix(province.name) + " " + CityInfo.stripAdminSuffix(city.name);
        assertEquals(shown, text(info, R.id.tv_address));
        assertEquals(shown, UserManager.getUserInfo(app).area);
        // The province level closes on the city level's result, back to the profile.
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        // Robolectric does not pass results between activities on its own, so the city level's
        // RESULT_OK is handed to the province level, which then finishes.
        shadowOf(provinces).receiveResult(shadowOf(provinces).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertTrue(provinces.isFinishing());
    }

    private CityInfo clickFirstRow(AddressActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listview);
        // RecyclerView creates rows only after measure and layout, so it is given a 480 by 800
        // size by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 0 is the header.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        // The row's tag holds the CityInfo that was bound to that row.
        return (CityInfo) row.getTag();
    }

    @Test
    public void genderAndBirthdayAreSent() throws Exception {
        info.findViewById(R.id.rl_sex).performClick();
        AlertDialog sexDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the gender list is the one the server stores as "F" and the screen shows as 女.
        sexDialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> "F".equals(serverUser().getString("gender")));
        assertEquals("女", text(info, R.id.tv_sex));
        assertFalse(sexDialog.isShowing());

        info.findViewById(R.id.rl_birthday).performClick();
        AlertDialog dateDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = findPicker(dateDialog.getWindow().getDecorView());
        // The month is zero-based: 4 is sent and shown as the fifth month, with no zero padding,
        // as in "1990-5-7".
        picker.updateDate(1990, 4, 7);
        dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1990-5-7".equals(serverUser().optString("birthday")));
        assertEquals("1990-5-7", text(info, R.id.tv_birthday));
    }

    /**
     * Depth-first search of the dialog's view tree for the first DatePicker; returns null if there
     * is none.
     */
    private static DatePicker findPicker(View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DatePicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        // Grants the camera permission and registers an activity for the capture intent, so the
        // picker can start the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);

        MultiImageSelectorActivity picker = open(MultiImageSelectorActivity.class, info, R.id.rl_head);
        // The grid is built once the storage permission asked for is granted.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        // Robolectric does not answer permission requests, so the grant is delivered by hand with
        // request code 1.
        picker.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.gridRecyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // Position 0 of the grid starts the capture intent checked below.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The camera writes its picture where it was told to.
        Intent shot = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera path held by the grid fragment is where the capture was told to write, so the
        // test writes the JPEG there itself.
        File photo = new File(((com.soltera.pomaquy.user.activity.MultiImageSelectorFragment) picker
                .getSupportFragmentManager().findFragmentById(R.id.fragment_grid)).getCameraPath());
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data Intent is passed; the picture is already at the camera path.
        shadowOf(picker).receiveResult(shot, Activity.RESULT_OK, null);

        // The picker starts the crop screen for a result once the picture arrives.
        MyCropImageActivity crop = next(MyCropImageActivity.class, picker);
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.lin_done).performClick();
        waitFor(() -> crop.isFinishing());
        String avatar = serverUser().getString("avatar");
        // The server records a non-empty avatar for the user, and the local user holds the same
        // value.
        assertNotEquals("", avatar);
        assertEquals(avatar, UserManager.getUserInfo(app).avatar);
        // The profile shows the uploaded JPEG in place of the placeholder face. Robolectric keeps every
        // window hidden, and a drawee handed a new image in a hidden window loads nothing, so the
        // profile is opened again.
        MyInformationActivity reopened = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        waitFor(() -> ((SimpleDraweeView) reopened.findViewById(R.id.img_head)).getHierarchy().hasImage());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(new File(MultiImageSelectorActivity.headImagePath + ".temp").exists());
        // Handing the crop's result back to the picker finishes the picker.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void qqIsBoundAndUnbound() throws Exception {
        // A click binds QQ; the wait ends only once both the server flag and the status text have
        // changed.
        info.findViewById(R.id.rl_bind_qq).performClick();
        waitFor(() -> serverUser().getBoolean("bindqq") && app.getString(R.string.msg_bind)
                .equals(text(info, R.id.tv_qq_bind_status)));
        assertTrue(UserManager.getUserInfo(app).bindQq);

        info.findViewById(R.id.rl_bind_qq).performLongClick();
        // A long click asks for confirmation in a dialog; clicking the message's parent view
        // confirms the unbind.
        View message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_msg);
        assertEquals("解除QQ登录绑定", ((TextView) message).getText().toString());
        ((View) message.getParent()).performClick();
        waitFor(() -> !serverUser().getBoolean("bindqq") && app.getString(R.string.msg_un_bind)
                .equals(text(info, R.id.tv_qq_bind_status)));
        assertFalse(UserManager.getUserInfo(app).bindQq);
    }
}

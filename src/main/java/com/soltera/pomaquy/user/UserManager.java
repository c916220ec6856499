/*
 * Keeps the logged-in user as a Base64 string of a Java-serialized UserInfo2 in private
 * SharedPreferences. Separate keys hold the last login phone, a gender flag, a birthday and a
 * local avatar path. load() and store() do the conversion. Every field update goes through
 * change(), which reads, edits and writes under the class lock and does nothing when no user with
 * a uid is stored. Profile uploads go out through the shared HTTP client, and their results are
 * not handled.
 */
package com.soltera.pomaquy.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.user.activity.LoginActivity;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.UserObserverIml;

import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The logged-in user, kept in the SharedPreferences file "_user" as a serialized UserInfo2.
 * Methods called from OkHttp threads (saveUser, bind/unbind) only store data; the others also
 * tell the UserObserverIml observers.
 */
public class UserManager {

    /**
     * store(null) removes only the user key and logout also drops the avatar path, so the phone,
     * gender flag and birthday keys outlive a logout.
     */
    private static final String PREFS = "_user";
    private static final String KEY_USER = "user";
    private static final String KEY_PHONE = "login_phone";
    private static final String KEY_GENDER = "gender_male";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_HEAD_PATH = "head_path";

    private UserManager() {}

    /**
     * Going through the application context makes every caller's Context open the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized UserInfo2 load(Context context) {
        String data = prefs(context).getString(KEY_USER, null);
        if (data == null) {
            return null;
        }
        try {
            // Decodes with the same NO_WRAP flag store() encodes with; a corrupt string or a class
            // that no longer deserializes yields null, which every caller treats as logged out.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            UserInfo2 info = (UserInfo2) in.readObject();
            in.close();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static synchronized void store(Context context, UserInfo2 info) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (info == null) {
            editor.remove(KEY_USER);
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(info);
                out.close();
                editor.putString(KEY_USER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                // If serialization fails, the previous user string is left as it was, yet the
                // phone below is still written.
                e.printStackTrace();
            }
            // The phone is copied to its own key, so getSavedPhone() still has it after logout
            // removes the user.
            if (!TextUtils.isEmpty(info.mobile)) {
                editor.putString(KEY_PHONE, info.mobile);
            }
        }
        // commit() writes synchronously, so a load() right after sees the change.
        editor.commit();
    }

    private static boolean isValid(UserInfo2 info) {
        return info != null && !TextUtils.isEmpty(info.uid);
    }

    public static boolean isLoggedIn(Context context) {
        return isValid(load(context));
    }

    /**
     * The stored user; when nobody is logged in, an empty user (no uid) whose text fields are
     * set, so screens can show it as it is.
     */
    public static UserInfo2 getUserInfo(Context context) {
        UserInfo2 info = load(context);
        if (isValid(info)) {
            return info;
        }
        // Every text field is set to "" and gender to "U", so screens can read them without null
        // checks.
        UserInfo2 empty = new UserInfo2();
        empty.gender = "U";
        empty.avatar = "";
        empty.nickname = "";
        empty.description = "";
        empty.birthday = "";
        empty.area = "";
        empty.mobile = "";
        return empty;
    }

    /** Stores a logged-in user; an unsuccessful answer or one without uid is ignored. */
    public static void saveUser(Context context, UserInfo2 info) {
        // An answer with success false or an empty uid leaves the stored user untouched rather
        // than clearing it.
        if (info != null && info.success && !TextUtils.isEmpty(info.uid)) {
            store(context, info);
        }
    }

    /** Stores the user and tells the observers the login succeeded. */
    public static void saveUserInfo(Context context, UserInfo2 info) {
        saveUser(context, info);
        // Observers hear loginSuccess only for an info with a uid; saveUser() has already stored
        // it if success was also true.
        if (isValid(info)) {
            UserObserverIml.getInstance().loginSuccess(info);
        }
    }

    /** Logout, also when the session has ended (server code 10001): forgets the user and tells the observers. */
    public static void logout(Context context) {
        // The user and the avatar path are removed before the observers are told, so an observer
        // calling isLoggedIn() already gets false.
        store(context, null);
        prefs(context).edit().remove(KEY_HEAD_PATH).commit();
        UserObserverIml.getInstance().logout();
    }

    /** The session has ended (server code 10001): forgets the user and opens the login page. */
    public static void onLoginExpired(Activity activity) {
        logout(activity);
        LoginActivity.start(activity);
    }

    public static String getSavedPhone(Context context) {
        return prefs(context).getString(KEY_PHONE, null);
    }

    public static void setLoginPhone(Context context, String phone) {
        prefs(context).edit().putString(KEY_PHONE, phone).commit();
    }

    /** After registering an existing phone: the login page takes over with that phone. */
    public static void requestLogin(Context context) {
        UserObserverIml.getInstance().setNeedLogin();
    }

    private interface Change {
        void apply(UserInfo2 info);
    }

    /**
     * Holding the class lock across load, edit and store keeps two updates, such as a nickname
     * change and a bind from an OkHttp thread, from overwriting each other; load() and store()
     * take the same lock again, which Java allows. Returns false and stores nothing when no user
     * with a uid is stored.
     */
    private static synchronized boolean change(Context context, Change change) {
        UserInfo2 info = load(context);
        if (!isValid(info)) {
            return false;
        }
        change.apply(info);
        store(context, info);
        return true;
    }

    private static void recountBinds(UserInfo2 info) {
        // bindCount is zeroed first, so UserInfo2.updateBindCount() starts from 0 after any flag
        // or phone change.
        info.bindCount = 0;
        info.updateBindCount();
    }

    public static void updateNickname(Context context, final String nickname) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.nickname = nickname;
            }
        });
        // The observers get the new nickname after change() returns, whether or not a user was
        // stored.
        UserObserverIml.getInstance().motifyName(nickname);
    }

    public static void saveSignature(Context context, final String signature) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.description = signature;
            }
        });
    }

    public static void saveAddress(Context context, final String address) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.area = address;
            }
        });
    }

    public static void saveHeadImage(Context context, final String url, String localPath) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.avatar = url;
            }
        });
        // The local path goes into its own key even when no user is stored; logout removes it.
        prefs(context).edit().putString(KEY_HEAD_PATH, localPath).commit();
    }

    public static void updateMobile(Context context, final String phone) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.mobile = phone;
                info.mobileVerified = true;
                recountBinds(info);
            }
        });
    }

    public static void saveSex(Context context, final String sex) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.gender = sex;
            }
        });
        // Besides the gender string, the boolean gender key is set from UserInfo2.isMale(sex), and
        // that key survives logout.
        saveGender(context, UserInfo2.isMale(sex));
    }

    public static boolean isGenderSaved(Context context) {
        return prefs(context).contains(KEY_GENDER);
    }

    public static void saveGender(Context context, boolean isMale) {
        prefs(context).edit().putBoolean(KEY_GENDER, isMale).commit();
    }

    public static boolean isBirthdaySaved(Context context) {
        return prefs(context).contains(KEY_BIRTHDAY);
    }

    public static void saveBirthday(Context context, final String birthday) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                info.birthday = birthday;
            }
        });
        // The birthday also goes into its own key, which isBirthdaySaved() checks and logout
        // leaves in place.
        prefs(context).edit().putString(KEY_BIRTHDAY, birthday).commit();
    }

    /** Sends one profile field, sealed with the device id as the other profile calls do. */
    private static void sendProfileField(Context context, String url, String field, String value) {
        // The device identifier is the DesCrypto key for the value and is also sent as the plain
        // imei field.
        String imei = CommonUtils.getDeviceIdentifier(context);
        FormBody body = new FormBody.Builder()
                .add(field, DesCrypto.encrypt(imei, value))
                .add("imei", imei)
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // A failure is only printed, and a response is closed unread so its connection is
        // released; the stored user is never changed here.
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    public static void updateSex(Context context, boolean isMale) {
        // true sends "M" and false sends "F", both encrypted before sending.
        sendProfileField(context, ApiUrls.sexUrl, "sex", isMale ? "M" : "F");
    }

    public static void updateBirthday(Context context, String birthday) {
        sendProfileField(context, ApiUrls.birthdayUrl, "birthday", birthday);
    }

    private static void setBind(Context context, final String platform, final boolean bound) {
        change(context, new Change() {
            @Override
            public void apply(UserInfo2 info) {
                // Any platform other than "qq" or "weibo" sets bindWeixin; the public methods pass
                // only these three strings.
                if ("qq".equals(platform)) {
                    info.bindQq = bound;
                } else if ("weibo".equals(platform)) {
                    info.bindWeibo = bound;
                } else {
                    info.bindWeixin = bound;
                }
                recountBinds(info);
            }
        });
    }

    public static void bindQq(Context context) {
        setBind(context, "qq", true);
    }

    public static void bindWeibo(Context context) {
        setBind(context, "weibo", true);
    }

    public static void bindWechat(Context context) {
        setBind(context, "weixin", true);
    }

    public static void unbindQq(Context context) {
        setBind(context, "qq", false);
    }

    public static void unbindWeibo(Context context) {
        setBind(context, "weibo", false);
    }

    public static void unbindWechat(Context context) {
        setBind(context, "weixin", false);
    }
}

/*
 * Lets a logged-in user change their nickname and send it to the server. The screen closes at once
 * when no one is logged in; otherwise onPostCreate fills the field with the stored nickname, caps
 * its length while typing and wires the save button. saveNickname checks the text locally for
 * emptiness, sensitive words, network and an unchanged value before posting it DES-encrypted with
 * the device identifier. The OkHttp callback then moves to the UI thread to dismiss the progress
 * dialog, report the result, store the new nickname on success or pass an expired session to
 * UserManager.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.util.SensitiveWordFilter;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.view.MyEditTextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改昵称
 */
public class MotifyNickNameActivity extends BaseActivity {

    private MyEditTextView etName;
    /**
     * Created for each request in saveNickname and dismissed in both network callback paths, which
     * share this field.
     */
    private Dialog progressDialog;
    private SensitiveWordFilter nicknameFilter;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MotifyNickNameActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motify_name);

        // Guards against editing without a session; onPostCreate reads UserManager.getUserInfo
        // next.
        if (!UserManager.isLoggedIn(activity)) {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle state) {
        setTitle(R.string.msg_motify_nickname);
        super.onPostCreate(state);
        etName = (MyEditTextView) findViewById(R.id.et_name);
        findViewById(R.id.tv_save).setOnClickListener(clickListener);

        UserInfo2 userInfo = UserManager.getUserInfo(activity);
        // The stored nickname is prefilled only when non-empty, with the caret at its end.
        if (!TextUtils.isEmpty(userInfo.nickname)) {
            etName.setText(userInfo.nickname);
            etName.setSelection(userInfo.nickname.length());
        }

        // Built once per screen and used by saveNickname to reject names containing sensitive
        // words.
        nicknameFilter = new SensitiveWordFilter(activity);
        etName.addTextWatcher(new TextWatcher() {
            private CharSequence temp;
            private int editStart;
            private int editEnd;

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // temp keeps the CharSequence given to beforeTextChanged, and afterTextChanged
                // measures that reference.
                temp = s;
            }

            public void afterTextChanged(Editable s) {
                editStart = etName.getSelectionStart();
                editEnd = etName.getSelectionEnd();

                // When the getGb2312Length measure exceeds 30 and the caret is not at the start,
                // the range from one character before the caret to the selection end is removed.
                // For example, a character typed at position 10 that pushes the length to 31 is
                // deleted with range 9 to 10. The field is then reset and the caret moved to the
                // end.
                int length = CommonUtils.getGb2312Length(temp.toString());
                if (length > 30 && editStart > 0) {
                    s.delete(editStart - 1, editEnd);
                    etName.setText(s.toString());
                    etName.setSelection(s.length());
                }
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_save:
                    saveNickname();
                    break;
            }
        }
    };

    private void saveNickname() {

        // Dismisses a dialog still showing from an earlier attempt before any new check or
        // request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        final UserInfo2 userInfo = UserManager.getUserInfo(activity);
        // Leading and trailing whitespace and any newlines are removed before validation and
        // sending.
        final String nickname = etName.getText().toString().trim().replaceAll("\n", "");
        // The checks run in order: empty, sensitive words (MATCH_MIN), no network, unchanged name.
        // An unchanged name closes the screen without a request, and a request is sent only when
        // all checks pass.
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(activity, R.string.msg_empty_nickname, Toast.LENGTH_SHORT).show();
        } else if (nicknameFilter.containsSensitive(nickname, SensitiveWordFilter.MATCH_MIN)) {
            Toast.makeText(activity, R.string.msg_nickname_illegal, Toast.LENGTH_SHORT).show();
        } else if (!ApiUrls.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
        } else if (nickname.equals(userInfo.nickname)) {
            finish();
        } else {

            progressDialog = CommonUtils.createProgressDialog(activity, activity.getString(R.string.msg_during_motifying));
            progressDialog.show();
            // As in the login screen, the identifier is the first argument to DesCrypto.encrypt
            // and is also sent unencrypted as imei.
            String imei = CommonUtils.getDeviceIdentifier(activity);
            FormBody body = new FormBody.Builder()
                    .add("nickname", DesCrypto.encrypt(imei, nickname))
                    .add("imei", imei)
                    .build();
            Request request = new Request.Builder()
                    .url(ApiUrls.NICKNAME_URL)
                    .post(body)
                    .build();
            HttpClientHolder.getInstance().getClient().newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // OkHttp calls onFailure on a background thread, so the dialog and
                            // toast work is posted to the UI thread. The JSON-error path below
                            // also arrives here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(MotifyNickNameActivity.this.activity, R.string.msg_motify_faild,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String content = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                // status, msg and code are all required; a missing one throws
                                // JSONException and ends in the failure path.
                                final boolean success = jsonObject.getBoolean("status");
                                String message = jsonObject.getString("msg");
                                // An empty server message is replaced with the local success or
                                // failure text.
                                if (TextUtils.isEmpty(message))
                                    message = activity.getString(success ? R.string.msg_motify_success : R.string.msg_motify_faild);

                                final String text = message;
                                final int code = jsonObject.getInt("code");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // Code 10001 is treated as an expired login: the server
                                        // message is suppressed, the expired-login text is shown,
                                        // UserManager.onLoginExpired runs and the screen closes.
                                        // Success stores the nickname locally and closes; any
                                        // other failure leaves the screen open after the toast.
                                        if (code != 10001)
                                            Toast.makeText(activity, text, Toast
                                                    .LENGTH_SHORT).show();
                                        if (success) {
                                            UserManager.updateNickname(activity, nickname);
                                            finish();
                                        } else if (code == 10001) {
                                            Toast.makeText(activity, R.string.msg_login_expired, Toast.LENGTH_SHORT).show();
                                            UserManager.onLoginExpired(MotifyNickNameActivity.this);
                                            finish();
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Parse errors are wrapped as IOException and routed through
                                // onFailure so the dialog is still dismissed and the failure toast
                                // shown.
                                onFailure(call, new IOException(e));
                            }
                        }
                    });
        }
    }
}

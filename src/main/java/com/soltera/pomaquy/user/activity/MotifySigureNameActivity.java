/*
 * Lets the logged-in user edit the signature text. The saved description is prefilled, and saving
 * strips newlines, rejects sensitive words, checks the network and posts the encrypted text.
 * Unchanged text simply closes the screen. The OkHttp callback hands every outcome to the UI
 * thread with runOnUiThread. There, success saves the signature locally and notifies observers,
 * while code 10001 logs the user out.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.util.SensitiveWordFilter;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.user.view.MyEditTextCoutView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MotifySigureNameActivity extends BaseActivity {
    private MyEditTextCoutView signatureInput;
    private SensitiveWordFilter textChecker;
    private Dialog progressDialog;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MotifySigureNameActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motify_singure);
        if (!UserManager.isLoggedIn(context))
            finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setTitle(R.string.msg_motify_sign);
        super.onPostCreate(savedInstanceState);
        signatureInput = (MyEditTextCoutView) findViewById(R.id.et_name);
        findViewById(R.id.tv_save).setOnClickListener(saveClickListener);
        textChecker = new SensitiveWordFilter(context);
        final UserInfo2 userInfo = UserManager.getUserInfo(context);
        // Prefills the input with the saved description and puts the cursor at its end;
        // updateCount runs afterwards so the counter matches the prefilled length.
        if (!TextUtils.isEmpty(userInfo.description)) {
            signatureInput.setText(userInfo.description);
            signatureInput.setSelection(userInfo.description.length());
            signatureInput.updateCount();
        }
    }

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_save:
                    saveSignature();
                    break;
            }
        }
    };

    /**
     * The order of checks is: sensitive words, then network, then unchanged text. Only text that
     * passes all three reaches the request and the progress dialog.
     */
    private void saveSignature() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        final UserInfo2 userInfo = UserManager.getUserInfo(context);
        // Trims and removes newlines, so "a\nb" becomes "ab"; the check, the comparison and the
        // saved value all use this cleaned text.
        final String signature = signatureInput.getText().toString().trim().replace("\n", "");
        if (textChecker.containsSensitive(signature, SensitiveWordFilter.MATCH_MIN)) {
            Toast.makeText(context, R.string.msg_sign_illegal, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison uses the cleaned text, so an unchanged signature closes the screen with
        // no request; a null description never equals it and always leads to a request.
        if (signature.equals(userInfo.description)) {
            finish();
            return;
        }

        progressDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_motifying));
        progressDialog.show();
        String imei = CommonUtils.getDeviceIdentifier(context);
        final FormBody body = new FormBody.Builder()
                .add("description", DesCrypto.encrypt(imei, signature))
                .add("imei", imei)
                .build();
        final Request request = new Request.Builder()
                .url(ApiUrls.MODIFY_SIGNATURE_URL)
                .post(body)
                .build();
        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(context, R.string.msg_motify_faild, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    final boolean status = jsonObject.getBoolean("status");
                    String msg = jsonObject.getString("msg");
                    // An empty server msg falls back to the local success or failure text, chosen
                    // by status.
                    final String message = !TextUtils.isEmpty(msg) ? msg : context.getString(status ? R.string.msg_motify_success : R.string.msg_motify_faild);
                    // getInt throws when the response has no code field, and that path ends in
                    // onFailure with the failure toast even if status was true.
                    final int code = jsonObject.getInt("code");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            // For code 10001 the server message is skipped and the login-expired
                            // toast below is shown instead.
                            if (code != 10001)
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            if (status) {
                                UserManager.saveSignature(context, signature);
                                UserObserverIml.getInstance().motifySignature(signature);
                                finish();
                            } else if (code == 10001) {
                                UserManager.logout(MotifySigureNameActivity.this);
                                Toast.makeText(context, R.string.msg_login_expired, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is wrapped as an IOException and sent through the same failure
                    // path, so it dismisses the dialog on the UI thread.
                    onFailure(call, new IOException(e));
                }
            }
        };
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(callback);
    }
}

/*
 * Runs a two-stage password reset. In the first stage it checks the phone, the new password and a
 * picture captcha, then posts a request for an SMS code. Once that succeeds, codeSent flips, the
 * form switches to the code layout, and the done button calls submitReset. submitReset sends the
 * stored phone, the stored password and the entered code. A Handler drives the 60-second resend
 * countdown (message 1) and shows toasts posted from network threads (message 2). Both requests
 * wrap OkHttp's enqueue in an RxJava Observable that delivers results on the main thread.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.view.MyEditTextView;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for finding or changing a password by phone number, picture captcha and SMS code.
 */
public class FindPasswdActivity extends BaseActivity {

    private MyEditTextView phoneEdit;
    private MyEditTextView passwdEdit;
    private MyEditTextView codeEdit;
    private MyEditTextView picCodeEdit;
    private TextView codeTimeView;
    private TextView doneView;
    private SimpleDraweeView codeImage;
    private View phoneRegLayout;
    private View codeLayout;
    private TextView codeMsgView;
    private String codeImageUrl;
    private int codeImageWidth;
    private int codeImageHeight;
    private String phone;
    private String newPasswd;
    private Dialog loadingDialog;

    /**
     * Chooses only the title: 1 shows the find-password title, any other value shows the
     * change-password title.
     */
    private int type;

    public final int stepOne = 1;
    public final int stepTwo = 2;
    public final int stepThree = 3;
    public final int stepFour = 4;

    /**
     * Seconds left before resend is allowed. It is reset to 60 each time the countdown is
     * restarted.
     */
    private int countdown = 60;
    /**
     * Message 1 is a countdown tick; message 2 toasts msg.obj. Because the handler is created
     * during field initialisation on the UI thread, background callbacks can use it for UI work.
     * Trace from 60: ticks show 59 down to 0 while the view stays disabled. The next tick, a
     * second later, finds 0, re-enables the view, resets to 60 and shows the resend text.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (countdown <= 0) {
                        codeTimeView.setEnabled(true);
                        countdown = 60;
                        codeTimeView.setText(context.getString(R.string.msg_resend_code));
                        // Drops any pending tick so the countdown stops until it is restarted.
                        timerHandler.removeMessages(1);
                    } else {
                        codeTimeView.setEnabled(false);
                        countdown--;
                        codeTimeView.setText(String.format(context.getString(R.string.msg_resend_code_time), String.valueOf(countdown)));
                        timerHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    // Makes the view visible on every tick, because it shows only once a countdown
                    // has started.
                    codeTimeView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    String info = (String) msg.obj;
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The type extra picks the title; a missing extra defaults to 1 in onCreate.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent();
        intent.putExtra("_type", type);
        intent.setClass(context, FindPasswdActivity.class);
        context.startActivity(intent);
    }

    private void bindViews() {
        phoneEdit = (MyEditTextView) findViewById(R.id.et_phone);
        passwdEdit = (MyEditTextView) findViewById(R.id.et_passwd);
        codeEdit = (MyEditTextView) findViewById(R.id.et_code);
        codeTimeView = (TextView) findViewById(R.id.tv_code_time);
        doneView = (TextView) findViewById(R.id.tv_done);
        codeImage = (SimpleDraweeView) findViewById(R.id.img_code);
        picCodeEdit = (MyEditTextView) findViewById(R.id.et_pic_code);
        phoneRegLayout = findViewById(R.id.rl_phone_reg);
        codeLayout = findViewById(R.id.rl_code);
        codeMsgView = (TextView) findViewById(R.id.tv_code_msg);
        // The captcha image size is fixed in pixels. Its URL is formatted with the device
        // identifier, the same value later sent as imei in the code request.
        codeImageWidth = CommonUtils.dpToPx(context, 75);
        codeImageHeight = CommonUtils.dpToPx(context, 32);
        codeImageUrl = String.format(ApiUrls.CAPTCHA_URL, CommonUtils.getDeviceIdentifier(context));
        DraweeImageLoader.loadFileImageWithPlaceholder(codeImage, codeImageUrl, codeImageWidth, codeImageHeight, false, placeholder);

    }

    /**
     * False until the SMS code request succeeds. The done button calls requestCode while false and
     * submitReset after that.
     */
    private boolean codeSent = false;

    private void bindListeners() {
        doneView.setOnClickListener(clickListener);
        codeTimeView.setOnClickListener(clickListener);
        codeImage.setOnClickListener(clickListener);
        doneView.setText(context.getResources().getString(R.string.msg_next_step));
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the captcha image reloads it, and the countdown text resends the SMS code.
            switch (view.getId()) {
                case R.id.tv_done:
                    if (!codeSent) {
                        requestCode();
                    } else {
                        submitReset();
                    }
                    break;
                case R.id.img_code:
                    DraweeImageLoader.loadFileImageWithPlaceholder(codeImage, codeImageUrl, codeImageWidth, codeImageHeight, false, placeholder);
                    break;
                case R.id.tv_code_time:
                    requestCode();
                    break;
            }
        }
    };

    /**
     * Checks run in a fixed order: phone empty, phone format, password empty, shorter than 6, all
     * digits, captcha empty, then network. The first failing check shows a single toast and
     * nothing is sent.
     */
    private void requestCode() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        String mobile = phoneEdit.getText().toString().trim();
        String passwd = null;
        String captcha = null;
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(context, R.string.msg_empty_phone, Toast.LENGTH_SHORT).show();
            return;
        } else if (!CommonUtils.isPhoneNumber(mobile)) {
            Toast.makeText(context, R.string.msg_error_phone, Toast.LENGTH_SHORT).show();
            return;
        } else {
            passwd = passwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(passwd)) {
                Toast.makeText(context, R.string.msg_empty_passwd, Toast.LENGTH_SHORT).show();
            } else if (passwd.length() < 6) {
                Toast.makeText(context, R.string.msg_passwd_length_less, Toast.LENGTH_SHORT).show();
            } else if (CommonUtils.isNumeric(passwd)) {
                Toast.makeText(context, R.string.msg_passwd_is_not_all_number, Toast.LENGTH_SHORT).show();
            } else {
                captcha = picCodeEdit.getText();
                if (TextUtils.isEmpty(captcha)) {
                    Toast.makeText(context, R.string.msg_empty_code, Toast.LENGTH_SHORT).show();
                } else {
                    if (!ApiUrls.isNetworkAvailable(context)) {
                        Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
                    } else {
                        // The phone and password are stored only after every check passes.
                        // submitReset reuses them, so they belong to the last code request that
                        // got this far.
                        phone = mobile;
                        newPasswd = passwd;
                        String imei = CommonUtils.getDeviceIdentifier(context);
                        // The countdown starts right away, before any answer, so the resend view
                        // is disabled while the request is in flight.
                        timerHandler.removeMessages(1);
                        countdown = 60;
                        timerHandler.sendEmptyMessageDelayed(1, 0);
                        loadingDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_sending));
                        loadingDialog.show();
                        // Every field except imei goes through DesCrypto.encrypt with the device
                        // identifier as first argument, and channel is a fixed value.
                        FormBody body = new FormBody.Builder()
                                .add("mobile", DesCrypto.encrypt(imei, mobile))
                                .add("channel", DesCrypto.encrypt(imei, "resetpassword"))
                                .add("imei", imei)
                                .add("captcha", DesCrypto.encrypt(imei, captcha))
                                .build();
                        final Request request = new Request.Builder().url(ApiUrls.SEND_CODE_URL).post(body).build();
                        // The OkHttp callbacks run on a worker thread. observeOn moves onNext and
                        // onError to the main thread so handleResult can touch views.
                        Observable.create(new ObservableOnSubscribe<Boolean>() {
                            @Override
                            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                                HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // This runs on the network thread, so the toast is posted
                                        // through the handler as message 2.
                                        timerHandler.sendMessage(Message.obtain(timerHandler, 2, context.getString(R.string.msg_code_send_faild)));
                                        e.printStackTrace();
                                        emitter.onError(e);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String res = response.body().string();
                                        try {
                                            JSONObject json = new JSONObject(res);
                                            boolean result = json.getBoolean("status");
                                            String msg = json.getString("msg");
                                            // The server's message is toasted whether status is
                                            // true or false.
                                            timerHandler.sendMessage(Message.obtain(timerHandler, 2, msg));
                                            // The value is not used, but a missing code key still
                                            // throws and takes the failure path below.
                                            json.getInt("code");
                                            emitter.onNext(result);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A parse error goes through onFailure, giving the
                                            // same failure toast and an onError to the observer.
                                            onFailure(call, new IOException(e));
                                        }
                                        emitter.onComplete();
                                    }
                                });
                            }
                        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onNext(Boolean success) {
                                handleResult(success);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // After a failed send, the dialog is closed and the captcha image
                                // reloaded, so a fresh captcha is entered before retrying.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                //显示图片验证码
                                DraweeImageLoader.loadFileImageWithPlaceholder(codeImage, codeImageUrl, codeImageWidth, codeImageHeight, false, placeholder);
                            }

                            @Override
                            public void onComplete() {

                            }

                            // On success, the phone, password and captcha form is swapped for the
                            // code form, and the done button is moved down 132 dp and relabelled.
                            // The masked phone number is shown and the countdown restarts from 60.
                            // On failure only the captcha reloads, and the countdown already
                            // running keeps going.
                            private void handleResult(boolean success) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (success) {
                                    codeSent = true;
                                    ((RelativeLayout.LayoutParams) doneView.getLayoutParams()).topMargin
                                            = CommonUtils.dpToPx(context, 132);
                                    doneView.setText(context.getString(R.string.done));
                                    codeLayout.setVisibility(View.VISIBLE);
                                    phoneRegLayout.setVisibility(View.GONE);

                                    codeMsgView.setText(String.format(context.getString(R.string.msg_code_send_phone)
                                            , CommonUtils.maskPhoneNumber(phone)));
                                    timerHandler.removeMessages(1);
                                    countdown = 60;
                                    timerHandler.sendEmptyMessageDelayed(1, 0);
                                } else {
                                    DraweeImageLoader.loadFileImageWithPlaceholder(codeImage, codeImageUrl, codeImageWidth, codeImageHeight, false, placeholder);
                                }
                            }

                        });
                    }
                }
            }
        }

    }

    /**
     * Reached only after codeSent is true, so phone and newPasswd hold the values checked in
     * requestCode. Only the SMS code is read from the screen here.
     */
    private void submitReset() {
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(context, R.string.msg_empty_code, Toast.LENGTH_SHORT).show();
            return;
        } else if (!ApiUrls.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        final String imei = CommonUtils.getDeviceIdentifier(context);
        // The stored phone, the new password, the code and the fixed value for by are all passed
        // through DesCrypto.encrypt with the device identifier as first argument.
        FormBody body = new FormBody.Builder()
                .add("mobile", DesCrypto.encrypt(imei, phone))
                .add("password", DesCrypto.encrypt(imei, newPasswd))
                .add("code", DesCrypto.encrypt(imei, code))
                .add("by", DesCrypto.encrypt(imei, "mobile"))
                .add("imei", imei)
                .build();
        final Request request = new Request.Builder().url(ApiUrls.RESET_PASSWORD_URL).post(body).build();
        Observable.create(new ObservableOnSubscribe<UserInfo2>() {
            @Override
            public void subscribe(final ObservableEmitter<UserInfo2> emitter) {
                HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        emitter.onError(e);
                        emitter.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        try {
                            // UserInfo2.parse builds the result from the whole JSON object;
                            // malformed JSON goes to onError.
                            emitter.onNext(UserInfo2.parse(new JSONObject(res)));
                        } catch (JSONException e) {
                            emitter.onError(e);
                        }
                        emitter.onComplete();
                    }

                });
            }


        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfo2>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(UserInfo2 user) {
                        handleResult(user);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Network and parse errors both end in the generic modify-failed toast,
                        // and the screen stays open.
                        Toast.makeText(context, R.string.msg_motify_faild, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }

                    // On success, the returned user is saved through UserManager, its message is
                    // shown and the screen closes. A non-success user only shows its message, and
                    // a null user does nothing.
                    private void handleResult(UserInfo2 user) {
                        if (user != null && user.success) {
                            UserManager.saveUser(context, user);
                            Toast.makeText(context, user.result.message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (user != null) {
                            Toast.makeText(context, user.result.message, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_passwd);
        // Defaults to 1, the find-password case, when the extra is missing.
        type = getIntent().getIntExtra("_type", 1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setTitle(type == 1 ? R.string.msg_find_passwd : R.string.msg_motify_passwd);
        super.onPostCreate(savedInstanceState);
        // bindViews must run first, because bindListeners attaches to the views it finds.
        bindViews();
        bindListeners();
    }


}

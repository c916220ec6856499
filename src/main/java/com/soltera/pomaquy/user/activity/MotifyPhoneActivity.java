/*
 * Runs a two-step screen for binding or changing the phone number. First the user types a number
 * and an image captcha, and sendCode posts them to get an SMS code. When the server reports
 * success, the layout swaps to a code form and submitCode posts the stored number with that code.
 * Both requests run through OkHttp enqueue wrapped in an RxJava Observable that is observed on the
 * main thread. timerHandler serves both steps: message 1 drives the one-second resend countdown
 * and message 2 shows toasts posted from network threads. codeSent decides which step the done
 * button runs.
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
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.user.view.MyEditTextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MotifyPhoneActivity extends BaseActivity {
    /**
     * Screen mode read from the "_type" extra; here only typeBindPhone picks the bind title, and
     * only typeChangePhone changes the phone hint.
     */
    private int type;
    private MyEditTextView phoneInput;
    private MyEditTextView codeInput;
    private MyEditTextView picCodeInput;
    private TextView codeTimeView;
    private TextView codeMsgView;
    private TextView doneButton;
    private Dialog progressDialog;
    /**
     * Number accepted by the last sendCode that passed validation; submitCode sends this value and
     * saves it on success, not the current text of phoneInput.
     */
    private String phone;
    private View phoneRegLayout;
    private View codeLayout;
    private SimpleDraweeView captchaImage;
    /**
     * Captcha size in pixels, derived from 75 by 32 dp in initViews and reused for every captcha
     * reload.
     */
    private int captchaWidth;
    private int captchaHeight;
    /**
     * Captcha endpoint formatted with the device identifier; the same URL is reloaded on tap and
     * after a failed send.
     */
    private String captchaUrl;
    public final int typeBindPhone = 1;
    public final int typeChangePhone = 2;
    public final int typeThird = 3;
    public final int typeFourth = 4;
    /**
     * Seconds left before a resend is allowed; it is reset to 60 whenever a countdown starts or
     * finishes.
     */
    private int countdownSeconds = 60;
    /**
     * False until a send succeeds, then true for the rest of the screen's life; it switches the
     * done button from sending the code to submitting it.
     */
    private boolean codeSent = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so both messages run on the UI thread even when they are sent from OkHttp callbacks.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // update timer
                    if (countdownSeconds <= 0) {
                        codeTimeView.setEnabled(true);
                        countdownSeconds = 60;
                        codeTimeView.setText(context.getString(R.string.msg_resend_code));
                        timerHandler.removeMessages(1);
                    } else {
                        codeTimeView.setEnabled(false);
                        countdownSeconds--;
                        codeTimeView.setText(String.format(context.getString(R.string.msg_resend_code_time), String.valueOf(countdownSeconds)));
                        timerHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    codeTimeView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // The toast text arrives in obj, so network callbacks can show it without
                    // touching views off the main thread.
                    String text = (String) msg.obj;
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_done:
                    // The same button runs step one or step two, depending on codeSent.
                    if (!codeSent)
                        sendCode();
                    else
                        submitCode();
                    break;
                case R.id.img_code:
                    // Tapping the captcha reloads it from the same URL.
                    DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage, captchaUrl, captchaWidth, captchaHeight, false, placeholder);
                    break;
                // Android does not deliver clicks to a disabled view, and the view is disabled
                // during the countdown, so resend works only once the countdown reaches zero; it
                // reuses the captcha text still held in the hidden step-one field.
                case R.id.tv_code_time: // resend verify code
                    sendCode();
                    break;
            }
        }
    };

    /**
     * The type travels in the "_type" extra; if the extra is missing, onCreate falls back to
     * typeBindPhone.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, MotifyPhoneActivity.class);
        intent.putExtra("_type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motify_phone);
        type = getIntent().getIntExtra("_type", typeBindPhone);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Any type other than typeBindPhone gets the change-phone title. Views are looked up only
        // after this point, because onCreate only inflates the layout.
        setTitle(type == typeBindPhone ? R.string.msg_bind_phone : R.string.msg_motify_phone);
        super.onPostCreate(savedInstanceState);
        findViews();
        initViews();
    }

    private void findViews() {
        phoneInput = (MyEditTextView) findViewById(R.id.et_phone);
        codeInput = (MyEditTextView) findViewById(R.id.et_code);
        codeTimeView = (TextView) findViewById(R.id.tv_code_time);
        doneButton = (TextView) findViewById(R.id.tv_done);
        codeMsgView = (TextView) findViewById(R.id.tv_code_msg);
        captchaImage = (SimpleDraweeView) findViewById(R.id.img_code);
        picCodeInput = (MyEditTextView) findViewById(R.id.et_pic_code);
        phoneRegLayout = findViewById(R.id.rl_phone_reg);
        codeLayout = findViewById(R.id.rl_code);
    }

    private void initViews() {
        codeTimeView.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
        captchaWidth = CommonUtils.dpToPx(context, 75.0F);
        captchaHeight = CommonUtils.dpToPx(context, 32.0F);
        captchaImage.setOnClickListener(clickListener);
        doneButton.setText(context.getResources().getString(R.string.msg_next_step));
        captchaUrl = String.format(ApiUrls.CAPTCHA_URL, CommonUtils.getDeviceIdentifier(context));
        DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage, captchaUrl, captchaWidth, captchaHeight, false, placeholder);
        if (type == typeChangePhone) {
            phoneInput.setHint(context.getString(R.string.msg_new_phone));
        }
    }

    /**
     * Checks the phone and captcha text, then posts them to SEND_CODE_URL. A true status moves the
     * screen to the code step; a false status reloads the captcha so that a new one must be typed.
     */
    private void sendCode() {
        // Closes any dialog left from an earlier request before a new one replaces the field
        // below.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, R.string.msg_empty_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CommonUtils.isPhoneNumber(phone)) {
            Toast.makeText(context, R.string.msg_error_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before the captcha check, so a valid number is kept even when the captcha is
        // empty.
        this.phone = phone;
        String code = picCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(context, R.string.msg_empty_code, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_sending));
        progressDialog.show();
        String imei = CommonUtils.getDeviceIdentifier(context);
        // The phone, the fixed channel value and the captcha text each go through
        // DesCrypto.encrypt with the device identifier as first argument; the identifier itself is
        // sent unencrypted.
        final FormBody formBody = new FormBody.Builder()
                .add("mobile", DesCrypto.encrypt(imei, phone))
                .add("channel", DesCrypto.encrypt(imei, "verify"))
                .add("captcha", DesCrypto.encrypt(imei, code))
                .add("imei", imei)
                .build();
        final Request request = new Request.Builder()
                .url(ApiUrls.SEND_CODE_URL)
                .post(formBody)
                .build();
        // The Observable only bridges the enqueue callback to the UI: emissions happen on an
        // OkHttp thread, and observeOn hands them to the main thread.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                Call call = HttpClientHolder.getInstance().getClient().newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        emitter.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            boolean status = jsonObject.getBoolean("status");
                            String msg = jsonObject.getString("msg");
                            // On success the countdown is started from the callback thread through
                            // the handler; handleResult then removes that tick and restarts the
                            // countdown from 60 on the main thread.
                            if (status) {
                                timerHandler.removeMessages(1);
                                countdownSeconds = 60;
                                timerHandler.sendEmptyMessage(1);
                            }
                            // An empty server msg is replaced by the local success or failure
                            // text, chosen by status.
                            msg = !TextUtils.isEmpty(msg) ? msg : context.getString(status ? R.string.msg_code_send_success : R.string.msg_code_send_faild);
                            timerHandler.sendMessage(Message.obtain(timerHandler, 2, msg));
                            emitter.onNext(status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                        emitter.onComplete();
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // Runs on the main thread; the view changes below must stay here rather than
                    // in the network callback.
                    public void handleResult(Boolean status) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (status) {
                            codeSent = true;
                            ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).topMargin = CommonUtils.dpToPx(context, 132.0F);
                            doneButton.setText(context.getString(R.string.done));
                            codeLayout.setVisibility(View.VISIBLE);
                            phoneRegLayout.setVisibility(View.GONE);
                            // Shows the number that was accepted, masked by
                            // CommonUtils.maskPhoneNumber, rather than the live input text.
                            codeMsgView.setText(String.format(context.getString(R.string.msg_code_send_phone), CommonUtils.maskPhoneNumber(MotifyPhoneActivity.this.phone)));
                            timerHandler.removeMessages(1);
                            countdownSeconds = 60;
                            timerHandler.sendEmptyMessageDelayed(1, 0);
                        } else
                            DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage, captchaUrl, captchaWidth, captchaHeight, false, placeholder);
                    }

                    @Override
                    public void onNext(Object o) {
                        // The Observer is raw, so the item arrives as an Object and is cast back
                        // to the Boolean emitted above.
                        handleResult((Boolean) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(context, R.string.msg_code_send_faild, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Step two posts the stored phone and the typed SMS code to MODIFY_PHONE_URL. A true status
     * updates the saved mobile, notifies observers and closes the screen.
     */
    private void submitCode() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        final String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(context, R.string.msg_empty_code, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = CommonUtils.createProgressDialog(context, context.getString(R.string.msg_during_motifying));
        progressDialog.show();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                // The request is built inside subscribe, so it reads phone when the subscription
                // happens, which is right after create.
                String imei = CommonUtils.getDeviceIdentifier(context);
                FormBody formBody = new FormBody.Builder()
                        .add("mobile", DesCrypto.encrypt(imei, phone))
                        .add("code", DesCrypto.encrypt(imei, code))
                        .add("imei", imei)
                        .build();
                Request request = new Request.Builder()
                        .url(ApiUrls.MODIFY_PHONE_URL)
                        .post(formBody)
                        .build();
                HttpClientHolder.getInstance()
                        .getClient()
                        .newCall(request)
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                emitter.onError(e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String result = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    boolean status = jsonObject.getBoolean("status");
                                    String msg = jsonObject.getString("msg");
                                    // An empty msg falls back to the local modify success or
                                    // failure text; either way it is toasted through the handler.
                                    String message = !TextUtils.isEmpty(msg) ? msg : context.getString(status ? R.string.msg_motify_success : R.string.msg_motify_faild);
                                    timerHandler.sendMessage(timerHandler.obtainMessage(2, message));
                                    emitter.onNext(status);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    emitter.onError(e);
                                }
                                emitter.onComplete();
                            }
                        });
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((Boolean) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Network failure and bad JSON both end here with the generic failure
                        // toast; the code form stays open for a retry.
                        Toast.makeText(context, R.string.msg_motify_faild, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResult(Boolean status) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // On false the server or fallback message has already been toasted, and
                        // the user stays on the code form to try again.
                        if (status) {
                            UserManager.updateMobile(context, phone);
                            UserObserverIml.getInstance().motifyPhone(phone);
                            finish();
                        }
                    }
                });
    }
}

/*
 * Registers a new account or binds a phone number to the current account, chosen by the launch
 * type (1 means register, anything else means bind). Both flows have two steps: the first tap on
 * the done button checks the form and asks the server for an SMS code, and later taps send the
 * code with the stored phone and password to the register or bind endpoint. Each request runs on
 * an OkHttp callback thread inside an RxJava Observable and is observed on the main thread. UI
 * changes from background threads go through messageHandler. The shared dialog field holds
 * whichever progress or alert dialog is showing, so any step can dismiss it.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.user.view.MyEditTextView;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.view.ViewUtils;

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

public class RegisterActivity extends BaseActivity {
  /**
   * Each input is read only when its step runs: phone, password and captcha in requestCode, and
   * the SMS code in register or bindPhone.
   */
  private MyEditTextView phoneInput, passwordInput, codeInput, picCodeInput;
  private TextView codeMsgView, doneView, resendView;
  /**
   * Set only after requestCode's checks pass, so the second step sends the values that were
   * checked, even if the fields are edited afterwards.
   */
  private String phone, password;
  //true 已经发送验证码
  private boolean canSubmit = false;
  /**
   * Read from the "_type" extra in onCreate, defaulting to 1; it picks the title, the SMS channel,
   * the second-step request and the failure texts.
   */
  private int type;
  private SimpleDraweeView captchaImage;
  /**
   * Built once in initViews from the device identifier and reloaded on tap or after a failed code
   * request, so each load asks for a fresh captcha.
   */
  private String captchaUrl;
  private int captchaWidth, captchaHeight;
  private View phoneRegLayout, codeLayout;
  /**
   * Message codes for messageHandler, letting OkHttp threads ask the main thread to tick the
   * countdown, show a toast or the failure dialog, or dismiss the current dialog.
   */
  public final int msgTick = 1, msgToast = 2, msgDialog = 3, msgDismiss = 4;
  /**
   * Seconds left before resending is allowed; reset to 60 when the countdown ends and before every
   * new countdown.
   */
  private int countdown = 60;
  /**
   * Holds either the progress dialog from requestCode or the alert from showDialog, so msgDismiss,
   * showDialog and onDestroy can close either one.
   */
  private Dialog loadingDialog;
  /**
   * Created as a field initializer, so messages are handled on the thread that builds the activity
   * and views can be touched from handleMessage.
   */
  Handler messageHandler = new Handler(){

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Messages posted by network callbacks can arrive after the screen is gone; isDestroyed
      // needs API 17, so older devices fall back to isFinishing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing()) {//界面已关闭，请求结果不再显示
        return;
      }
      switch (msg.what) {
        case msgTick:
          // Each tick reschedules itself one second later. Starting from 60, the first tick shows
          // 59 and the sixtieth shows 0. The next tick sees 0, enables resend and resets to 60, so
          // the button stays disabled for about 60 seconds.
          if (countdown<=0) {
            resendView.setEnabled(true);
            countdown = 60;
            resendView.setText(context.getString(R.string.msg_resend_code));
            messageHandler.removeMessages(msgTick);
          } else {
            resendView.setEnabled(false);
            countdown--;
            resendView.setText(String.format(context.getString(R.string.msg_resend_code_time),String.valueOf(countdown)));
            messageHandler.sendEmptyMessageDelayed(msgTick,1000);
          }
          resendView.setVisibility(View.VISIBLE);
          break;
        case msgToast:
          String msgText = (String) msg.obj;
          Toast.makeText(context,msgText,Toast.LENGTH_SHORT).show();
          break;
        case msgDialog:
          String msgObj = (String) msg.obj;
          // Shown only when the code request returns code 30104 during registration; the positive
          // button is labelled with the login string, which showDialog checks for.
          showDialog(getString(R.string.msg_reg_faild),msgObj,false,getString(R.string.msg_login),"取消");
          break;
        case msgDismiss:
          if (loadingDialog!=null&&loadingDialog.isShowing()) {
            loadingDialog.dismiss();
          }
          break;
      }

    }
  };

  /**
   * Replaces any open dialog with an alert and stores it in loadingDialog. A negative button is
   * added only when cancel is false, and it only closes the dialog.
   */
  private void showDialog(String title,String msg,final boolean cancel,final String positStr,final String negStr){
    if (loadingDialog!=null&&loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    int colorText = ContextCompat.getColor(context,R.color.color_item_tile_color);
    int colorText2 = ContextCompat.getColor(context,R.color.color_faint);
    AlertDialog.Builder builder = ViewUtils.createDialog(context,CommonUtils.colorText(title,colorText),CommonUtils.colorText(msg,colorText2));
    builder.setPositiveButton(positStr, new DialogInterface.OnClickListener(){
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Buttons are told apart by text: only a label equal to the login string saves the phone,
        // starts the login flow and closes this screen.
        if (positStr.equals(getString(R.string.msg_login))) {//登录
          UserManager.setLoginPhone(context,phone);
          UserManager.requestLogin(RegisterActivity.this);
          finish();
        }
      }
    });
    if (!cancel) {
      builder.setNegativeButton(negStr, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
        }
      });
    }
    loadingDialog = builder.show();

  }

  View.OnClickListener clickListener = new View.OnClickListener(){
    @Override public void onClick(final View v) {
      switch (v.getId()){
        case R.id.tv_done:
          // canSubmit becomes true only after the server accepts the code request, so until then
          // the done button keeps asking for a code.
          if (!canSubmit) {
            requestCode();
          } else if (type == 1) {
            register();
          } else {
            bindPhone();
          }
          break;
        case R.id.tv_code_time:
          requestCode();
          break;
        case R.id.img_code:
          // Reloading the same URL from a tap fetches a new captcha image.
          DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage,captchaUrl,captchaWidth,captchaHeight,false,imagePlaceholder);
          break;
      }
    }
  };

  private void bindViews(){
    passwordInput = (MyEditTextView) findViewById(R.id.et_passwd);
    phoneInput = (MyEditTextView) findViewById(R.id.et_phone);
    codeInput = (MyEditTextView) findViewById(R.id.et_code);
    codeMsgView = (TextView) findViewById(R.id.tv_code_msg);
    resendView = (TextView) findViewById(R.id.tv_code_time);
    doneView = (TextView) findViewById(R.id.tv_done);
    phoneRegLayout = findViewById(R.id.rl_phone_reg);
    codeLayout  = findViewById(R.id.rl_code);
    captchaImage = (SimpleDraweeView) findViewById(R.id.img_code);
    picCodeInput = (MyEditTextView) findViewById(R.id.et_pic_code);
  }
  private void initViews(){
    resendView.setOnClickListener(clickListener);
    doneView.setOnClickListener(clickListener);
    doneView.setText(context.getResources().getString(R.string.msg_next_step));
    resendView.setVisibility(View.INVISIBLE);
    captchaImage.setOnClickListener(clickListener);
    // The captcha is decoded at 75x32 dp converted to pixels for this screen.
    captchaWidth = CommonUtils.dpToPx(context, 75.0F);
    captchaHeight = CommonUtils.dpToPx(context,32.0F);
    captchaUrl = String.format(ApiUrls.CAPTCHA_URL, CommonUtils.getDeviceIdentifier(context));
    DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage, captchaUrl, captchaWidth, captchaHeight, false, imagePlaceholder);
  }


  /**
   * Checks run in order and stop at the first failure with a toast. For example, "abc12" fails the
   * six-character minimum and "12345678" fails the all-digits check. Network state is checked
   * before the captcha, so a blank captcha is reported only when online.
   */
  private void requestCode() {
    if (loadingDialog!=null&&loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    String phoneStr = phoneInput.getText().toString().trim();
    if (TextUtils.isEmpty(phoneStr)) {
      Toast.makeText(context,R.string.msg_empty_phone,Toast.LENGTH_SHORT).show();
      return;
    }
    if (!CommonUtils.isPhoneNumber(phoneStr)) {
      Toast.makeText(context,R.string.msg_error_phone,Toast.LENGTH_SHORT).show();
      return;
    }

    String passwordStr = passwordInput.getText().toString().trim();
    if (TextUtils.isEmpty(passwordStr)) {
      Toast.makeText(context,R.string.msg_empty_passwd,Toast.LENGTH_SHORT).show();
      return;
    }
    if (passwordStr.length()<6) {
      Toast.makeText(context,R.string.msg_passwd_length_less,Toast.LENGTH_SHORT).show();
      return;
    }
    if (CommonUtils.isNumeric(passwordStr)) {
      Toast.makeText(context,R.string.msg_passwd_is_not_all_number,Toast.LENGTH_SHORT).show();
      return;
    }
    if (!ApiUrls.isNetworkAvailable(context)) {
      Toast.makeText(context,R.string.msg_no_network,Toast.LENGTH_SHORT).show();
      return;
    }
    String picCodeStr = picCodeInput.getText().toString().trim();
    if (TextUtils.isEmpty(picCodeStr)) {
      Toast.makeText(context, R.string.msg_empty_code, Toast.LENGTH_SHORT).show();
      return;
    }
    // Saved only after every check passes; register and bindPhone later send these values.
    phone = phoneStr;
    password = passwordStr;
    loadingDialog = CommonUtils.createProgressDialog(context,context.getString(R.string.msg_code_sening));
    loadingDialog.show();
    /*
    mobile 号码
    channel 短信渠道
    captcha 图片验证码
    imei
     */
    String imei = CommonUtils.getDeviceIdentifier(context);
    // Every field except imei is encrypted with DesCrypto using the device identifier, which is
    // also sent in plain form. The channel is "reg" for registration and "verify" for binding.
    FormBody body = new FormBody.Builder()
        .add("mobile", DesCrypto.encrypt(imei, phoneStr))
        .add("channel", DesCrypto.encrypt(imei, type == 1 ? "reg" : "verify"))
        .add("captcha",DesCrypto.encrypt(imei,picCodeStr))
        .add("imei", imei).build();

    final Request request = new Request.Builder().url(ApiUrls.SEND_CODE_URL).post(body).build();

    Observable.create(new ObservableOnSubscribe<Boolean>(){
      @Override public void subscribe(final ObservableEmitter<Boolean> emitter) {
        Call call = HttpClientHolder.getInstance().getClient().newCall(request);
        //异步获取
        call.enqueue(new okhttp3.Callback(){
          // Dismisses the progress dialog, shows a generic failure toast, and signals an error so
          // the observer reloads the captcha.
          @Override public void onFailure(Call call, IOException e) {
            messageHandler.sendEmptyMessage(msgDismiss);
            messageHandler.sendMessage(Message.obtain(messageHandler,msgToast,context.getString(R.string.msg_code_send_faild)));
            e.printStackTrace();
            emitter.onError(e);
            emitter.onComplete();
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            String text = response.body().string();
            try {
              JSONObject json = new JSONObject(text);
              boolean status = json.getBoolean("status");
              String msg = json.getString("msg");
              int code = json.getInt("code");
              messageHandler.sendEmptyMessage(msgDismiss);
              // Any parsed reply first closes the progress dialog. Code 30104 during registration
              // opens the dialog offering login; every other reply shows the server message as a
              // toast.
              if (code == 30104&&type==1) {
                messageHandler.sendMessage(Message.obtain(messageHandler,msgDialog,msg));
              } else {
                messageHandler.sendMessage(Message.obtain(messageHandler, msgToast, msg));
              }
              emitter.onNext(status);
            } catch (JSONException e) {
              e.printStackTrace();
              // A body that is not the expected JSON goes through onFailure, giving the same toast
              // and captcha reload as a network error.
              onFailure(call, new IOException(e));
            }
            emitter.onComplete();
          }
        });
      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>(){
          public void handleCodeSent(Boolean status) {
            // Success switches the screen to the code step. It moves the done button to 132 dp
            // from the top, relabels it, shows the masked phone, and restarts the countdown from
            // 60 after clearing any pending tick.
            if (status) {
              canSubmit = true;
              RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) doneView.getLayoutParams();
              params.topMargin = CommonUtils.dpToPx(context,132.0F);
              doneView.setText(context.getString(R.string.done));
              codeLayout.setVisibility(View.VISIBLE);
              phoneRegLayout.setVisibility(View.GONE);
              codeMsgView.setText(String.format(context.getString(R.string.msg_code_send_phone), CommonUtils.maskPhoneNumber(phone)));
              messageHandler.removeMessages(msgTick);
              countdown = 60;
              messageHandler.sendEmptyMessageDelayed(msgTick, 0);
            } else {
              //刷新验证码
              DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage, captchaUrl, captchaWidth, captchaHeight, false, imagePlaceholder);
            }
          }

          @Override public void onSubscribe(Disposable d) {

          }

          @Override public void onNext(Boolean aBoolean) {
            handleCodeSent(aBoolean);
          }

          @Override public void onError(Throwable e) {
            // Runs for network failures and unparseable replies, both sent here by onFailure.
            DraweeImageLoader.loadFileImageWithPlaceholder(captchaImage, captchaUrl, captchaWidth, captchaHeight, false, imagePlaceholder);
          }

          @Override public void onComplete() {

          }
        });

  }

  /**
   * The body is built with the phone and password stored by requestCode, so this is reached only
   * after a successful code request. A missing SMS code or no network stops here with a toast.
   */
  private void register() {
    String codeStr = codeInput.getText().toString().trim();
    if (TextUtils.isEmpty(codeStr)) {
      Toast.makeText(context,R.string.msg_empty_code,Toast.LENGTH_SHORT).show();
      return;
    }

    /*
    mobile 手机号码
    password 密码
    code 短信验验证码
    device 设备类型
    imei  注册终端识别码
     */
    String imei = CommonUtils.getDeviceIdentifier(context);
    FormBody body = new FormBody.Builder()
        .add("mobile", DesCrypto.encrypt(imei, phone))
        .add("password", DesCrypto.encrypt(imei, password))
        .add("code", DesCrypto.encrypt(imei, codeStr))
        .add("device",DesCrypto.encrypt(imei,"android"))
        .add("imei", imei).build();

    if (!ApiUrls.isNetworkAvailable(context)) {
      Toast.makeText(context,R.string.msg_no_network,Toast.LENGTH_SHORT).show();
      return;
    }

    final Request request = new Request.Builder().url(ApiUrls.REGISTER_URL).post(body).build();
    Observable.create(new ObservableOnSubscribe<UserInfo2>(){
      @Override public void subscribe(final ObservableEmitter<UserInfo2> emitter) {
        Call call = HttpClientHolder.getInstance().getClient().newCall(request);
        //异步获取
        call.enqueue(new okhttp3.Callback(){
          @Override public void onFailure(Call call, IOException e) {
            e.printStackTrace();
            emitter.onError(e);
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            String text = response.body().string();
            try {
              // A failed status shows the server message and emits nothing, so the observer stays
              // idle and the screen remains open for another try.
              handleLoginResponse(text, emitter);
            } catch (JSONException e) {
              e.printStackTrace();
              emitter.onError(e);
            }
          }
        });
      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<UserInfo2>(){
          public void handleRegisterResult(UserInfo2 info) {
            //保存用户信息
            UserManager.saveUserInfo(context,info);
            finish();
          }

          @Override public void onSubscribe(Disposable d) {

          }

          @Override public void onNext(UserInfo2 userInfo2) {
            handleRegisterResult(userInfo2);
          }

          @Override public void onError(Throwable e) {
            // Network errors and missing JSON fields both end here with the generic registration
            // failure toast.
            messageHandler.sendMessage(Message.obtain(messageHandler,msgToast,context.getString(R.string.msg_reg_faild)));
          }

          @Override public void onComplete() {

          }
        });

  }


  /**
   * Sends the same encrypted fields as register, but to the bind endpoint, and completes
   * differently: the server message is always shown and the status decides whether to finish.
   */
  public void bindPhone(){
    String codeStr = codeInput.getText().toString().trim();
    if (TextUtils.isEmpty(codeStr)){
      Toast.makeText(context,R.string.msg_empty_code,Toast.LENGTH_SHORT).show();
      return;
    }
    String imei = CommonUtils.getDeviceIdentifier(context);
    FormBody body = new FormBody.Builder()
        .add("mobile", DesCrypto.encrypt(imei, phone))
        .add("password", DesCrypto.encrypt(imei, password))
        .add("code", DesCrypto.encrypt(imei, codeStr))
        .add("device",DesCrypto.encrypt(imei,"android"))
        .add("imei", imei).build();
    if (!ApiUrls.isNetworkAvailable(context)) {
      Toast.makeText(context,R.string.msg_no_network,Toast.LENGTH_SHORT).show();
      return;
    }
    final Request request = new Request.Builder().url(ApiUrls.BIND_PHONE_URL).post(body).build();
    Observable.create(new ObservableOnSubscribe<Boolean>(){
      @Override public void subscribe(final ObservableEmitter<Boolean> emitter) {
        Call call = HttpClientHolder.getInstance().getClient().newCall(request);
        //异步获取
        call.enqueue(new okhttp3.Callback(){
          @Override public void onFailure(Call call, IOException e) {
            e.printStackTrace();
            emitter.onError(e);
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            String text = response.body().string();
            try {
              JSONObject json = new JSONObject(text);
              boolean status = json.getBoolean("status");
              String msg = json.getString("msg");
              int code = json.getInt("code");
              // Code 10001 (login expired) shows its own toast and emits nothing, so the screen
              // stays open.
              if (code == 10001){//登录过期
                messageHandler.sendMessage(Message.obtain(messageHandler,msgToast,context.getString(R.string.msg_login_expired)));
              } else {
                messageHandler.sendMessage(Message.obtain(messageHandler, msgToast, msg));
                emitter.onNext(status);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              emitter.onError(e);
            }
          }
        });
      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>(){
          public void handleBindResult(Boolean success) {
            // Only a true status updates the stored mobile, notifies phone observers and closes
            // the screen; false leaves the form for another attempt after the server message
            // toast.
            if (success){
              //保存绑定手机成功。
              UserManager.updateMobile(context,phone);
              UserObserverIml.getInstance().motifyPhone(phone);
              finish();
            }
          }

          @Override public void onSubscribe(Disposable d) {

          }

          @Override public void onNext(Boolean isBind) {
              handleBindResult(isBind);
          }

          @Override public void onError(Throwable e) {
            // The failure text follows the launch type, so a type-1 launch reports a registration
            // failure.
            messageHandler.sendMessage(Message.obtain(messageHandler,msgToast,context.getString(type==1?R.string.msg_reg_faild:R.string.msg_bind_faild)));
          }

          @Override public void onComplete() {

          }
        });
  }

  /**
   * Launches this screen with the given mode in the "_type" extra; 1 selects registration and any
   * other value selects phone binding.
   */
  public static void start(Context context,int type) {
    Intent it = new Intent();
    it.putExtra("_type",type);
    it.setClass(context,RegisterActivity.class);
    context.startActivity(it);
  }

  /**
   * Parses the register reply. Reading "code" discards the value but throws if the field is
   * missing, which turns into onError. On success the parsed user is saved through saveUser before
   * being emitted; the observer then calls saveUserInfo and finishes.
   */
  private void handleLoginResponse(String text, ObservableEmitter<UserInfo2> emitter) throws JSONException {
    JSONObject json = new JSONObject(text);
    boolean status = json.getBoolean("status");
    json.getInt("code");
    String msg = json.getString("msg");
    if (status) {
      //登录成功，保存用户信息
      UserInfo2 info = UserInfo2.parse(json);
      UserManager.saveUser(context,info);
      emitter.onNext(info);
    } else {
      messageHandler.sendMessage(Message.obtain(messageHandler,msgToast,msg));
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);
    // Only the mode is read here; views are looked up in onPostCreate, after the layout exists.
    type = getIntent().getIntExtra("_type",1);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Drops pending countdown ticks so none fire after destruction; other queued messages are
    // ignored by the destroyed check in handleMessage.
    messageHandler.removeMessages(msgTick);
    if (loadingDialog!=null&&loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    // The title is set before the superclass call, using the type read in onCreate.
    setTitle(type == 1 ? R.string.msg_phone_reg : R.string.msg_bind_phone);
    super.onPostCreate(savedInstanceState);
    // bindViews must run before initViews, which attaches listeners and starts the captcha load on
    // the views it finds.
    bindViews();
    initViews();
  }
}

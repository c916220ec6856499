/*
 * Collects user feedback and posts it to ApiUrls.SUGGEST_URL. The text watcher enables the send
 * button only when the trimmed text has a GB2312 length of at least 8, and it saves every edit as
 * a draft in MyApplication. initViews restores that draft. On send, buildPayload wraps the
 * message, device model, OS release and email in a JSON object, and OkHttp posts it
 * asynchronously. A reply body of exactly "1" counts as success: the draft is cleared and the
 * screen closes.
 */
package com.soltera.pomaquy.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.user.view.MyEditTextCoutView;
import com.soltera.pomaquy.user.view.MyEditTextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends BaseActivity {
    private MyEditTextCoutView contentEdit;
    private TextView tipText;
    private MyEditTextView emailEdit;
    /**
     * Colors for the send button: disabledColor is used while the text is too short, enabledColor
     * once it qualifies.
     */
    private int enabledColor = Color.parseColor("#ebecf0");
    private int disabledColor = Color.parseColor("#707598");

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SuggestActivity.class);
        context.startActivity(intent);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s, and trims it, so whitespace never counts
            // toward the minimum length.
            String content = contentEdit.getText().toString().trim();
            // For example, a GB2312 length of 7 keeps sending disabled, while 8 or more enables
            // it.
            if (TextUtils.isEmpty(content) || CommonUtils.getGb2312Length(content) < 8) {
                getRightButton().setEnabled(false);
                setRightButtonColor(disabledColor);
            } else {
                setRightButtonColor(enabledColor);
                getRightButton().setEnabled(true);
            }
            // The draft is stored in MyApplication through setFeedbackDraft on every change. initViews
            // reads it back, and it is cleared only after a successful send.
            MyApplication.getInstance().setFeedbackDraft(content);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds the request before checking the network. With no network, only a toast is shown and
     * nothing is enqueued.
     */
    private void sendFeedback(String message, String email) {
        String content = buildPayload(message,email);
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        //create a request body with the given data content and type.
        RequestBody body = RequestBody.create(mediaType, content.getBytes());
        Request request = new Request.Builder().url(ApiUrls.SUGGEST_URL).post(body).build();
        if(!ApiUrls.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext,R.string.msg_no_network,Toast.LENGTH_SHORT).show();
            return;
        }
        final OkHttpClient client = HttpClientHolder.getInstance().getClient();
        // enqueue runs the callbacks on an OkHttp thread, so each toast is posted through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.msg_send_faild, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string. The toast treats "1" as success, and so does
                // the equality check below that clears the draft and finishes.
                String result = response.body().string();
                final String showMsg = mContext.getString(
                    "1".equalsIgnoreCase(result) ? R.string.msg_send_success : R.string.msg_send_faild);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, showMsg, Toast.LENGTH_SHORT).show();
                    }
                });
                // On any other reply the draft stays in MyApplication and the screen stays open,
                // so the user can try again.
                if (result.equals("1")) {
                    MyApplication.getInstance().setFeedbackDraft("");
                    finish();
                }
            }
        });
    }

    /**
     * Produces a string of the form
     * {"datas":{"id":2,"intro":...,"model":...,"system":...,"email":...}}. If a put throws, the
     * exception is printed and whatever was built so far is returned.
     */
    private String buildPayload(String message, String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject datasJSON = new JSONObject();
            // Sends the fixed value 2 as id with every submission.
            datasJSON.put("id", 2);
            datasJSON.put("intro", message.trim());
            datasJSON.put("model", Build.MODEL);
            datasJSON.put("system", Build.VERSION.RELEASE);
            datasJSON.put("email", email.trim());
            jsonObject.put("datas", datasJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void bindViews() {
        contentEdit = (MyEditTextCoutView) findViewById(R.id.et_suggest);
        tipText = (TextView) findViewById(R.id.tv_suggest_tip);
        emailEdit = (MyEditTextView) findViewById(R.id.et_email);
    }


    @Override
    public void onRightButtonClick() {
        // Both fields are trimmed here and again in buildPayload.
        String suggest = contentEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        sendFeedback(suggest,email);
    }

    /**
     * Must follow bindViews, since it uses contentEdit and tipText.
     */
    private void initViews() {
        contentEdit.addWatcher(textWatcher);
        // Starts disabled; when a draft is restored, setText fires the watcher, which re-enables
        // the button if the draft is long enough.
        getRightButton().setEnabled(false);
        String draft = MyApplication.getInstance().getFeedbackDraft();
        if (!TextUtils.isEmpty(draft)) {
            contentEdit.setText(draft);
            // Puts the cursor after the restored text, and updateCount refreshes the field's
            // counter for it.
            contentEdit.setSelection(draft.length());
            contentEdit.updateCount();
        }
        getRightButton().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast toast =
                    Toast.makeText(mContext, getString(R.string.msg_suggest_send_tip), Toast.LENGTH_SHORT);
                // Places the hint toast near the top-right corner, offset by half the button width
                // and by its full height.
                toast.setGravity(Gravity.RIGHT | Gravity.TOP, v.getWidth() / 2, v.getHeight());
                toast.show();
                return true;
            }
        });
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Highlights the tip text while the content field has focus and greys it
                // otherwise.
                tipText.setTextColor(Color.parseColor(hasFocus ? "#ff4081" : "#9a9a9a"));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setTitle(R.string.msg_suggest);
        // The button is created in its disabled color before super.onPostCreate and before
        // initViews disables it.
        setRightButton(true, R.raw.ic_send_24px, disabledColor);
        super.onPostCreate(savedInstanceState);
        bindViews();
        initViews();
    }
}

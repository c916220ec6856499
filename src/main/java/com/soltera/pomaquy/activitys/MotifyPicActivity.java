/*
 * Lets the user type text, composes it into a fixed source image with ImageComposer on a
 * background thread, and shows the file it returns. onCreate sets the layout; onPostCreate then
 * binds the views and the button listener, which need that layout. A click with non-empty text
 * starts a MergeTextTask: doInBackground calls mergeText, which composes and logs the time taken,
 * and onPostExecute calls showMergedPath on the main thread to decode and display the new file.
 */
package com.soltera.pomaquy.activitys;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.compose.text.ImageComposer;
import com.soltera.pomaquy.R;

/**
 * 可以修改某个具体的路径文件中的文字
 */
public class MotifyPicActivity extends AppCompatActivity {
    private EditText contentEdit;
    private Button changeButton;
    private ImageView displayImage;
    private Context context;
    //测试用的图片路径
    String partialPath = "/mnt/sdcard/partial.gif";

    private void bindViews() {
        displayImage = (ImageView) findViewById(R.id.img_display);
        changeButton = (Button) findViewById(R.id.btn_change_text);
        contentEdit = (EditText) findViewById(R.id.et_motify_content);
    }

    private void bindListeners() {
        changeButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motifypic_layout);
        context = MotifyPicActivity.this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bindViews();
        bindListeners();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_change_text:
                    String targetText = contentEdit.getText().toString();
                    // Empty text starts nothing; each click with text starts a new task, and
                    // nothing stops several from running at once.
                    if (!TextUtils.isEmpty(targetText)) {
                        new MergeTextTask().execute(targetText);
                    }
                    break;
            }
        }
    };

    /**
     * A non-static inner class, so it can reach displayImage and the activity's base context.
     */
    private class MergeTextTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return mergeText(params);
        }

        @Override
        protected void onPostExecute(String newPath) {
            showMergedPath(newPath);
        }

        /**
         * Only the first parameter is used; the log line reports the compose time in milliseconds.
         */
        protected String mergeText(String... params) {
            String targetText = params[0];
            long start = System.currentTimeMillis();
            String newPath = ImageComposer.composeText(getBaseContext(), partialPath, targetText);
            Log.e("TAG", "ravel 合成图片消耗:" + (System.currentTimeMillis() - start));
            return newPath;
        }

        /**
         * Logs the returned path and shows the composed picture. An empty path produces just the
         * log line.
         */
        protected void showMergedPath(final String newPath) {
            super.onPostExecute(newPath);
            Log.e("TAG", "ravel new path:" + newPath);
            if (!TextUtils.isEmpty(newPath)) {
                // The whole file is decoded into a bitmap on the main thread.
                displayImage.setImageBitmap(BitmapFactory.decodeFile(newPath));
            }
        }
    }

}

/*
 * Opens the about screen and fills it: tv_version shows the version name from
 * CommonUtils.getAppVersionName, and the title set in onCreate is the one BaseActivity puts into
 * the toolbar later, in onPostCreate.
 */
package com.soltera.pomaquy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.msg_about);
        ((TextView) findViewById(R.id.tv_version)).setText(CommonUtils.getAppVersionName(this));
    }
}

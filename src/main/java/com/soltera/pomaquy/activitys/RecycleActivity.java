/*
 * Adds each instance to the shared ActivityStack in onCreate and removes it in onDestroy, so the
 * stack tracks it while it lives.
 */
package com.soltera.pomaquy.activitys;

import android.os.Bundle;

import com.soltera.pomaquy.control.ActivityStack;

public class RecycleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }
}

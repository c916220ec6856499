/*
 * Calls MemberRecycleImpl's setRecylced once an activity has finished entering. Below API 21 it
 * posts a handler message that fires 200 ms after onCreate; on newer versions
 * onEnterAnimationComplete makes the call, guarded by the recycled flag so it runs once per enter.
 * onDestroy cancels a pending message, so a closed activity never triggers it, and resets the
 * flag.
 */
package com.soltera.pomaquy.activitys;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.soltera.pomaquy.Observers.recycle.MemberRecycleImpl;

/**
 * API 21 以下延迟触发回收，其余在进入动画结束时触发
 */
public abstract class LowAnimalListenActivityImpl extends AppCompatActivity {

    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The same message code is used to post the delayed message and to cancel it in
                // onDestroy.
                case 3355443:
                    MemberRecycleImpl.getInstance().setRecylced();
                    break;
            }
        }
    };

    /**
     * Set on the first enter-animation callback so later callbacks skip the call.
     */
    private boolean recycled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //延迟发送
            delayHandler.sendMessageDelayed(delayHandler.obtainMessage(3355443), 200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the delayed message could still fire after the activity is gone.
        delayHandler.removeMessages(3355443);
        recycled = false;
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if(!recycled) {
            recycled = true;
            MemberRecycleImpl.getInstance().setRecylced();
        }
    }

}

/*
 * Hosts a LocalWaterFallFragment for the chosen list type. It forwards activity results to the
 * fragment, along with the events posted under the matching ActivitySubjectImpl key, listening
 * from onCreate until onDestroy.
 */
package com.soltera.pomaquy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.fragment.LocalWaterFallFragment;

/**
 * The user's local lists: type 1 the favourites, type 2 the GIFs made on this device. Changes
 * made on the detail pages ("fav" and "make" events) are handed to the list.
 */
public class LocalActivity extends RecycleActivity {

    private LocalWaterFallFragment fragment;
    /**
     * Kept so onDestroy removes the observer under the same key it was registered with.
     */
    private String observerKey;

    public static void start(Context context, int type) {
        Intent it = new Intent(context, LocalActivity.class);
        it.putExtra("_type", type);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local);
        // Type 1 means favourites; any other value means made GIFs, for the title, the fragment
        // and the key alike.
        int type = getIntent().getIntExtra("_type", 1);
        setTitle(type == 1 ? R.string.msg_my_fav : R.string.msg_my_make);
        fragment = LocalWaterFallFragment.newInstance(type);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
        observerKey = type == 1 ? ActivitySubjectImpl.TAG_FAV : ActivitySubjectImpl.TAG_MAKE;
        ActivitySubjectImpl.getInstance().registerObserver(observer, observerKey);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitySubjectImpl.getInstance().removeObserver(observer, observerKey);
    }

    /**
     * A field initializer, so the observer exists from construction, before onCreate registers it;
     * it passes each posted value unchanged to the fragment.
     */
    ActivitySubjectImpl.Observer observer = new ActivitySubjectImpl.Observer() {
        @Override
        public void onNext(Object value) {
            fragment.onGifChanged(value);
        }
    };
}

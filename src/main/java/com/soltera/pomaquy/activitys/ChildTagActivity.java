/*
 * Hosts a single WaterFallFragment, with the title, id and related flag read from the intent. The
 * fragment is kept across recreation, and results from activities started here are passed on to
 * it.
 */
package com.soltera.pomaquy.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.fragment.WaterFallFragment;

/**
 * The GIFs of one tag, or with related set the GIFs related to one GIF, as a waterfall list.
 */
public class ChildTagActivity extends RecycleActivity {
    private WaterFallFragment fragment;

    public static void start(Activity activity, String title, int tagId) {
        launch(activity, title, tagId, false);
    }

    public static void launch(Context context, String title, int id, boolean related) {
        Intent intent = new Intent(context, ChildTagActivity.class);
        intent.putExtra("_title", title);
        intent.putExtra("_id", id);
        intent.putExtra("_related", related);
        // Starting an activity from a context that isn't an Activity needs FLAG_ACTIVITY_NEW_TASK,
        // or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_tag);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("_title"));
        fragment = (WaterFallFragment) getSupportFragmentManager().findFragmentById(R.id.frame_content);
        // After recreation the fragment manager already holds the fragment, so a new one is made
        // only on first creation.
        if (fragment == null) {
            // List type 4 lists the GIFs related to a GIF, type 2 the GIFs of a tag.
            int listType = intent.getBooleanExtra("_related", false) ? 4 : 2;
            fragment = WaterFallFragment.newInstance(listType, intent.getIntExtra("_id", -1));
            getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragment).commit();
        }
        // The list loads only once it is visible to the user.
        fragment.setUserVisibleHint(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to the list fragment, with the same request code.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}

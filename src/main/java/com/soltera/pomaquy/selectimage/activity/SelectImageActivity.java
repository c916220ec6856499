/*
 * Hosts the image picker. It installs the layout's Toolbar as the action bar and replaces the
 * bar's content with a custom view that has a back button and a fixed title. It then adds
 * SelectImageFragment into the container, and that fragment does the picking and finishes this
 * activity with the result. initActionBar reads getSupportActionBar, so it depends on
 * setSupportActionBar having run first.
 */
package com.soltera.pomaquy.selectimage.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.selectimage.fragment.SelectImageFragment;
import com.soltera.pomaquy.util.CommonUtils;

/**
 *
 * 从系统相册选取图片Activity
 * */
public class SelectImageActivity extends AppCompatActivity{

    /**
     * Fills the whole bar with actionbar_command_layout. When no action bar has been set, nothing
     * happens and the bar stays unstyled.
     */
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // setDisplayOptions with a single flag replaces every display option, so only the
            // custom view remains visible.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflateor = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflateor.inflate(R.layout.actionbar_command_layout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(customView, params);

            View linButton = customView.findViewById(R.id.lin_back);
            ImageView ivButton = (ImageView) customView.findViewById(R.id.img_back);
            // 24dp is converted to pixels once and used as both the width and the height of the
            // back icon.
            int width = CommonUtils.dpToPx(SelectImageActivity.this,24.0F);
            PictureUtils.showPictureWithStyle(SelectImageActivity.this, ivButton, R.raw.ic_back_topbar_24px,
                    Color.BLACK, Color.WHITE, width, width);

            linButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving this way sets no result, so the caller receives the default
                    // cancelled result.
                    finish();
                }
            });
            TextView tvTitle = (TextView)customView.findViewById(R.id.tv_title);
            tvTitle.setText("选择图片");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before initActionBar, which otherwise finds no action bar and skips all of its
        // setup.
        setSupportActionBar(toolbar);
        initActionBar();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment= new SelectImageFragment();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment fills R.id.container and handles loading, display and returning the chosen
        // path.
        ft.add(R.id.container, fragment).commit();
    }

}

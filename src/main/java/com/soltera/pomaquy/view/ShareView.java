/*
 * Switches between a loading spinner and an enabled share icon, driven by an integer state. After
 * inflation it looks up both children, computes the icon size once and enters the loading state.
 * Later calls to setState either show the spinner and clear the icon, or hide the spinner and draw
 * the share icon.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;

public class ShareView extends FrameLayout {

    private ImageView shareIcon;
    private int state = STATE_LOADING;
    private ProgressBar progressBar;
    public static int STATE_LOADING = 1;
    public static int STATE_SHARED = 2;
    int iconSize;

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public View getAnimalView() {
        return shareIcon;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.share_before_progressbar);
        shareIcon = (ImageView) findViewById(R.id.img_share);

        // Pixel size of 24dp, used for both the icon's width and height each time it is drawn.
        iconSize = CommonUtils.dpToPx(getContext(), 24.0F);
        progressBar.setVisibility(View.VISIBLE);
        setState(STATE_LOADING);
        // setElevation exists only from API 21, so older devices leave the spinner unraised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            progressBar.setElevation(CommonUtils.dpToPx(getContext(), 12.0F));
        }

    }

    /**
     * Needs onFinishInflate to have run, since it uses both looked-up children. Any value other
     * than STATE_LOADING takes the icon branch, not only STATE_SHARED.
     */
    public void setState(int state) {

        this.state = state;
        if (state == STATE_LOADING) {
            progressBar.setVisibility(View.VISIBLE);
            shareIcon.setImageDrawable(null);
            shareIcon.setEnabled(false);
        } else {

            shareIcon.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            PictureUtils.showPictureWithStyle(getContext(),shareIcon,R.raw.ic_share_24px , Color.BLACK,Color.parseColor("#fafafa"),iconSize, iconSize);

        }

    }


}

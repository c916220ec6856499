/*
 * A translucent white overlay that blinks. show makes it visible and runs a 400 ms fade from
 * opaque to transparent, restarted 50 more times. hide cancels the animation and takes the view
 * out of layout.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 闪烁遮罩视图
 */
public class FlickerView extends View {

    public FlickerView(Context context) {
        this(context, null);
    }

    public FlickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.parseColor("#8cFFFFFF"));
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(400L);
        // 51 runs of 400 ms last about 20.4 seconds unless hide is called first.
        alphaAnimation.setRepeatCount(50);
        alphaAnimation.setRepeatMode(Animation.RESTART);
        this.startAnimation(alphaAnimation);
    }

    public void hide() {
        this.clearAnimation();
        this.setVisibility(View.GONE);
    }
}

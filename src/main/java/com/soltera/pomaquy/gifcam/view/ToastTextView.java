/*
 * A centred text view that shows a message and fades it from full to zero opacity over 2.5
 * seconds, then hides it with GONE. Each showMessage call restarts the fade from full opacity.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ToastTextView extends AppCompatTextView {
    public ToastTextView(Context context) {
        this(context, null);
    }

    public ToastTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToastTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
    }

    public void showMessage(CharSequence text) {
        setText(text);
        setVisibility(View.VISIBLE);
        // Cancels a fade still running, so a new message restarts at full opacity. The cancelled
        // fade loses its listener first, or its end would hide the new message.
        if (getAnimation() != null) {
            getAnimation().setAnimationListener(null);
        }
        clearAnimation();
        // Alpha runs from 1 to 0 over 2500 ms; the end callback hides the view, so it does not
        // stay on screen once the fade is over.
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(2500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE also gives up the view's layout space until the next message.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }
}

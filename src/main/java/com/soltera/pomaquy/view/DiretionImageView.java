/*
 * An ImageView that flips its image by half a turn about its own center with 200 ms animations:
 * rotateUp turns it from 180 to 0 degrees and rotateDown from 0 to 180.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class DiretionImageView extends ImageView {
    public DiretionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void rotateUp(){
        RotateAnimation animation = new RotateAnimation(180,0,Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
        // Fill-after keeps the final angle once the animation ends; without it the image would
        // snap back to its unrotated drawing.
        animation.setFillAfter(true);
        animation.setDuration(200);
        this.startAnimation(animation);
    }
    public void rotateDown(){
        RotateAnimation animation = new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
        animation.setFillAfter(true);
        animation.setDuration(200);
        this.startAnimation(animation);
    }
}

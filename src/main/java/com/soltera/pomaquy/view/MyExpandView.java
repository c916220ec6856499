/*
 * A RelativeLayout that animates its own height between a 16 dp collapsed strip and its full
 * content height when a bound toggle view is tapped. bindToggle stores the toggle and an arrow
 * image and wires the tap to toggle. toggle flips the expanded flag, starts the matching height
 * animation and rotates the arrow. Both animations set the layout height on each frame and disable
 * the toggle while they run. The view collapses itself right after inflation, so it starts at the
 * strip height.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;

public class MyExpandView extends RelativeLayout {
    private boolean expanded = false;
    private TextView dateText;
    private TextView formatText;
    private TextView lengthText;
    private TextView sizeText;
    private DiretionImageView arrowImage;
    private Animation currentAnimation;
    private View toggleView;
    int collapsedHeight = 0;
    /**
     * Collapsed height in pixels; expansion starts from it and collapse stops at it.
     */
    private int expandedOffset;
    public MyExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        expandedOffset = CommonUtils.dpToPx(getContext(), 16.0F);
    }

    private void expandView(final View view, final int targetHeight) {
        // Measuring at the current exact width with unbounded height gives the full content height
        // that the expansion ends at.
        view.measure(MeasureSpec.makeMeasureSpec(view.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int measuredHeight = view.getMeasuredHeight();
        // Only a still-running expansion is cancelled here, because the collapse animation is
        // never stored in this field.
        if (currentAnimation != null && ! currentAnimation.hasEnded()){
            currentAnimation.cancel();
        }
        // The height is reset to the strip height before the animation, so expansion always starts
        // from it.
        view.getLayoutParams().height = targetHeight;
        currentAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime !=0){
                    int newHeight ;
                    if (interpolatedTime == 1){
                        newHeight = measuredHeight;
                    }else {
                        // Example with strip 48 and full height 600: at t 0.5 the height is 48 +
                        // 300 = 348, and from about t 0.92 on, the cap below holds it at 600.
                        newHeight = targetHeight + (int)(measuredHeight * interpolatedTime);
                    }
                    newHeight = newHeight < measuredHeight ? newHeight :measuredHeight;
                    view.getLayoutParams().height = newHeight;
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        currentAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disabling the toggle during the animation keeps a second tap from starting an
                // overlapping one.
                if (toggleView != null){
                    toggleView.setEnabled(false);
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (toggleView != null){
                    toggleView.setEnabled(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
            currentAnimation.setDuration(300);
            view.startAnimation(currentAnimation);
        // The parent is asked to lay out again around the changed height.
        getParent().requestLayout();
    }

    private void collapseView(final View view, final int targetHeight) {
        // Shrinks from the height of the last measure pass. Example with 600 and strip 48: t 0.5
        // gives 300 and t 0.95 gives 30, which the floor raises to 48. Right after inflation the
        // measured height is 0, so every frame sits at 48.
        final int measuredHeight = view.getMeasuredHeight();
        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1){
                    view.getLayoutParams().height  = targetHeight;
                    view.requestLayout();
                }else {
                    int newHeight = measuredHeight - (int)(measuredHeight * interpolatedTime);
                    newHeight = newHeight > targetHeight ? newHeight : targetHeight;
                    view.getLayoutParams().height = newHeight;
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (toggleView != null){
                    toggleView.setEnabled(false);
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (toggleView != null){
                    toggleView.setEnabled(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        collapseAnimation.setDuration(300);
        view.startAnimation(collapseAnimation);
    }

    private  void  expandContent(){
        expandView(this,expandedOffset);
    }
    private void collapseContent(){
        collapseView(this,expandedOffset);
    }
    public void  collapse(){
        if (expanded){
            collapseContent();
            arrowImage.rotateUp();
            expanded = false;
        }
    }
    /**
     * Must run before toggle or collapse, since both rotate arrowImage, which is set only here.
     */
    public void  bindToggle(View toggleView ,DiretionImageView arrow){
        this.toggleView = toggleView;
        arrowImage = arrow;
        int size = CommonUtils.dpToPx(getContext(), 24.0F);
        PictureUtils.showPictureWithStyle(getContext(), arrow, R.raw.ic_expand_less_18px, Color.BLACK, Color.WHITE, size, size);
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setDetails(String date,String format,String length,String dur,String size){
        dateText .setText(date);
        formatText.setText(format);
        lengthText.setText(length);
        sizeText .setText(size);
    }
    public void toggle(){
        if (expanded){
            collapseContent();
            arrowImage.rotateUp();
            expanded = false;
        }else {
            expandContent();
            arrowImage.rotateDown();
            expanded = true;
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dateText =(TextView) findViewById(R.id.tv_date);
        formatText = (TextView) findViewById(R.id.tv_format);
        lengthText = (TextView) findViewById(R.id.tv_length);
        // Reset before collapseContent so that the first toggle expands.
        expanded = false;
        sizeText = (TextView) findViewById(R.id.tv_size);
        collapseContent();
    }
}

/*
 * A card whose item_bg child darkens while touched and lightens on release, each over 100 ms.
 * Inflation looks up the title and the item_bg child. A down event starts showPressed, while up or
 * cancel starts hidePressed. Each is an Animation that sets itemBg's background to black with a
 * changing alpha. The touch result still comes from the superclass.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.soltera.pomaquy.R;

public class TagItemCardView extends NoPaddingCardView {


    private TextView titleView;
    View itemBg;

    /**
     * Alpha span of both animations: pressed rises from 0x4c (76) to 0x7f (127), a difference of
     * 51, and released falls back.
     */
    private int maxAlpha = 51;

    public TagItemCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showPressed() {
        Animation a = new Animation() {
            int startAlpha = 0x4c;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                int alphaFinal;
                // The last frame sets 0x7f exactly rather than relying on the float sum.
                if (interpolatedTime != 1.0f) {
                    // Example: at half time 76 + (int)(51 * 0.5) = 76 + 25 = 101.
                    alphaFinal = startAlpha + (int) (maxAlpha * interpolatedTime);
                    if (alphaFinal > 0x7f) {
                        alphaFinal = 0x7f;
                    }

                    itemBg.setBackgroundColor(alphaToColor(alphaFinal));
                } else {
                    itemBg.setBackgroundColor(alphaToColor(0x7f));
                }
            }
        };


        a.setDuration(100);

        itemBg.startAnimation(a);
    }

    private static int alphaToColor(int alpha) {
        // Builds #AA000000, which is black with the given alpha. Callers must pass 16 to 255 so
        // the hex has two digits; the values here stay between 0x4c and 0x7f.
        return Color.parseColor("#" + Integer.toHexString(alpha) + "000000");
    }

    private void hidePressed() {
        Animation a = new Animation() {
            int startAlpha = 0x7f;


            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);


                if (interpolatedTime != 1.0f) {
                    int reduceAlpha = (int) (maxAlpha * interpolatedTime);
                    // Example: at half time 127 - 25 = 102; the last frame lands on 0x4c.
                    int resultAlpha = startAlpha - reduceAlpha;
                    itemBg.setBackgroundColor(alphaToColor(resultAlpha));
                } else {

                    itemBg.setBackgroundColor(alphaToColor(0x4c));
                }
            }
        };


        a.setDuration(100);

        itemBg.startAnimation(a);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.tv_title);
        // item_bg must exist in the layout, because both animations dereference itemBg.
        itemBg = findViewById(R.id.item_bg);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions, such as move, only reach the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showPressed();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hidePressed();

                break;
        }
        return super.onTouchEvent(event);
    }
}

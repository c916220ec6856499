/*
 * A FrameLayout that converts 2 dp to pixels at construction and hands every touch event to
 * FrameLayout unchanged, since the switch on the action has only a default branch.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.soltera.pomaquy.util.CommonUtils;

public class ItemFrameLayout  extends FrameLayout{
    private int pressDistance;
    public ItemFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressDistance = CommonUtils.dpToPx(context,2.0F);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      switch (event.getAction()){
          default:break;
      }
        return  super.onTouchEvent(event);
    }
}

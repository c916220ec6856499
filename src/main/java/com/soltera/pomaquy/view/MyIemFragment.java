/*
 * A FrameLayout that paints red strips along its left, right and bottom edges over its own
 * background, sized from the item_margin dimension.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.soltera.pomaquy.R;

public class MyIemFragment extends  FrameLayout {
    private Paint paint;
    private boolean initialized = false;
    Rect leftEdge;
    Rect rightEdge;
    Rect bottomEdge;

    public MyIemFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
    }

    private void  initEdges(){
        // Edges are computed once, at the first draw, from the size at that moment, and a later
        // size change keeps the old strips. Example with offset 24 on a 300 by 200 view: the left
        // strip covers x 0..24, the right strip x 276..300, and the bottom strip y 152..200.
        if (!initialized){
            int offset = getResources().getDimensionPixelOffset(R.dimen.item_margin);
            leftEdge = new Rect(0, 0, offset, getHeight());
            rightEdge = new Rect(getWidth() - offset, 0, getWidth(), getHeight());
            bottomEdge = new Rect(0, getHeight() - 2 * offset, getRight(), getHeight());
            initialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initEdges();
        canvas.drawRect(leftEdge,paint);
        canvas.drawRect(rightEdge,paint);
        canvas.drawRect(bottomEdge,paint);
    }
}

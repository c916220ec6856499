/*
 * A FrameLayout that casts a shadow by taking its elevation from the elevation_size dimension;
 * below API 21, where setElevation does not exist, it gets no elevation.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.soltera.pomaquy.R;

public class RelativeLayoutWhithShadow  extends FrameLayout {

    public RelativeLayoutWhithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Resources resources = context.getResources();
            setElevation(resources.getDimensionPixelOffset(R.dimen.elevation_size));
        }
    }
}

/*
 * An EditText subclass with no behaviour of its own; each constructor passes its arguments
 * straight to the matching EditText constructor.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 贴纸文本编辑框视图
 */
public class StickEditText extends EditText {

    public StickEditText(Context context) {
        super(context);
    }

    public StickEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

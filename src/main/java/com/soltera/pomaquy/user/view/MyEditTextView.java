/*
 * Wraps a single-line EditText in a horizontal LinearLayout centred vertically, copying textSize,
 * hint and inputType from the layout's attributes in the constructor. Text, hint, selection and
 * watchers all pass straight through to the inner field.
 */
package com.soltera.pomaquy.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A one-line input field. The layout's android:textSize, android:hint and android:inputType are
 * passed to the field inside.
 */
public class MyEditTextView extends LinearLayout {
    private final EditText editText;

    public MyEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        // The positions in this array are the indexes below: 0 textSize, 1 hint, 2 inputType.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textSize, android.R.attr.hint, android.R.attr.inputType});
        // The size is set only when the layout gives one, so the field keeps its default
        // otherwise; getDimension returns px, hence COMPLEX_UNIT_PX.
        if (a.hasValue(0)) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, 0));
        }
        editText.setHint(a.getText(1));
        // Without an inputType attribute the field falls back to plain text.
        editText.setInputType(a.getInt(2, InputType.TYPE_CLASS_TEXT));
        a.recycle();
        // Zero width with weight 1 gives the field all the width left in the row.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }
}

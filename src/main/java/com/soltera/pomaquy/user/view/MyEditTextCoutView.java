/*
 * Builds a vertical layout in code: an EditText with at least three lines and top gravity, and
 * below it a right-aligned TextView counting the field's characters. The hint and maxLength
 * attributes are read once in the constructor. maxLength both caps input through a LengthFilter
 * and gives the counter its denominator. An internal TextWatcher refreshes the counter after each
 * edit; outside watchers and the focus listener are attached to the inner field.
 */
package com.soltera.pomaquy.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A multi-line input field with a character counter below it ("12/140" when the layout sets
 * android:maxLength, else "12"). The layout's android:hint is passed to the field.
 */
public class MyEditTextCoutView extends LinearLayout {
    private final EditText editText;
    private final TextView countView;
    private final int maxLength;

    public MyEditTextCoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The positions in this attribute array are the indexes used below: 0 is hint, 1 is
        // maxLength.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.maxLength});
        editText = new EditText(context);
        editText.setHint(a.getText(0));
        // A missing or zero maxLength means no length filter and a bare count.
        maxLength = a.getInt(1, 0);
        a.recycle();
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        editText.setGravity(Gravity.TOP);
        editText.setMinLines(3);
        countView = new TextView(context);
        countView.setGravity(Gravity.END);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(countView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount();
            }
        });
        // Sets the first counter text, such as "0/140", before any edit fires the watcher.
        updateCount();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        // Setting text fires the internal watcher, so the counter follows without an extra
        // updateCount call.
        editText.setText(text);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void updateCount() {
        int length = editText.length();
        countView.setText(maxLength > 0 ? length + "/" + maxLength : String.valueOf(length));
    }

    public void addWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /** The listener follows the focus of the field inside. */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }
}

/*
 * A platform DatePicker subclass with only the Context constructor, built in code by
 * DateDialogFactory.
 */
package com.soltera.pomaquy.view.Dialog;

import android.content.Context;

/**
 * The date picker of the birthday dialog (DateDialogFactory).
 */
public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context);
    }
}

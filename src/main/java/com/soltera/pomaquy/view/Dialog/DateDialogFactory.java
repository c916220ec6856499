/*
 * Builds, without showing, an AlertDialog whose content is a new DatePicker. The OK button reads
 * year, month and day from that picker and passes them to the listener along with the picker
 * itself; Cancel only dismisses. The caller shows the dialog, as DialogFactory.showDateDialog
 * does.
 */
package com.soltera.pomaquy.view.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.soltera.pomaquy.R;

public class DateDialogFactory {

    public interface DateSetListener {
        /**
         * @param monthOfYear 0 for January, as in java.util.Calendar
         */
        void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * A dialog with a date picker; its OK button passes the picked date to the listener and
     * closes the dialog.
     */
    public static Dialog create(Context context, final DateSetListener listener) {
        final DatePicker picker = new DatePicker(context);
        return new AlertDialog.Builder(context)
                .setView(picker)
                .setNegativeButton(R.string.msg_cancel, null)
                .setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getMonth is 0-based, so a picked March arrives as 2.
                        listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    }
                })
                .create();
    }
}

/*
 * Builds, shows and returns three AlertDialogs so callers can keep and dismiss them: a gender
 * single choice, the date dialog from DateDialogFactory, and a support/oppose single choice.
 * Choices go out through the small callback interfaces declared here. Choosing an item does not
 * close these dialogs, so the callback or caller has to.
 */
package com.soltera.pomaquy.view.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.user.member.UserInfo2;

public class DialogFactory {

    public interface GenderCallback {
        void onSexSelected(boolean isMale);
    }

    public interface OnRateListener {
        void onRate(boolean support);
    }

    /**
     * Shows male/female choices with the current gender ("男"/"女" or "M"/"F") marked. The
     * callback closes the dialog.
     */
    public static Dialog showSexDialog(Context context, final GenderCallback callback, String currentGender) {
        // -1 leaves no item checked when the gender matches neither branch.
        int checked = -1;
        if (UserInfo2.isMale(currentGender)) {
            checked = 0;
        } else if ("女".equals(currentGender) || "F".equalsIgnoreCase(currentGender)) {
            checked = 1;
        }
        Dialog dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(new String[]{"男", "女"}, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is 男, so which == 0 reports male.
                        callback.onSexSelected(which == 0);
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the birthday picker; the month passed to the listener is 0-based.
     */
    public static Dialog showDateDialog(Context context, DateDialogFactory.DateSetListener listener) {
        Dialog dialog = DateDialogFactory.create(context, listener);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the support/oppose choice with both counts. rateType is the kept choice: 0 none,
     * 1 support, 2 oppose. A GIF already rated shows its choice and is not rated again. The
     * listener closes the dialog.
     */
    public static Dialog createRateDialog(Context context, final int rateType, int likeCount, int unlikeCount,
                                          final OnRateListener listener) {
        String[] items = {"支持 " + likeCount, "反对 " + unlikeCount};
        Dialog dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, rateType - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only an unrated GIF reports a choice, and item 0 is support; with a kept
                        // choice, taps change nothing.
                        if (rateType == 0) {
                            listener.onRate(which == 0);
                        }
                    }
                })
                .setNegativeButton(R.string.msg_cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}

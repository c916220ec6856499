/*
 * Collects DialogItems; show then builds a vertical list of 48 dp text rows in a full-width
 * PopupWindow at the bottom of the anchor's window. Item rows run only their own listener and
 * leave the sheet open; dismiss closes it.
 */
package com.soltera.pomaquy.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltera.pomaquy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An action sheet at the bottom of the anchor's window: one row per DialogItem and an optional
 * cancel row that closes it.
 */
public class BottomDialog {
    private final Context context;
    private final List<DialogItem> items = new ArrayList<>();
    private boolean showCancel;
    private PopupWindow window;

    public BottomDialog(Context context) {
        this.context = context;
    }

    public void addItem(DialogItem item) {
        items.add(item);
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    /**
     * Builds a new window on every call from the items added so far; the field keeps the latest
     * window for dismiss.
     */
    public void show(View anchor) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        for (DialogItem item : items) {
            content.addView(createRow(item.text, item.textColor, item.listener));
        }
        if (showCancel) {
            content.addView(createRow(context.getString(R.string.msg_cancel), Color.GRAY, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }));
        }
        // Focusable, with outside touches enabled and a background set, so a tap outside closes
        // it.
        window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    private TextView createRow(String text, int color, View.OnClickListener listener) {
        TextView row = new TextView(context);
        // Converts 48 dp to pixels, rounded: at density 2.0, 96.5 becomes 96.
        int height = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        row.setGravity(Gravity.CENTER);
        row.setText(text);
        row.setTextColor(color);
        row.setOnClickListener(listener);
        return row;
    }

    public void dismiss() {
        // Does nothing before show has been called or once the window is already closed.
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}

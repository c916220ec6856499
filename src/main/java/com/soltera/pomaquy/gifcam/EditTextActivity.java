/*
 * Full-screen text editor that start() opens for a result with initial text, colour and font
 * family. Each edit in displayEdit is copied into an auto-resizing field, and the size that field
 * settles on is applied back to displayEdit and kept in unit and textSize. Complete returns the
 * text, the colour picked on the seek bar, the unit and the size. The keyboard helper shrinks the
 * content to the visible window, and finishes the activity once the keyboard, after having been
 * shown, is hidden; releasing the back key finishes it as well.
 */
package com.soltera.pomaquy.gifcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.gifcam.view.AutoResizeEditText2;
import com.soltera.pomaquy.gifcam.view.ColorSeekBar;
import com.umeng.analytics.MobclickAgent;

public class EditTextActivity extends AppCompatActivity {

    private final String TAG = EditTextActivity.class.getSimpleName();
    AutoResizeEditText2 autoResizeEditText;
    EditText displayEdit;
    ColorSeekBar colorSeekBar;
    View cancelButton;
    /**
     * unit and textSize change only in the resize callback, so if it never fires the result
     * carries 0 for both.
     */
    int unit;
    float textSize;
    View completeButton;
    Typeface typeface;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Cancel finishes without calling setResult, so the caller gets RESULT_CANCELED.
                case R.id.cancel:
                    finish();
                    break;
                case R.id.complete:
                    final String text = displayEdit.getText().toString();
                    final int color = colorSeekBar.getSelectColor();
                    Intent data = new Intent();
                    data.putExtra("text", text);
                    data.putExtra("color", color);
                    data.putExtra("unit", unit);
                    data.putExtra("textsize", textSize);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    };
    /**
     * Passes the text as "content", along with "color" and "textfamily"; the slide-up animation
     * pairs with the one finish() plays.
     */
    public static void start(Activity activity, String text, int color, int textFamily, int requestCode) {
        final Intent i = new Intent(activity, EditTextActivity.class);
        i.putExtra("content", text);
        i.putExtra("color", color);
        i.putExtra("textfamily", textFamily);
        activity.startActivityForResult(i, requestCode);
        activity.overridePendingTransition(R.anim.bottom_to_top, 0);

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.top_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edittext);
        // The flag is static and outlives earlier instances in the same process, so it must be
        // reset before the helper starts watching.
        keyboardShown = false;
         // Must follow setContentView, because the helper reads the first child of the content
         // frame.
         KeyboardLayoutHelper.attach(this);
        cancelButton = findViewById(R.id.cancel);
        completeButton = findViewById(R.id.complete);
        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        // With cancel hidden, the screen is left through complete, the back key or closing the
        // keyboard.
        cancelButton.setVisibility(View.GONE);
        autoResizeEditText = (AutoResizeEditText2) findViewById(R.id.fill_edit);
        displayEdit = (EditText) findViewById(R.id.display_edit);
        colorSeekBar = (ColorSeekBar) findViewById(R.id.color_seekbar);
        colorSeekBar.setOnSelectColorListener(new ColorSeekBar.OnSelectColorListener() {
            @Override
            public void onColorSelected(int color) {
                displayEdit.setTextColor(color);
            }
        });
        displayEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    autoResizeEditText.setText("");
                } else {
                    autoResizeEditText.setText(s.toString());
                }
            }
        });

        autoResizeEditText.setOnAdjustChangeTextSize(new AutoResizeEditText2.OnTextSizeChangedListener() {
            @Override
            public void onTextSizeChanged(int unit, float textSize) {
                displayEdit.setTextSize(unit, textSize);
                EditTextActivity.this.unit = unit;
                EditTextActivity.this.textSize = textSize;
            }
        });
        // text / color / style
        final String text = getIntent().getStringExtra("content");
        // A colour of 0 counts as none given, so the seek bar's current colour is used instead.
        final int sColor = getIntent().getIntExtra("color", 0);
        // -1 leaves the typeface unchanged; family 0 is bold and any other value is the plain
        // default.
        final int sTextFamily = getIntent().getIntExtra("textfamily", -1);
        if (!TextUtils.isEmpty(text)) {
            displayEdit.setText(text);
            // Puts the cursor after the existing text.
            displayEdit.setSelection(displayEdit.getText().length());
        }

        if (sColor != 0) {
            colorSeekBar.setSelectColor(sColor);
            displayEdit.setTextColor(sColor);
        } else {
            displayEdit.setTextColor(colorSeekBar.getSelectColor());
        }
        if(sTextFamily != -1){
            switch (sTextFamily){
                case 0:
                    typeface = Typeface.DEFAULT_BOLD;
                    break;
                case 1:
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    break;
                default:
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    break;
            }
            displayEdit.setTypeface(typeface);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes on key release and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Shared by the activity and its helper; it is set only after the keyboard has been seen, so a
     * layout without a keyboard before it first opens does not finish the activity.
     */
    static boolean keyboardShown = false;

    static class KeyboardLayoutHelper {

        private View contentView;
        private FrameLayout.LayoutParams contentParams;
        private int visibleHeight;

        /**
         * The layout listener refers to this helper, which keeps it alive as long as the listener
         * stays registered.
         */
        private KeyboardLayoutHelper(final Activity activity) {
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            contentView = content.getChildAt(0);

            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // checkKeyboardHidden comes first so it runs on every layout pass and keeps
                    // the height tracking current, even before the keyboard has been shown.
                    if (checkKeyboardHidden() && keyboardShown) {
                        activity.finish();
                    }
                }
            });
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }

        public static void attach(Activity activity) {
            new KeyboardLayoutHelper(activity);
        }


        // Returns true only when the visible height changed and the keyboard is no longer shown
        private boolean checkKeyboardHidden() {
            boolean hidden = false;
            int visible = getVisibleHeight();
            // Acts only when the visible height changes; visibleHeight starts at 0, so the first
            // measurement always counts as a change.
            if (visible != visibleHeight) {
                int total = contentView.getRootView().getHeight();
                // More than a quarter of the root height hidden means the keyboard is up. With a
                // total of 1920 and 1100 visible, 820 exceeds 480, so the content is set to 1100;
                // with 1880 visible, 40 does not, so it goes back to 1920 and counts as hidden.
                if (total - visible > total / 4) { // keyboard is visible
                    keyboardShown = true;
                    contentParams.height = total - (total - visible);
                } else {
                    contentParams.height = total;
                    hidden = true;
                }
                contentView.requestLayout();
                visibleHeight = visible;
            }
            return hidden;
        }

        private int getVisibleHeight() {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);
            return r.bottom - r.top;
        }
    }

}

/*
 * Search screen whose toolbar holds a text field, a back button and a clear button, and whose
 * content area shows either a history fragment or a result fragment by hiding one and showing the
 * other. With a "_title" extra it searches that title at once; otherwise it shows history and
 * raises the keyboard. Submitting from the keyboard records the query in CacheDao history, reloads
 * the history list and calls search, which shows the results, fills the field and hides the
 * keyboard. The showingResult flag tracks which fragment is visible and drives the clear button,
 * the back key and repeat-submit checks.
 */
package com.soltera.pomaquy.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.fragment.HistoryFragment;
import com.soltera.pomaquy.fragment.SearchChildFallFragment;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

public class SearchActivity extends LowAnimalListenActivityImpl implements HistoryFragment.OnHistoryActionListener {
    /**
     * The tags let the fragment manager find each fragment again, so each is added once and later
     * only shown or hidden.
     */
    private static String RESULT_TAG = "result";
    private static String HISTORY_TAG = "history";
	private ImageView clearButton;
    private HistoryFragment historyFragment;
    private Context context;
    /**
     * True while the result fragment is the visible one; only showResult and showHistory change
     * it.
     */
    private boolean showingResult = false;
    private SearchChildFallFragment resultFragment;
    /**
     * Starts as the "_title" extra and is replaced by each submitted query, which is how a repeat
     * submit is spotted.
     */
    private String initialTitle;
    private EditText searchEdit;
    private String currentQuery;
    /**
     * When true, the back key leaves the screen even while results show, instead of returning to
     * history.
     */
    private boolean fromTitle;

    /**
     * 初始化标题栏
     */
    private void setupActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Only the custom view is shown, so the bar has no default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View customView = View.inflate(context, R.layout.actionbar_search_layout, null);
        getSupportActionBar().setCustomView(customView);
        ImageView backImg = (ImageView) customView.findViewById(R.id.img_back);
        clearButton = (ImageView) customView.findViewById(R.id.img_clear);
        searchEdit = (EditText) customView.findViewById(R.id.et_search);
        int iconSize = CommonUtils.dpToPx(context, 24.0F);
        PictureUtils.showPictureWithStyle(context, backImg, R.raw.ic_back_topbar_24px, Color.BLACK, Color.parseColor("#737373"), iconSize, iconSize);
        PictureUtils.showPictureWithStyle(context, clearButton, R.raw.ic_close_24px, Color.BLACK, Color.parseColor("#737373"), iconSize, iconSize);
        findViewById(R.id.lin_back).setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        // Stays hidden until the text watcher sees text in the field.
        clearButton.setVisibility(View.GONE);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lin_back:
                    finish();
                    break;
                case R.id.img_clear:
                    searchEdit.setText("");
                    // Clearing the field while results show also switches back to history.
                    if (showingResult) {
                        showHistory();
                    }
                    break;
            }
        }
    };

    public static void start(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchActivity.class);
        activity.startActivity(intent);
        // Slides in from the bottom; finish plays the reverse slide.
        activity.overridePendingTransition(R.anim.bottom_to_top, 0);
    }

    public static void startWithTitle(Activity activity, String title) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchActivity.class);
        intent.putExtra("_title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_to_top, 0);
    }

    private void setupInput() {
        searchEdit.setText("");
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or a hardware Enter key.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String query = v.getText().toString().trim();
                    // Blank input, or a repeat of the last submitted query while its results
                    // show, is consumed without searching again.
                    if (TextUtils.isEmpty(query) || (showingResult && query.equals(initialTitle))) {
                        return true;
                    }
                    // A new query is inserted; a known one only has its search time refreshed.
                    if (!CacheDao.getInstance(context).hasSearchHistory(query)) {
                        CacheDao.getInstance(context).addSearchHistory(query);
                    } else {
                        CacheDao.getInstance(context).updateSearchTime(query, System.currentTimeMillis());
                    }
                    if (historyFragment != null) {
                        historyFragment.reloadHistory();
                    }
                    initialTitle = query;
                    search(query, false);
                    return true;
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Fields of the watcher, so the cursor values carry through the trimming loop below.
            int startCursor;
            int endCursor;

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
                    clearButton.setVisibility(View.VISIBLE);
                    startCursor = searchEdit.getSelectionStart();
                    endCursor = searchEdit.getSelectionEnd();
                    // Text set with the cursor at its start, such as a launch title, is cut from
                    // its end.
                    if (endCursor <= 0) {
                        startCursor = endCursor = s.length();
                    }
                    // Each pass removes the character just before the cursor and moves both cursor
                    // values back by one. For example, with the cursor at 30 it deletes the
                    // character at 29, then 28, and stops once getGbkLength reports 40 or less.
                    while (CommonUtils.getGbkLength(s.toString()) > 40) {
                        s.delete(endCursor - 1, startCursor);
                        startCursor--;
                        endCursor--;
                    }
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initFragments() {
        // Both fragments are made up front; the result fragment gets initialTitle at creation,
        // which is why search is then called with fragmentHasQuery true.
        historyFragment = HistoryFragment.newInstance();
        resultFragment = SearchChildFallFragment.newInstance(initialTitle);
        if (!TextUtils.isEmpty(initialTitle)) {
            // The keyboard is hidden after a 30 ms delay when a title was passed in.
            searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.hideKeyboard(context, searchEdit);
                }
            }, 30l);
            search(initialTitle, true);
            fromTitle = true;
        } else {
            fromTitle = false;
            // Adding the result fragment and then hiding it leaves it attached behind history, so
            // later searches only need to show it. The keyboard comes up after 300 ms.
            showResult();
            showHistory();
            searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showKeyboardDelayed(context, searchEdit);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    searchEdit.requestFocus();
                }
            }, 300l);
        }
    }

    private void showHistory() {
        showingResult = false;
        FragmentManager fManager = getSupportFragmentManager();
        // Runs a result fragment's pending add first, so the lookup below finds it to hide.
        fManager.executePendingTransactions();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        Fragment result = fManager.findFragmentByTag(RESULT_TAG);
        if (result != null) {
            fTransaction.hide(result);
        }
        Fragment history = fManager.findFragmentByTag(HISTORY_TAG);
        if (history == null) {
            fTransaction.add(R.id.frame_content, historyFragment, HISTORY_TAG);
        } else {
            fTransaction.show(history);
        }
        // Commits even after state is saved, so the switch is not refused, though it can be lost
        // if the activity is restored.
        fTransaction.commitAllowingStateLoss();
    }

    private void showResult() {
        showingResult = true;
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        Fragment history = fManager.findFragmentByTag(HISTORY_TAG);
        if (history != null) {
            fTransaction.hide(history);
        }
        Fragment result = fManager.findFragmentByTag(RESULT_TAG);
        if (result == null) {
            fTransaction.add(R.id.frame_content, resultFragment, RESULT_TAG);
        } else {
            fTransaction.show(result);
        }
        fTransaction.commitAllowingStateLoss();
    }


    /**
     * A picked history entry has not reached the result fragment yet, so it is searched there.
     */
    @Override
    public void onAction(String queryText) {
        search(queryText, false);
    }

    /**
     * When fragmentHasQuery is true, the fragment already has the query, so it is not searched
     * again.
     */
    public void search(String query, boolean fragmentHasQuery) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        currentQuery = query;
        if (!showingResult) {
            showResult();
        }
        // Setting the text runs the watcher, which shows the clear button and trims over-long
        // text; the cursor then moves to the end.
        searchEdit.setText(query);
        searchEdit.setSelection(searchEdit.getText().length());
        CommonUtils.hideKeyboard(context, getWindow().getDecorView());
        if (!fragmentHasQuery) {
            resultFragment.search(query);
        }
    }


    @Override
    public void finish() {
        // Plays the slide-down that mirrors the entry animation.
        super.finish();
        overridePendingTransition(0, R.anim.top_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the result fragment, which may have started the activity that
        // returned them.
        if(resultFragment!=null){
            resultFragment.onActivityResult(requestCode, resultCode,data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;
        // Null when opened with start, which leads initFragments to the history path.
        initialTitle = getIntent().getStringExtra("_title");
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while results show returns to history unless the screen was opened with a title;
        // otherwise the default handling closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && showingResult) {
            if (!fromTitle) {
                searchEdit.setText("");
                showHistory();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActionBar();
        setupInput();
        initFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}

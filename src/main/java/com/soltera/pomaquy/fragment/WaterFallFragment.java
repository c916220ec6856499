/*
 * Shows a two-column staggered grid of gif items that loads page by page through a ListLoader,
 * which calls back into this fragment as its DataSource (loadUrl, parseResponse, loadNextPage,
 * onRetry). The list type read from the arguments selects the URL template: 1 is a theme list with
 * swipe refresh and scroll forwarding, 3 is a keyword search checked against a sensitive-word
 * filter, 4 is another topic list, and any other value is a category list. onCreate reads the
 * arguments and registers the recycle observer, onViewCreated finds the views and runs
 * setupRecyclerView, which builds the adapter and loader and starts the first load, and onDestroy
 * removes both observers. The flags isPaused, refreshDeferred, depth and pageHidden pass refresh
 * requests made while paused, hidden or covered on to onResume and onVisibilityChanged.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltera.pomaquy.Observers.GifObserver;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleObserver;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.WaterfallGifAdapter;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.ScrollListener;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LayoutConfig;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.SensitiveWordFilter;
import com.soltera.pomaquy.loader.DataSource;
import com.soltera.pomaquy.loader.ListLoader;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.decoration.ItemSpacingDecoration;
import com.soltera.pomaquy.view.observablescrollview.ObservableRecyclerView;
import com.soltera.pomaquy.view.observablescrollview.ScrollDirection;
import com.soltera.pomaquy.view.observablescrollview.ScrollViewCallbacks;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterFallFragment extends BaseFragment implements DataSource, ScrollViewCallbacks {
    /**
     * Set in onAttach only when the host implements ScrollListener, so it may stay null, and each
     * use checks for null.
     */
    private ScrollListener callback;
    private WaterfallGifAdapter adapter;
    @SuppressWarnings("rawtypes")
    private ListLoader listPresenter;
    private SwipeRefreshLayout refreshLayout;
    private ErrorView errorView;
    private ObservableRecyclerView recyclerView;
    private int categoryId;
    private int listType;
    /**
     * Read from the "_word" argument, which newInstance never sets; otherwise only search()
     * assigns it.
     */
    private String keyword;
    private boolean isNougatOrLater;
    private SensitiveWordFilter wordFilter;
    /**
     * Scroll offset captured on touch-down or by saveScrollY; onScrollChanged reports the distance
     * from it.
     */
    private int lastScrollY;
    /**
     * Stores listType under "_type" and categoryId under "_id", the keys onCreate reads back.
     */
    public static final WaterFallFragment newInstance(int listType, int categoryId) {
        WaterFallFragment fragment = new WaterFallFragment();
        final Bundle args = new Bundle();
        args.putInt("_type", listType);
        args.putInt("_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A refresh always asks for page 1; otherwise it asks for the page after the loader's current
     * one, so after page 3 has loaded the next request is for page 4. The search keyword is
     * URL-encoded before it goes into the template.
     */
    private String buildUrl(boolean refresh) {
        String url;
        switch (listType) {
            case 1:
                url = String.format(ApiUrls.THEME_LIST_URL, categoryId, refresh ? 1 : (getPage() + 1));
                break;
            case 3:
                url = String.format(ApiUrls.SEARCH_URL, URLEncoder.encode(keyword), refresh ? 1 : (getPage() + 1));
                break;
            case 4:
                url = String.format(ApiUrls.OTHER_TOPIC_URL, categoryId, refresh ? 1 : (getPage() + 1));
                break;
            default:
                url = String.format(ApiUrls.CATEGORY_LIST_URL, categoryId, refresh ? 1 : (getPage() + 1));
                break;
        }
        return url;
    }

    private void setupRecyclerView() {
        adapter = new WaterfallGifAdapter(activity, recyclerView);
        adapter.setFragment(this);
        adapter.setLayoutMode(listType);
        // Two vertical columns; GAP_HANDLING_NONE stops the manager from moving items around to
        // close gaps between the columns.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        layoutManager.offsetChildrenHorizontal(0);
        layoutManager.offsetChildrenVertical(0);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        listPresenter = new ListLoader<>(getActivity(), recyclerView, layoutManager,
                adapter, errorView);

        listPresenter.setDataSource(this);
        // Only theme lists have the loader restore the scroll position.
        listPresenter.setRestoreScroll(listType == 1);

        if (listType == 1 && callback != null) {
            listPresenter.setScrollListener(callback);
        }
        recyclerView.setLayoutManager(layoutManager);
        // A view cache size of 0 means views that scroll off screen go straight to the recycled
        // pool and are rebound when they come back.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.color_content));

        // 4dp of spacing between items, with none added at the outer edges.
        final ItemSpacingDecoration itemSpacingDecoration = new ItemSpacingDecoration(CommonUtils.dpToPx(activity, 4.0F));
        itemSpacingDecoration.setIncludeEdge(false);
        itemSpacingDecoration.applySpacing();
        recyclerView.addItemDecoration(itemSpacingDecoration);
        recyclerView.setHasFixedSize(false);

        // Without a network the spinner is switched off at once, so it does not keep spinning with
        // no request behind it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ApiUrls.isNetworkAvailable(activity)) {
                    reloadFirstPage();
                } else {
                    Log.i(getClassName(), "tree 没有网络");
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // The enabled state is set again below, and every branch leaves swipe refresh enabled only
        // for theme lists.
        refreshLayout.setEnabled(listType == 1);
        // Removed again in onDestroy.
        GifSubjectImpl.getInstance().registerObserver(gifObserver);

        if (listType == 1) {
            refreshLayout.setEnabled(true);
            listPresenter.setSwipeRefresh(refreshLayout);
            // Only theme lists get these callbacks, so onScrollChanged and onDownMotionEvent fire
            // only for them.
            recyclerView.setScrollViewCallbacks(this);
        } else {
            refreshLayout.setEnabled(false);
        }

        // Search lists load only once a keyword is known; other types go through loadData, which
        // skips type 3.
        if (listType == 3) {
            wordFilter = new SensitiveWordFilter(activity);
            if (!TextUtils.isEmpty(keyword)) {
                search(keyword);
            }
        } else {
            refreshLayout.setEnabled(listType == 1);
            loadData();
        }
    }

    @Override
    public void reloadFirstPage() {
        loadUrl(buildUrl(true), true);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if(callback!=null){
            // firstScroll is always passed as false. The delta runs from the last touch-down
            // offset: lastScrollY 200 and scrollY 350 give 150.
            callback.onScrollChanged(scrollY,false,scrollY-lastScrollY,recyclerView.getCurrenScrollState());
        }
    }

    @Override
    public void onUpMotionEvent(ScrollDirection scrollDirection) {

    }

    @Override
    public void onData(Object response) {

    }

    public void search(String keyword) {
        // Ignored unless this is a search list and the keyword is non-empty. A keyword the filter
        // flags clears the list and sets error state 29 without sending a request.
        if (listType == 3 && !TextUtils.isEmpty(keyword)) {
            this.keyword = keyword;
            // wordFilter exists only after setupRecyclerView, so before that the sensitive-word
            // check is skipped.
            if (wordFilter != null && wordFilter.containsSensitive(keyword, SensitiveWordFilter.MATCH_MIN)) {
                adapter.clearItems();
                errorView.setState(29);
            } else {
                adapter.clearItems();
                errorView.setState(5);
                // New search: the old items are cleared, error state 5 is set and page 1 is
                // requested.
                String url = buildUrl(true);
                if (recyclerView != null) {
                    recyclerView.scrollVerticallyTo(0);
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
                loadUrl(url, true);
            }
        }
    }

    @Override
    public void loadUrl(String url, boolean refresh) {
        // getClassName() gives each category and type pair its own tag for the loader.
        listPresenter.loadUrl(url, refresh, getClassName());
    }

    @Override
    public void parseResponse(String response, boolean refresh, Object extra) {
        // handleData gets an empty list when the response is empty or status is false, and null
        // when the JSON fails to parse, even if some items were already added.
        List<GifInfo> list = new ArrayList<>();
        if (!TextUtils.isEmpty(response)) {
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                if (json.getBoolean("status")) {
                    JSONObject data = json.getJSONObject("data");
                    final int totalPage = data.getInt("totalPage");
                    final int currentPage = data.getInt("currentPage");
                    JSONArray array = data.getJSONArray("list");
                    int color = 0;
                    for(int i = 0;i < array.length();i++){
                        GifInfo gif = GifInfo.fromJson(array.getJSONObject(i),false);
                        // Colours cycle through GifInfo.colors. The index also advances for items
                        // that are dropped for having no animatedWebpUrl, so with 4 colours the
                        // items at positions 0 to 5 take colours 0,1,2,3,0,1 whether they are kept
                        // or not.
                        if(color >= GifInfo.colors.length){
                            color = 0;
                        }
                        gif.color = Color.parseColor(GifInfo.colors[color]);
                        if(!TextUtils.isEmpty(gif.animatedWebpUrl)){
                            list.add(gif);
                        }
                        color++;
                    }
                    listPresenter.setPage(currentPage);
                    // More pages exist while currentPage is below totalPage: page 3 of 5 keeps
                    // loading on, page 5 of 5 stops.
                    listPresenter.setScrolling(currentPage < totalPage);
                }
            } catch (JSONException e) {
                list=null;
                e.printStackTrace();
            }

        }

        listPresenter.handleData(list, refresh, false);
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        // Hiding is recorded only when the loader exists; showing again after a hide refreshes all
        // items, and pageHidden is cleared on every show.
        if (!visible) {
            if (listPresenter != null) {
                listPresenter.refreshVisible(true);
                pageHidden = true;
            }
        } else {
            if (pageHidden && listPresenter != null) {
                listPresenter.refreshAllItems();
            }
            pageHidden = false;
        }
    }


    @Override
    public void loadNextPage() {
        // Skipped while a load is running, so the same next page is not requested twice.
        if (!listPresenter.isLoading()) {
            loadUrl(buildUrl(false), false);
        }
    }

    @Override
    public void onDownMotionEvent(ScrollDirection scrollDirection) {
        lastScrollY = recyclerView.getCurrentScrollY();
    }

    @Override
    public void onRetry() {
        if (!listPresenter.isLoading()) {
            // An empty list retries page 1; otherwise the failed next page is retried.
            if (adapter.isListEmpty()) {
                loadUrl(buildUrl(true), true);
            } else {
                loadNextPage();
            }
        }
    }

    @Override
    public String getClassName() {
        // For example, category 12 with list type 1 gives "WaterFallFragment12_1".
        return getClass().getSimpleName() + categoryId + "_" + listType;
    }

    public int getPage() {
        // The loader's page is the currentPage set in parseResponse.
        return listPresenter.getPage();
    }

    public void saveScrollY() {
        lastScrollY = recyclerView.getCurrentScrollY();
    }

    @Override
    public void refresh() {
        // Only scrolls to the top; it does not reload.
        recyclerView.scrollToPosition(0);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Loads only once the view exists and the fragment is visible, and setting pending keeps
        // later calls from starting another load while it stays set.
        if (viewCreated && visibleToUser && !pending) {
            pending = true;
            if (listType != 3) // 搜索列表
            {
                reloadFirstPage();
            }
        }
    }

    public boolean isLoadingError() {
        // True only when the error view exists and is in state 3.
        return errorView != null && errorView.getState() == 3;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null) {
            // Passed on to the adapter, which exists only after the view has been set up.
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ScrollListener) {
            callback = (ScrollListener) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("_id");
            listType = getArguments().getInt("_type");
            keyword = getArguments().getString("_word");
        }
        // Registered here and removed in onDestroy.
        MemberRecycleImpl.getInstance().registerObserver(recycleObserver);
        isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waterfall, container, false);
    }

    @Override
    public void onDestroy() {
        // Images are released before super.onDestroy and the loader is destroyed after it; then
        // both observers are removed and the adapter is detached from the view.
        listPresenter.releaseImages();
        super.onDestroy();
        listPresenter.destroy();
        GifSubjectImpl.getInstance().removeObserver(gifObserver);
        recyclerView.setAdapter(null);
        MemberRecycleImpl.getInstance().removeObserver(recycleObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, gifObserver sets refreshDeferred instead of refreshing, and onResume acts on it.
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden theme list skips this whole block, so its flags, isPaused included, stay set
        // until a later resume. A gif refresh deferred during the pause takes priority; otherwise
        // depth set by the recycle observer, or a detached adapter listener, posts message 22 to
        // refresh all items, 50 ms later on Android N and later, at once on earlier versions.
        if (listType != 1 || !pageHidden) {
            if (adapter != null && !adapter.isListEmpty()) {
                if (refreshDeferred) {
                    listPresenter.refreshItemsOrNotify();
                } else if (depth != 0 || adapter.isListenerDetached()) {
                // slightly delayed on Android N and later
                refreshHandler.sendEmptyMessageDelayed(22, isNougatOrLater ? 50 : 0);
                }
            }

            refreshDeferred = false;
            depth = 0;
            isPaused = false;
        }
    }

    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment and uses
     * message 22 to call refreshAllItems.
     */
    Handler refreshHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 22:
                    listPresenter.refreshAllItems();
                    break;
            }
        }
    };
    GifObserver gifObserver = new GifObserver() {
        @Override
        public void play(boolean enable) {
            if (listPresenter != null) {
                if (!isPaused) {
                    listPresenter.refreshItemsOrNotify();
                } else {
                    refreshDeferred = true;
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All three views must be found before setupRecyclerView, which uses each of them.
        super.onViewCreated(view, savedInstanceState);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.listview);

        setupRecyclerView();
    }

    MemberRecycleObserver recycleObserver =new MemberRecycleObserver() {
        @Override
        public void recycle() {
            // Acts only while this fragment's activity is not on top. If isShallow() is true and
            // the activity's position from the top is at least 1, it sets depth 1 and calls
            // refreshVisible(true). Otherwise, if the position is at least LayoutConfig.spanCount
            // and isMediumDepth() is true, it sets depth 2 and calls refreshVisible(false). A
            // non-zero depth makes onResume refresh all items.
            if(!ActivityStack.getInstance().isTop(getActivity())){
                int position = ActivityStack.getInstance().getPositionFromTop(getActivity());
                if(position >= 1 && isShallow()){
                    depth = 1;
                    listPresenter.refreshVisible(true);
                }else if(position >= LayoutConfig.spanCount && isMediumDepth()) {
                    depth = 2;
                    listPresenter.refreshVisible(false);
                }
            }
        }
    };
}

/*
 * Shows one tag category as a two-column staggered grid loaded page by page through a ListLoader,
 * with this fragment acting as its DataSource: the loader calls back into loadUrl, parseResponse,
 * onData, loadNextPage and onRetry. onCreate reads categoryId and type from the arguments,
 * onViewCreated binds views and builds the recycler, and setupRecycler ends by starting the lazy
 * first load. On a refreshing load the category's cached pages are cleared and the new page saved,
 * and onData serves a cached page before falling back to reload. Gif events from GifSubjectImpl
 * and recycle events from MemberRecycleImpl drive redraws, using the isPaused, refreshDeferred,
 * depth and pageHidden flags that onPause, onResume and onVisibilityChanged read and reset.
 */
package com.soltera.pomaquy.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.GifObserver;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleObserver;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.TagListAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.member.LayoutConfig;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.loader.DataSource;
import com.soltera.pomaquy.loader.ListLoader;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.decoration.ItemSpaceDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class TAGClassFragment extends BaseFragment implements DataSource {

    /**
     * Defaults to 2 and is replaced by the "_type" argument; it picks item spacing, a different
     * background when 1, and is part of getClassName.
     */
    private int type = 2;

    /**
     * Goes into the page URLs, the CacheDao keys and getClassName.
     */
    private int categoryId;

    private ErrorView errorView;
    private RecyclerView recyclerView;

    private TagListAdapter adapter;
    private ListLoader listController;
    private boolean isAndroidN;

    /**
     * The "_id" and "_type" keys are read back in onCreate.
     */
    public static BaseFragment newInstance(int id, int type) {
        TAGClassFragment fragment = new TAGClassFragment();
        Bundle args = new Bundle();
        args.putInt("_id", id);
        args.putInt("_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs recyclerView and errorView already bound; the loader is built only after the layout
     * manager and adapter are attached, since it takes both.
     */
    private void setupRecycler() {
        adapter = new TagListAdapter(activity, recyclerView, getActivity(), type);
        adapter.setFragment(this);
        final StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);//网格视图管理器

        //布局管理器参数  分格，方向
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);//不断层，若同处在一条线上面，不然，就会出现断层的现象，处在同一条线上面后面的会掉下去。
        recyclerView.setAdapter(adapter);
        //ListController管理view
        listController = new ListLoader<>(getActivity(), recyclerView, layoutManager, adapter, errorView);
        listController.setDataSource(this);
        //设置间隔参数
        int itemSpace = CommonUtils.dpToPx(activity, type == 2 ? 2.0F : 1.0F);
        ItemSpaceDecoration spaceDecoration = new ItemSpaceDecoration(itemSpace);
        spaceDecoration.setIncludeEdge(true);
        recyclerView.addItemDecoration(spaceDecoration);
        //添加gif播放事件
        GifSubjectImpl.getInstance().registerObserver(gifObserver);
        if (type == 1) {
            errorView.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_other_window));
            recyclerView.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_other_window));
        }
        // Called last so listController exists before loadFirstPage dispatches through it.
        loadData();//使用什么布局，数据并没有被刷新，在这里调用loaddata
    }

    /**
     * While paused (isPaused is set in onPause), the refresh is deferred through refreshDeferred and
     * done once in onResume.
     */
    GifObserver gifObserver = new GifObserver() {//连接gifSubject观察gif
        @Override
        public void play(boolean playAble) {
            if (listController != null) {
                if (!isPaused) {
                    listController.refreshItemsOrNotify();
                } else {
                    refreshDeferred = true;
                }
            }
        }
    };
    /**
     * Receives message 22 posted from onResume and performs the full item refresh.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 22: {
                    listController.refreshAllItems();
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Acts only when this activity is not on top of ActivityStack. A position of 1 or more with
     * isShallow true sets depth 1 and refreshVisible(true); otherwise a position of at least
     * LayoutConfig.spanCount with isMediumDepth true sets depth 2 and refreshVisible(false). Any
     * nonzero depth makes onResume post a full refresh.
     */
    MemberRecycleObserver recycleObserver = new MemberRecycleObserver() {
        @Override
        public void recycle() {
            if (!ActivityStack.getInstance().isTop(getActivity())) {
                int position = ActivityStack.getInstance().getPositionFromTop(getActivity());
                if (position >= 1 && isShallow()) {
                    depth = 1;
                    listController.refreshVisible(true);
                } else if (position >= LayoutConfig.spanCount && isMediumDepth()) {
                    depth = 2;
                    listController.refreshVisible(false);
                }
            }
        }
    };

    @Override
    public void reloadFirstPage() {
        // Always page 1 with refresh true, so parseResponse replaces the category's cache.
        loadUrl(String.format(ApiUrls.TAG_PAGE_URL, categoryId, 1), true);
    }

    @Override
    public void onData(Object params) {
        // params is the page number; a cached page is handed on as a refreshing response, and a
        // missing one triggers reload.
        String json = CacheDao.getInstance(activity).getCachedPage(categoryId, (Integer) params);//动态数据
        if (!TextUtils.isEmpty(json)){
            listController.handleResponse(json,true,params);
        }else {
            listController.reload();
        }
    }

    @Override
    public void loadUrl(String url, boolean refresh) {
        listController.loadUrl(url, refresh,
                getClassName());
    }

    @Override
    public void parseResponse(String json, boolean refresh,Object extra) {
        // Stays empty when the json is empty or status is false, and becomes null on a parse
        // error; handleData is called in every case.
        List list = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                if (root.getBoolean("status")) {
                    JSONObject data = root.getJSONObject("data");
                    int totalPage = data.getInt("totalPage");
                    int page = data.getInt("currentPage");
                    JSONArray array = data.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        TagInfo tagInfo = TagInfo.fromJson(array.getJSONObject(i));
                        list.add(tagInfo);
                    }
                    listController.setPage(page);
                    // Paging continues while more pages remain: currentPage 3 of totalPage 5
                    // enables scrolling, page 5 of 5 disables it.
                    listController.setScrolling(page < totalPage);                    //更新分页参数
                    if (refresh) {
                        // Clearing first means the cache for this category holds only the latest
                        // refreshed page, stored under its own page number.
                        CacheDao.getInstance(activity).deleteCachedPage(categoryId);
                        if (!list.isEmpty()) {
                            CacheDao.getInstance(activity).savePageCache(json, categoryId, page);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // handleData then receives null instead of an empty list when parsing fails.
                list = null;
            }
        }
        listController.handleData(list, refresh,false);
    }                //解析tag页返回响应

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Hiding refreshes the visible range and marks pageHidden. Showing does a full refresh only if
        // a hide came first.
        if (!visible) {
            if (listController != null) {
                listController.refreshVisible(true);//刷新可见区域
                pageHidden = true;
            }
        } else {
            if (pageHidden && listController != null) {
                listController.refreshAllItems();//刷新所有区域
            }
            pageHidden = false;
        }
    }

    @Override
    public void loadNextPage() {
        // Skips the request while one is in flight, so repeated scroll triggers do not load a page
        // twice.
        if (!listController.isLoading()) {
            // With getPage() at 2 this requests page 3 without refresh.
            loadUrl(String.format(ApiUrls.TAG_PAGE_URL, categoryId, getPage() + 1), false);
        }
    }

    @Override
    public void onRetry() {
        if (!listController.isLoading()) {
            // An empty adapter restarts from page 1; otherwise the failed next page is tried
            // again.
            if (adapter.isListEmpty()) {
                loadFirstPage();
            } else {
                loadNextPage();
            }
        }
    }

    @Override
    public String getClassName() {
        // For example categoryId 7 and type 2 give "TAGClassFragment7_2", used as the loader's
        // request tag and the log tag.
        return getClass().getSimpleName() + categoryId + "_" + type;
    }

    @Override
    public int getPage() {
        return listController.getPage();
    }

    public void loadFirstPage() {
        listController.dispatch(1);
    }

    @Override
    public void refresh() {
        // Only scrolls to the top; it does not reload data.
        recyclerView.scrollToPosition(0);
    }

    @Override
    protected void loadData() {
        super.loadData();
        //懒加载
        if (viewCreated && visibleToUser && !pending) {
            pending = true;
            loadFirstPage();
        }
    }

    public boolean isErrorShown() {
        return errorView != null && errorView.getState() == 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments categoryId stays 0 and type stays 2.
        if (getArguments() != null) {//传递参数
            categoryId = getArguments().getInt("_id");
            type = getArguments().getInt("_type");
        }
        Logger.debug(getClassName(), "tree onCreate:" + MyApplication.getInstance().getLabelName(categoryId) + " ->:" + categoryId);
        MemberRecycleImpl.getInstance().registerObserver(recycleObserver);

        // Selects the 50ms delay that onResume uses before a full refresh on Android N and above.
        isAndroidN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_label_class, container, false);
    }


    @Override
    public void onDestroy() {
        // Null when the view was never created, so loader cleanup is skipped.
        if (listController != null) {
            listController.releaseImages();
            listController.destroy();
        }
        super.onDestroy();
        GifSubjectImpl.getInstance().removeObserver(gifObserver);
        MemberRecycleImpl.getInstance().removeObserver(recycleObserver);
        if (recyclerView != null) {
            // Detaching the adapter releases the recycler's hold on it.
            recyclerView.setAdapter(null);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Read by gifObserver, which defers its refresh while this is set.
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deferred gif event wins. Otherwise a full refresh is posted if depth was raised while
        // in the background or isListenerDetached returns true.
        if (refreshDeferred) {
            listController.refreshItemsOrNotify();
        } else if (depth != 0 || adapter.isListenerDetached()) {
            // Posts message 22 to the handler, delayed 50ms on Android N and above and immediately
            // below it.
            handler.sendEmptyMessageDelayed(22, isAndroidN ? 50 : 0);
        }
        // Flags are reset so the next pause and recycle events start from a clean state.
        depth = 0;
        refreshDeferred = false;
        isPaused = false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化组件
        recyclerView = (RecyclerView) view.findViewById(R.id.listview);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        setupRecycler();
    }
}

/*
 * Shows a two-column staggered grid of GIFs that comes either from cached favourites plus paged
 * server favourites (type 1) or from GIF files in a local folder (other types). The type is read
 * from the arguments set by newInstance. ListLoader drives loading and calls back into this
 * fragment, as its DataSource, through onData, parseResponse, loadUrl and loadNextPage. Server
 * pages are filtered against what the adapter already shows and against items CacheDao reports as
 * unfaved, then appended. Two singleton observers, one for GIF play changes and one for memory
 * recycling, share the isPaused, refreshDeferred and depth flags with onResume, which performs any
 * refresh that was put off.
 */
package com.soltera.pomaquy.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.soltera.pomaquy.adapter.GifWaterfallAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.DataSource;
import com.soltera.pomaquy.loader.ListLoader;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LayoutConfig;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.decoration.ItemSpaceDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalWaterFallFragment extends BaseFragment implements DataSource {
    private StaggeredGridLayoutManager layoutManager;
    private ListLoader presenter;
    private RecyclerView recyclerView;
    private GifWaterfallAdapter adapter;
    private ErrorView errorView;
    private int fragmentType;

    /**
     * The no-argument Handler runs messages on the thread that creates the fragment. Message 22,
     * posted from onResume, reloads every item through the loader.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 22:
                    presenter.refreshAllItems();
                    break;
            }
        }
    };
    /**
     * While paused, isPaused is true, so a play change only sets refreshDeferred; onResume then does
     * the refresh it skipped.
     */
    GifObserver gifObserver = new GifObserver() {
        @Override
        public void play(boolean isPlay) {
            if (presenter != null) {
                if(!isPaused) {
                    presenter.refreshItemsOrNotify();
                } else {
                    refreshDeferred = true;
                }
            }
        }
    };

    /**
     * 当前页面不在栈顶时，按层级回收资源
     */
    MemberRecycleObserver recycleObserver = new MemberRecycleObserver() {
        @Override
        public void recycle() {
            // depth counts how far this fragment's activity sits below the top of the stack. The
            // first matching branch wins, and the depth field it records makes the next onResume
            // post a refresh.
            if (!ActivityStack.getInstance().isTop(getActivity())) {
                int depth = ActivityStack.getInstance().getPositionFromTop(getActivity());
                if (depth >= 1 && isShallow()) {
                    LocalWaterFallFragment.this.depth = 1;
                    presenter.refreshVisible(true);
                } else if (depth >= LayoutConfig.spanCount && isMediumDepth()) {
                    LocalWaterFallFragment.this.depth = 2;
                    presenter.refreshVisible(false);
                }
            }
        }
    };

    /**
     * The type is stored in the arguments so onCreate can read it back; a fragment created any
     * other way has no arguments for onCreate to read.
     */
    public static LocalWaterFallFragment newInstance(int type) {
        LocalWaterFallFragment instance = new LocalWaterFallFragment();
        Bundle args = new Bundle();
        args.putInt("_type", type);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Removes from newGifs, in place, every item whose gifId already appears in the adapter, and
     * returns that same list. For example, adapter ids {5, 7} and new ids {7, 9} leave {9}. A null
     * or empty list on either side is returned unchanged.
     */
    private List<GifInfo> removeExisting(List<GifInfo> newGifs) {
        List<GifInfo> currentList = adapter.getItems();
        if (currentList != null && !currentList.isEmpty() && (newGifs != null && !newGifs.isEmpty())) {
            for (GifInfo member : currentList) {
                for (Iterator<GifInfo> iterator = newGifs.iterator();iterator.hasNext();) {
                    GifInfo newMember = iterator.next();
                    if (member.gifId == newMember.gifId) {
                        iterator.remove();
                    }
                }
            }
        }
        return newGifs;
    }

    private void removeGifByUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // A URL starting with "http" is compared against animatedWebpUrl; anything else is
            // taken as a local path and compared against source.
            boolean webpType = url.startsWith("http");
            if (adapter != null && !adapter.isListEmpty()) {
                List<GifInfo> list = adapter.getItems();
                for (int i = 0; i < list.size(); i++) {
                    GifInfo gifInfo = list.get(i);
                    if (url.equals(webpType ? gifInfo.animatedWebpUrl : gifInfo.source)) {
                        // Adapter positions are shifted by one when a header is present, so list
                        // index 0 becomes position 1.
                        int pos = i + (adapter.hasHeader() ? 1 : 0);
                        list.remove(gifInfo);
                        // Removing the last item redraws the whole list and puts the error view
                        // into state 3; otherwise only the removed row is animated out. The break
                        // stops after the first match.
                        if (list.isEmpty()) {
                            adapter.notifyDataSetChanged();
                            errorView.setState(3);
                        } else {
                            adapter.notifyItemRemoved(pos);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops, in place, items for which CacheDao reports isGifUnfaved for their gifId, and returns
     * the same list.
     */
    private List<GifInfo> removeUnfaved(List<GifInfo> newGifs) {
        if (newGifs != null && !newGifs.isEmpty()) {
            for (Iterator<GifInfo> iterator = newGifs.iterator();iterator.hasNext();) {
                GifInfo newMember = iterator.next();
                if(CacheDao.getInstance(activity).isGifUnfaved(newMember.gifId)){
                    iterator.remove();
                }
            }
        }
        return newGifs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentType = getArguments().getInt("_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_waterfall, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.listview);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // The adapter and layout manager must exist before the loader is built, because the loader
        // receives both. The data source is set before loadList so the loader has this fragment to
        // call back.
        adapter = new GifWaterfallAdapter(activity, recyclerView, fragmentType);
        adapter.setFragment(this);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        presenter = new ListLoader<>(getActivity(), recyclerView, layoutManager, adapter, errorView);
        layoutManager.offsetChildrenHorizontal(0);
        layoutManager.offsetChildrenVertical(0);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        presenter.setDataSource(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ItemSpaceDecoration itemDecoration = new ItemSpaceDecoration(CommonUtils.dpToPx(activity, 2.0F));
        recyclerView.addItemDecoration(itemDecoration);
        // Both observers are registered with singletons here and removed again in onDestroy.
        GifSubjectImpl.getInstance().registerObserver(gifObserver);
        MemberRecycleImpl.getInstance().registerObserver(recycleObserver);
        // For type 2 the loader's empty-refresh behaviour is turned off.
        if (fragmentType == 2) {
            presenter.setEmptyRefreshDisabled(true);
        }
        loadList();
    }
    @Override
    public void reloadFirstPage() {
        if (fragmentType == 1) {
            loadUrl(String.format(ApiUrls.FAVORITES_PAGE_URL, 1), true);
        }
    }

    @Override
    public void onData(Object object) {
        // Cached favourite GIFs are shown at once. Only if there are any does it wait 1 second and
        // then request page 1 from the server.
        if (fragmentType == 1) {//本地缓存图片
            List<GifInfo> list = CacheDao.getInstance(activity).getFavGifs();
            // The second argument to assignColors is 0 for a list that replaces the content.
            // parseResponse passes the current item count when it appends.
            list = GifInfo.assignColors(list, 0);
            presenter.handleData(list, true, true);
            if (!list.isEmpty()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reloadFirstPage();
            }
        } else {//从本地文件夹读取gif
            File file = new File(ApiUrls.LOCAL_GIF_DIR);
            List<GifInfo> list = new ArrayList<>();
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File entry:files) {
                        // Any file name ending in "gif" is taken. Each entry stores its absolute
                        // path as source, its measured width and height, and an item height
                        // computed from those dimensions.
                        if (entry.getName().endsWith("gif")) {
                            GifInfo member = new GifInfo();
                            member.source = entry.getAbsolutePath();
                            int[] dimens = CommonUtils.getImageSize(entry.getAbsolutePath());
                            member.width = dimens[0];
                            member.height = dimens[1];
                            member.itemHeight = CommonUtils.calcItemHeight(MyApplication.getInstance().getBaseContext(), dimens, true);
                            list.add(member);

                        }
                    }
                }
            }
            list = GifInfo.assignColors(list, 0);
            presenter.handleData(list, true, true);
        }
    }

    @Override
    public void loadUrl(String url, boolean firstOrRefresh) {
        presenter.loadUrl(url, firstOrRefresh, getClassName());
    }

    /**
     * Only type 1 parses responses. A true status yields the page's items and paging state; a
     * false status with code 10001 reports an expired login and closes the activity, leaving the
     * list empty; a JSON error sets the list to null.
     */
    @Override
    public void parseResponse(String response, boolean firstOrRefresh, Object object) {
        if (fragmentType == 1) {
            List<GifInfo> list = new ArrayList<>();
            try {
                JSONObject objectResponse = new JSONObject(response);
                boolean status = objectResponse.getBoolean("status");
                int code = objectResponse.getInt("code");
                if (status) {
                    JSONObject dataObject = objectResponse.getJSONObject("data");
                    int totalPage = dataObject.getInt("totalPage");
                    int page = dataObject.getInt("currentPage");
                    JSONArray arrayList = dataObject.getJSONArray("list");
                    for (int i = 0; i< arrayList.length(); i++) {
                        GifInfo item = GifInfo.fromJson(arrayList.getJSONObject(i), true);
                        list.add(item);
                    }
                    presenter.setPage(page);
                    // Scrolling for more stays on while pages remain. For example, page 2 of 3
                    // gives true, and page 3 of 3 gives false.
                    presenter.setScrolling(page < totalPage);
                } else if (code == 10001){
                    presenter.showLoginExpired();
                    getActivity().finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
            if (list != null && !list.isEmpty()) {
                // New items are deduplicated and stripped of unfaved entries, then coloured from
                // the current item count, saved to the cache and appended. If filtering leaves
                // nothing, nothing is passed on.
                list = removeExisting(list);
                list = removeUnfaved(list);
                if (!list.isEmpty()) {
                    list = GifInfo.assignColors(list, adapter.getItemCount());
                    CacheDao.getInstance(activity).saveNewGifs(list);
                    presenter.handleData(list, false, false);
                }
            } else if (firstOrRefresh && adapter.isListEmpty()) {
                presenter.handleData(list, firstOrRefresh, false);
            }
        }
    }

    @Override
    public void loadNextPage() {
        // The next page number is the loader's current page plus one.
        loadUrl(String.format(ApiUrls.FAVORITES_PAGE_URL, presenter.getPage() + 1), false);
    }

    public void onGifChanged(Object object) {
        // For type 1, the object is a GifInfo: favourites are appended, others are removed by their
        // animatedWebpUrl. Other types receive a String path.
        if (fragmentType == 1) {
            GifInfo member = (GifInfo) object;
            if (member.isFav) {
                List<GifInfo> list = adapter.getItems();
                // The adapter may have no list yet, so one is created and attached before the
                // append.
                if (list == null) {
                    list = new ArrayList<>();
                    adapter.setItems(list);
                }
                list.add(member);
                // The inserted position is the new last index plus one for a header. For example,
                // four items with a header give position 4.
                adapter.notifyItemInserted(list.size() - 1 + (adapter.hasHeader() ? 1 : 0));
                if (errorView.getState() != 10) {
                    errorView.setState(10);
                }
            } else {
                removeGifByUrl(member.animatedWebpUrl);
            }
        } else {//删除本地某项gif
            removeGifByUrl((String)object);
        }
    }
    @Override
    public void onRetry() {
        loadList();
    }
    public void loadList() {
        presenter.dispatch(this.getClassName());
    }

    @Override
    public void onDestroy() {
        // Images are released before super.onDestroy. The observers are then removed so the
        // singletons stop calling into this fragment, and the adapter is detached from the
        // RecyclerView.
        presenter.releaseImages();
        super.onDestroy();
        presenter.destroy();
        GifSubjectImpl.getInstance().removeObserver(gifObserver);
        recyclerView.setAdapter(null);
        MemberRecycleImpl.getInstance().removeObserver(recycleObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set while paused so play changes are deferred until onResume.
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deferred play change refreshes immediately. Otherwise, recycled pages or a detached
        // listener post message 22, delayed 50 ms once initialized and immediately before that. The
        // flags are then reset for the next pause.
        if (refreshDeferred) {
            presenter.refreshItemsOrNotify();
        } else if(depth != 0 || (adapter != null && adapter.isListenerDetached())){
            handler.sendEmptyMessageDelayed(22, initialized ? 50 : 0);
        }
        refreshDeferred = false;
        depth = 0;
        isPaused = false;
    }
}

/*
 * Shows search results for one keyword as a two-column staggered grid of GIF items. onCreate reads
 * the arguments set by newInstance; onViewCreated binds the views, and setupRecyclerView builds
 * the adapter and a ListLoader with this fragment as its DataSource, then starts the first search.
 * ListLoader calls back into loadUrl, parseResponse and loadNextPage, and parseResponse turns the
 * JSON reply into GifInfo items and page state. Two observers react to changes of the GIF playback
 * flag and to image-recycle requests. The fields paused, needReload, recycleDepth and needRefresh
 * hold refreshes deferred until onResume or until the page is visible again.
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltera.pomaquy.Observers.GifObserver;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleImpl;
import com.soltera.pomaquy.Observers.recycle.MemberRecycleObserver;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.loader.DataSource;
import com.soltera.pomaquy.loader.ListLoader;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.adapter.WaterfallGifAdapter;
import com.soltera.pomaquy.control.ActivityStack;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LayoutConfig;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.decoration.ItemSpacingDecoration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchChildFallFragment extends BaseFragment implements DataSource {
  private ListLoader listController;
  private WaterfallGifAdapter adapter;
  private RecyclerView recyclerView;
  private ErrorView errorView;
  private SwipeRefreshLayout refreshLayout;
  private String keyword;
  /**
   * Set in onCreate; on API 24 and above, onResume delays its refresh by 50 ms.
   */
  private boolean isNougatOrLater;
  private int categoryId;
  private int searchType;
  /**
   * paused is true from onPause to onResume; needReload records a GIF flag change that arrived
   * while paused; needRefresh records that the page was hidden.
   */
  private boolean paused, needReload, needRefresh;
  /**
   * 0 means nothing was released, 1 a shallow release and 2 a deeper one; onResume resets it to 0.
   */
  private int recycleDepth;

  /**
   * While paused, the refresh is deferred to onResume through needReload.
   */
  GifObserver gifObserver = new GifObserver() {
    @Override
    public void play(boolean playGif) {
      if (listController != null) {
        if (!paused) {
          listController.refreshItemsOrNotify();
        } else {
          needReload = true;
        }
      }
    }
  };

  // Releases item images while this page lies beneath other activities
  MemberRecycleObserver recycleObserver = new MemberRecycleObserver() {
    @Override
    public void recycle() {
      // Acts only when this fragment's activity is not on top. Depth 1 or more with isShallow
      // gives recycleDepth 1 and refreshVisible(true). Depth of at least LayoutConfig.spanCount
      // with isMediumDepth gives recycleDepth 2 and refreshVisible(false). Any non-zero
      // recycleDepth brings a full refresh on resume.
      if (!ActivityStack.getInstance().isTop(getActivity())) {
        int index = ActivityStack.getInstance().getPositionFromTop(getActivity());
        if (index >= 1 && isShallow()) {
          recycleDepth = 1;
          listController.refreshVisible(true);
        } else {
          if ((index >= LayoutConfig.spanCount && isMediumDepth())) {
            recycleDepth = 2;
            listController.refreshVisible(false);
          }
        }
      }
    }
  };
  /**
   * Created without an explicit looper, so it uses the looper of the thread that builds the
   * fragment. Message 22 comes from onResume after a recycle and refreshes every item.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 22:
          listController.refreshAllItems();
          break;
      }
    }
  };

  /**
   * Type 3 is the only type that search() accepts; the id is -1 and the keyword is stored for
   * onCreate.
   */
  public static final SearchChildFallFragment newInstance(String keyword) {
    SearchChildFallFragment fragment = new SearchChildFallFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("_type", 3);
    bundle.putInt("_id", -1);
    bundle.putString("_word", keyword);
    fragment.setArguments(bundle);
    return fragment;
  }

  private String buildPageUrl(boolean refresh) {
    // A refresh always asks for page 1; otherwise the page after the current one, for example 2
    // gives 3. The keyword is URL-encoded before formatting.
    int page = refresh ? 1 : getPage() + 1;
    return String.format(ApiUrls.SEARCH_URL, URLEncoder.encode(keyword), page);
  }

  private void setupRecyclerView() {
    adapter = new WaterfallGifAdapter(activity, recyclerView);
    adapter.setFragment(this);
    adapter.setLayoutMode(searchType);
    // Two vertical columns; GAP_HANDLING_NONE keeps items from moving between columns to fill
    // gaps.
    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager
        .VERTICAL);
    layoutManager.offsetChildrenHorizontal(0);
    layoutManager.offsetChildrenVertical(0);
    layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
    listController = new ListLoader(getActivity(), recyclerView, layoutManager, adapter, errorView);
    listController.setDataSource(this);
    listController.setRestoreScroll(false);
    recyclerView.setLayoutManager(layoutManager);
    // With a cache size of 0, views scrolled off screen go to the recycled pool instead of the
    // view cache.
    recyclerView.setItemViewCacheSize(0);
    recyclerView.setAdapter(adapter);
    refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.color_content));
    ItemSpacingDecoration itemSpacingDecoration = new ItemSpacingDecoration(CommonUtils.dpToPx(activity, 4));
    itemSpacingDecoration.setIncludeEdge(false);
    itemSpacingDecoration.applySpacing();
    recyclerView.addItemDecoration(itemSpacingDecoration);
    recyclerView.setHasFixedSize(false);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        reloadFirstPage();
      }
    });
    // The refresh listener above fires only if swipe refresh is enabled again elsewhere.
    refreshLayout.setEnabled(false);

    GifSubjectImpl.getInstance().registerObserver(gifObserver);
    // Without a keyword, no request is made and the error view shows state 10.
    if (!TextUtils.isEmpty(keyword)) {
      search(keyword);
    } else {
      errorView.setState(10);
    }
  }

  @Override
  public void reloadFirstPage() {
    loadUrl(buildPageUrl(true), true);
  }

  @Override
  public void onData(Object object) {
  }

  @Override
  public void loadUrl(String url, boolean refresh) {
    listController.loadUrl(url, refresh, getClassName());
  }

  @Override
  public void parseResponse(String content, boolean reload, Object extra) {
    // Empty content hands on an empty list, a JSON error hands on null, and a false status hands
    // on an empty list without changing the page. Colors cycle through GifInfo.colors: with three
    // colors, items get 0, 1, 2, 0 and so on. Items without an animated webp url are dropped, but
    // they still advance the color index.
    List<GifInfo> list = new ArrayList<>();
    if (!TextUtils.isEmpty(content)) {
      int totalPage, currentPage;
      try {
        JSONObject jsonObject = new JSONObject(content);
        boolean status = jsonObject.getBoolean("status");
        if (status) {
          JSONObject dataObject = jsonObject.getJSONObject("data");
          totalPage = dataObject.getInt("totalPage");
          currentPage = dataObject.getInt("currentPage");
          JSONArray jsonArray = dataObject.getJSONArray("list");
          int len = jsonArray.length();
          for (int i = 0, j = 0; i < len; i++, j++) {
            GifInfo info = GifInfo.fromJson(jsonArray.getJSONObject(i), false);
            if (j >= GifInfo.colors.length) {
              j = 0;
            }
            info.color = Color.parseColor(GifInfo.colors[j]);
            if (!TextUtils.isEmpty(info.animatedWebpUrl)) {
              list.add(info);
            }
          }
          listController.setPage(currentPage);
          // More pages remain while currentPage is below totalPage; for example, page 3 of 5 keeps
          // loading on scroll.
          listController.setScrolling(currentPage < totalPage);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        list = null;
      }
    }
    listController.handleData(list, reload, false);
  }

  /**
   * When hidden, visible items are refreshed with true and a full refresh is flagged; when shown
   * again, all items are refreshed only if that flag is set.
   */
  @Override
  public void onVisibilityChanged(boolean visible) {
    if (!visible) {
      if (listController != null) {
        listController.refreshVisible(true);
        needRefresh = true;
      }
    } else {
      if (needRefresh && listController != null) {
        listController.refreshAllItems();
      }
      needRefresh = false;
    }
  }

  @Override
  public void loadNextPage() {
    // Skipped while a load is in flight, so a page is not requested twice.
    if (!listController.isLoading()) {
      loadUrl(buildPageUrl(false), false);
    }
  }

  public void search(String keyword) {
    // Acts only for type 3 with a non-empty keyword: it clears the items, sets the error view to
    // state 5 and loads page 1.
    if (searchType == 3 && !TextUtils.isEmpty(keyword)) {
      this.keyword = keyword;
      adapter.clearItems();
      errorView.setState(5);
      loadUrl(buildPageUrl(true), true);
    }
  }

  @Override
  public void onRetry() {
    // With an empty list the first page is reloaded; otherwise the next page is fetched.
    if (!listController.isLoading()) {
      if (adapter.isListEmpty()) {
        loadUrl(buildPageUrl(true), true);
      } else {
        loadNextPage();
      }
    }
  }


  @Override
  public String getClassName() {
    // With the arguments from newInstance this gives "SearchChildFallFragment-1_3", which is
    // passed to ListLoader with each load.
    return getClass().getSimpleName() + categoryId + "_" + searchType;
  }

  @Override
  public int getPage() {
    return listController.getPage();
  }

  @Override
  public void refresh() {
    if (recyclerView != null) {
      // Only scrolls back to the top; no data is reloaded.
      recyclerView.scrollToPosition(0);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (adapter != null) {
      // Forwarded so the adapter can handle results of the screens it started.
      adapter.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getArguments()!=null) {
      this.categoryId = getArguments().getInt("_id");
      this.searchType = getArguments().getInt("_type");
      this.keyword = getArguments().getString("_word");
    }
    // Registered before the view exists; recycle() uses listController, which setupRecyclerView
    // creates.
    MemberRecycleImpl.getInstance().registerObserver(recycleObserver);
    isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search_waterfall, container, false);
  }

  @Override
  public void onDestroy() {
    // Images are released before super.onDestroy; then the loader is destroyed, both observers are
    // removed and the adapter is detached.
    listController.releaseImages();
    super.onDestroy();
    listController.destroy();
    GifSubjectImpl.getInstance().removeObserver(gifObserver);
    recyclerView.setAdapter(null);
    MemberRecycleImpl.getInstance().removeObserver(recycleObserver);
  }


  @Override
  public void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A deferred GIF reload takes precedence over the recycle refresh; all three flags are reset
    // afterwards either way.
    if (needReload) {
      listController.refreshItemsOrNotify();
    } else {
      if (recycleDepth != 0) {
        // Waits 50 ms on API 24 and above, otherwise posts with no delay.
        handler.sendEmptyMessageDelayed(22, isNougatOrLater ? 50L : 0L);
      }
    }
    needReload = false;
    recycleDepth = 0;
    paused = false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    errorView = (ErrorView) view.findViewById(R.id.error_view);
    refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
    recyclerView = (RecyclerView) view.findViewById(R.id.listview);
    // The three views must be bound first, because setupRecyclerView uses all of them.
    setupRecyclerView();
  }
}

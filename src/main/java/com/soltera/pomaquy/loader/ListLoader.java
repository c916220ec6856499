/*
 * Drives a paged RecyclerView list. It fetches pages with OkHttp and passes raw bodies and
 * dispatched events to a DataSource. The lists that come back through handleData become adapter,
 * footer, error-view and swipe-refresh updates. Those updates all travel as numbered messages to
 * one Handler, so results that arrive on OkHttp callback threads reach the views on the handler's
 * looper, and a shared loading flag keeps scroll paging and retry from starting while a request is
 * pending. In scrolling mode, a scroll listener requests the next page when scrolling stops near
 * the end, and it can record the first visible position for later restore. The refresh and release
 * methods walk the visible view holders, plus RecyclerView's cached holders read through
 * reflection, to resume, pause, rebind or release GIF and tag images.
 */
package com.soltera.pomaquy.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.activitys.DetailActivity;
import com.soltera.pomaquy.activitys.SearchActivity;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.adapter.GifListAdapter;
import com.soltera.pomaquy.adapter.GifWaterfallAdapter;
import com.soltera.pomaquy.adapter.SearchHistoryAdapter;
import com.soltera.pomaquy.adapter.TagListAdapter;
import com.soltera.pomaquy.adapter.WaterfallGifAdapter;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.control.ScrollListener;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.OrderCache;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.util.TaskExecutor;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.observablescrollview.ObservableRecyclerView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 列表数据加载器
 */
public class ListLoader<T> {
    /**
     * The concrete adapter subclass decides which branch the message handler and the refresh loops
     * take, through instanceof checks.
     */
    private BaseListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Visible positions are read by casting to StaggeredGridLayoutManager, or otherwise to
     * LinearLayoutManager.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the same Activity as the activity field; it is used for Toast and for the
     * SearchActivity and DetailActivity checks in handleData.
     */
    private Context context;
    private Activity activity;
    private ErrorView errorView;
    /**
     * Set by loadUrl before the request is queued, and cleared by messages 69, 70 and 71 and after
     * a response is parsed; the scroll-idle pager and the error-view retry both skip while it is
     * true.
     */
    private boolean loading;
    private SwipeRefreshLayout swipeRefresh;
    private DataSource dataSource;
    /**
     * Set true when changed data arrives with items, and false when changed data is null or empty
     * and a first-page reload is posted instead.
     */
    private boolean refreshed;
    /**
     * When true, pages load automatically as scrolling stops near the end, and messages 69 and 73
     * take their scrolling branches for the footer state.
     */
    private boolean scrolling;
    /**
     * Cleared on the handler thread by message 86.
     */
    private boolean reloadPending;
    /**
     * When true, an empty result with changed set does not post a reload and falls through to the
     * refresh handling in handleData.
     */
    private boolean emptyRefreshDisabled;
    /**
     * Notified on scroll idle with the ObservableRecyclerView's current scroll Y and scroll state;
     * it stays null unless setScrollListener is called.
     */
    public ScrollListener scrollListener;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the loader must
     * be built on the UI thread for the view calls below to run there.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 71:
                    // Message 71 ends a next-page load. arg1 (4 from loadUrl's failure path and
                    // from a null next page) becomes the footer's load state, while the error view
                    // and the swipe refresh stay as they are.
                    int loadMoreState = msg.arg1;
                    adapter.setLoadState(loadMoreState);
                    loading = false;
                    break;
                case 86:
                    // Message 86 only clears reloadPending.
                    reloadPending = false;
                    break;
                case 84:
                    // Message 84 is posted by hideFooter, so the footer is removed on the handler
                    // thread.
                    adapter.removeFooter();
                    break;
                case 70:
                    // Message 70 ends a first-page load with arg1 as the error-view state (4, 1,
                    // 3, 7 or 27, depending on the sender). It then clears loading and stops and
                    // re-enables pull-to-refresh.
                    int errorState = msg.arg1;
                    errorView.setState(errorState);
                    loading = false;
                    // swipeRefresh is null unless setSwipeRefresh was called, and this check lets
                    // lists without pull-to-refresh use the same messages.
                    if (swipeRefresh != null) {
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        swipeRefresh.setEnabled(true);
                    }
                    break;
                case 81:
                    // Message 81 reloads the first page on the handler thread; reload and
                    // handleData remove any queued 81 first, so only one runs.
                    dataSource.reloadFirstPage();
                    break;
                case 83:
                    // Message 83 asks the data source for the next page on the handler thread.
                    dataSource.loadNextPage();
                    break;
                case 80:
                    // Message 80 comes from showLoginExpired, which lets a background thread raise
                    // the toast and the login-expired flow on the looper thread.
                    Toast.makeText(context, "请重新登录", Toast.LENGTH_SHORT).show();
                    UserManager.onLoginExpired(activity);
                    break;
                case 87:
                    // Message 87 returns the list to its first item; message 69 posts it 30 ms
                    // late after replacing the first page in scrolling mode for GifListAdapter, or
                    // for WaterfallGifAdapter in layout mode 3.
                    recyclerView.scrollToPosition(0);
                    recyclerView.scrollTo(0, 0);
                    break;
                case 73:
                    // Message 73 replaces all items with msg.obj and sets the error view to 10;
                    // the footer is set to 10 only when not scrolling.
                    ArrayList list = (ArrayList) msg.obj;
                    errorView.setState(10);
                    adapter.clearItems();
                    adapter.setItems(list);
                    if (!scrolling) {
                        adapter.setLoadState(10);
                    }
                    break;
                case 69:
                    // arg1 is 1 when handleData got refresh=true, so it replaces the items; any
                    // other value appends them as the next page.
                    ArrayList items = (ArrayList) msg.obj;
                    if (msg.arg1 == 1) {
                        errorView.setState(10);
                        adapter.clearItems();
                        adapter.setItems(items);
                        // SearchHistoryAdapter takes the scrolling branch even when scrolling is
                        // false, so its footer is not forced to 10 or 30 here.
                        if (scrolling || adapter instanceof SearchHistoryAdapter) {
                            if (adapter instanceof GifWaterfallAdapter) {
                                // A GifWaterfallAdapter first page of, say, 7 items sets state 10
                                // at once; with 10 or more items the footer keeps its current
                                // state.
                                if (items.size() < 10) {
                                    adapter.setLoadState(10);
                                }
                            } else if (adapter instanceof GifListAdapter || (adapter instanceof WaterfallGifAdapter && ((WaterfallGifAdapter) adapter).getLayoutMode() == 3)) {
                                handler.sendEmptyMessageDelayed(87, 30);
                            }
                        } else {
                            // Outside scrolling mode, WaterfallGifAdapter in layout mode 1 gets
                            // footer state 30, and every other adapter gets 10.
                            if (adapter instanceof WaterfallGifAdapter && ((WaterfallGifAdapter) adapter).getLayoutMode() == 1) {
                                adapter.setLoadState(30);
                            } else {
                                adapter.setLoadState(10);
                            }
                        }
                        //恢复滚动位置
                        if (restoreScroll) {
                            // The stored first-visible position is capped at 10, so a cached 25
                            // scrolls to 10 and a cached 4 scrolls to 4; the scroll listener
                            // writes it under the same getClassName key.
                            int count = OrderCache.getInstance().getCount(dataSource.getClassName());
                            if (count > 10) {
                                count = 10;
                            }
                            recyclerView.scrollToPosition(count);
                        }
                    } else {
                        // Next-page path: items are appended and the first page already shown
                        // stays in place.
                        errorView.setState(10);
                        adapter.appendItems(items);
                        if (!scrolling) {
                            // Outside scrolling mode, WaterfallGifAdapter in layout mode 1 turns
                            // the footer back on before it sets state 30, while other adapters get
                            // 10.
                            if (adapter instanceof WaterfallGifAdapter && ((WaterfallGifAdapter) adapter).getLayoutMode() == 1) {
                                adapter.setFooterEnabled(true);
                                adapter.setLoadState(30);
                            } else {
                                adapter.setLoadState(10);
                            }
                        } else {
                            if (adapter instanceof GifWaterfallAdapter) {
                                // In scrolling mode, only a GifWaterfallAdapter whose total list
                                // is still under 10 items gets state 10; other adapters keep their
                                // footer state.
                                if (adapter.getItems() != null && adapter.getItems().size() < 10) {
                                    adapter.setLoadState(10);
                                }
                            }
                        }
                    }
                    // Both the replace and append paths reach this point, so every delivered page
                    // clears loading and the swipe spinner.
                    loading = false;
                    if (swipeRefresh != null) {
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        swipeRefresh.setEnabled(true);
                    }
                    break;
            }
        }
    };
    /**
     * Starts at 1; this class only stores it through getPage and setPage.
     */
    private int page = 1;
    /**
     * Set by destroy; after that, handleData drops any data that arrives.
     */
    private boolean destroyed = false;
    /**
     * When true, the scroll listener saves the first visible position and message 69 scrolls back
     * to it after a first-page replace.
     */
    private boolean restoreScroll = false;

    /**
     * Field initializers, footerClickListener among them, run before this body, so setupListeners
     * gives the adapter a non-null footer listener. The error view then starts in state 5.
     */
    public ListLoader(Activity activity, RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, BaseListAdapter adapter, ErrorView errorView) {
        this.context = activity;
        this.recyclerView = recyclerView;
        this.activity = activity;
        this.adapter = adapter;
        this.layoutManager = layoutManager;
        this.errorView = errorView;
        setupListeners();
        this.errorView.setState(5);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSwipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefresh = swipeRefreshLayout;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }


    /**
     * The event goes to TaskExecutor wrapped in a DispatchTask, which passes it to
     * dataSource.onData when it runs.
     */
    public void dispatch(Object event) {
        TaskExecutor.getInstance().submit(new DispatchTask(event));
    }

    /**
     * loading is set before the call is queued, so idle-scroll paging and retry are skipped until
     * the result is handled. refresh and extra are carried through to handleResponse unchanged,
     * and the callbacks run on OkHttp threads, which is why the view changes go through handler
     * messages.
     */
    public void loadUrl(String url, final boolean refresh, final Object extra) {
        loading = true;
        Request request = new Request.Builder().url(url).build();
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException exception) {
                // For GifWaterfallAdapter, a failure that arrives while items are already shown
                // only marks the footer as failed, which also ends the load. The current list
                // stays as it is.
                if (adapter instanceof GifWaterfallAdapter) {
                    if (adapter.isListEmpty()) {
                        if (refresh) {
                            handler.sendMessage(handler.obtainMessage(70, 4, -1));
                        } else {
                            handler.sendMessage(handler.obtainMessage(71, 4, -1));
                        }
                    } else {
                        handler.sendMessage(handler.obtainMessage(71, 4, -1));
                    }
                } else {
                    if (refresh) {
                        handler.sendMessage(handler.obtainMessage(70, 4, -1));
                    } else {
                        handler.sendMessage(handler.obtainMessage(71, 4, -1));
                    }
                }
                if (call != null) {
                    call.cancel();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // ResponseBody.string() reads the whole body and closes it. Any HTTP status
                // reaches the parser, and only transport errors take onFailure.
                String body = response.body().string();
                handleResponse(body, refresh, extra);
                call.cancel();
                // This is cleared on the OkHttp thread after parsing, whether or not the parser
                // posted a message.
                loading = false;
            }

        });
    }

    /**
     * refresh selects first-page or next-page handling. When changed is set and data is null or
     * empty, the first page is reloaded (an empty list does so only if emptyRefreshDisabled is
     * false), and no error state is shown.
     */
    public void handleData(List<T> data, boolean refresh, boolean changed) {
        if (destroyed) {
            Logger.debug("TAG", "tree 已经销毁了");
            return;
        }
        // A null list is handled apart from an empty one: null sends an error state, while an
        // empty list may show an empty-content state.
        if (data == null) {
            if (changed) {
                refreshed = false;
                // Pending refresh messages are removed before posting, so repeated calls collapse
                // into a single dataSource.reloadFirstPage().
                handler.removeMessages(81);
                handler.sendEmptyMessage(81);
            } else if (refresh) {
                // On refresh, the error state depends on ApiUrls.isNetworkAvailable, so the error view
                // can tell an offline device from a failed request.
                handler.sendMessage(handler.obtainMessage(70, ApiUrls.isNetworkAvailable(context) ? 4 : 1, -1));
            } else {
                // A null next page sets the footer to state 4 and leaves the items on screen.
                handler.sendMessage(handler.obtainMessage(71, 4, -1));
            }
        } else if (data.isEmpty()) {
            // An empty next page that is neither changed nor refreshed posts nothing, so the list
            // and footer keep their state.
            if (changed && !emptyRefreshDisabled) {
                refreshed = false;
                handler.removeMessages(81);
                handler.sendEmptyMessage(81);
            } else if (refresh) {
                // SearchActivity shows state 27 for the history adapter and state 7 for search
                // results.
                if (context instanceof SearchActivity) {
                    if (adapter instanceof SearchHistoryAdapter) {
                        handler.sendMessage(handler.obtainMessage(70, 27, -1));
                    } else {
                        handler.sendMessage(handler.obtainMessage(70, 7, -1));
                    }
                } else if (context instanceof DetailActivity) {
                    // In DetailActivity an empty first page goes through message 69 with arg1 1,
                    // which clears the adapter and shows error-view state 10 instead of an empty
                    // state.
                    handler.sendMessage(Message.obtain(handler, 69, refresh ? 1 : 69, -1, data));
                } else {
                    // Any other screen shows error-view state 3 for an empty first page.
                    handler.sendMessage(handler.obtainMessage(70, 3, -1));
                }
            }
        } else {//refresh data, loadmore data
            if (changed) {
                refreshed = true;
            }
            // arg1 is 1 for a first page and 69 otherwise, and message 69 only tests arg1 == 1.
            handler.sendMessage(Message.obtain(handler, 69, refresh ? 1 : 69, -1, data));
        }
    }

    public void setRestoreScroll(boolean restoreScroll) {
        this.restoreScroll = restoreScroll;
    }

    /**
     * This is a no-op when no data source is set; refresh and extra are forwarded so the parser
     * can report back through handleData.
     */
    public void handleResponse(String response, boolean refresh, Object extra) {
        if (dataSource != null) {
            dataSource.parseResponse(response, refresh, extra);
        }
    }

    /**
     * This only affects the empty-list branch of handleData; a null list with changed set still
     * reloads.
     */
    public void setEmptyRefreshDisabled(boolean emptyRefreshDisabled) {
        this.emptyRefreshDisabled = emptyRefreshDisabled;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Besides loadUrl and the handler, this is the only way to change the flag that gates scroll
     * paging and retry.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * This may be called from any thread, because the Toast and the login flow run on the
     * handler's looper.
     */
    public void showLoginExpired() {
        handler.sendEmptyMessage(80);
    }


    /**
     * This wraps one dispatched event, and dataSource is read when the task runs, not when
     * dispatch is called.
     */
    private class DispatchTask implements Runnable {
        Object data;

        public DispatchTask(Object data) {
            this.data = data;
        }

        @Override
        public void run() {
            dataSource.onData(data);
        }
    }

    /**
     * This registers the scroll-driven pager, the footer retry and the error-view retry; the
     * constructor calls it once.
     */
    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // onScrolled updates these on every scroll step, and onScrollStateChanged reads them
            // when the list settles.
            int childCount, itemCount, firstVisible;
            boolean nearEnd = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //停止滚动
                    //滚动状态，下一屏
                    if (nearEnd && !loading && scrolling && dataSource != null) {
                        // The footer is set to state 5 before the request, so it changes as soon
                        // as paging starts.
                        adapter.setLoadState(5);
                        dataSource.loadNextPage();
                    }

                    if (restoreScroll) {
                        // The first visible position is saved under the data source's class name;
                        // message 69 later reads it back, capped at 10.
                        OrderCache.getInstance().putCount(dataSource.getClassName(), firstVisible);
                    }
                    // Paging is set true while the list settles after a fling and false again when
                    // it stops.
                    adapter.setPaging(false);
                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        // Near the top, StaggeredGridLayoutManager span assignments are reset so
                        // the columns are laid out again from the first item.
                        if (firstVisible <= 1) {
                            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
                        }
                    }
                    if (scrollListener != null && recyclerView instanceof ObservableRecyclerView) {
                        // This only reports when the view is an ObservableRecyclerView, because
                        // the scroll Y comes from that class.
                        scrollListener.onScrollChanged(((ObservableRecyclerView) recyclerView).getCurrentScrollY(), true, 0, ((ObservableRecyclerView) recyclerView).getCurrenScrollState());
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) { //惯性滚动
                    adapter.setPaging(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These use the layout manager field, not the callback's parameter.
                childCount = layoutManager.getChildCount();
                itemCount = layoutManager.getItemCount();

                if (layoutManager instanceof StaggeredGridLayoutManager) {
                    int[] firsts = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
                    // For a staggered grid, the smaller first-visible position of spans 0 and 1 is
                    // used.
                    firstVisible = Math.min(firsts[0], firsts[1]);
                } else {
                    firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }

                // With 20 items and 6 children, a first visible of 12 gives 18 > 17 (near the
                // end), while 11 gives 17 > 17 (not near the end).
                if ((childCount + firstVisible) > itemCount - 3) { //距离列表末尾不足3项
                    nearEnd = true;
                } else {
                    nearEnd = false;
                }
            }
        });
        // Footer taps go to footerClickListener, which retries through the data source.
        adapter.setFooterClickListener(footerClickListener);

        errorView.setRetryOnClik(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A retry runs only from error states 4, 1 or 2, which are the states handleData
                // and loadUrl post for failed or null first pages. It also needs no load in
                // progress and a data source.
                if ((errorView.getState() == 4
                        || errorView.getState() == 4
                        || errorView.getState() == 1
                        || errorView.getState() == 2) && !loading && dataSource != null) {
                    // State 5 is shown only when the list is empty; otherwise the error view keeps
                    // its state while onRetry runs.
                    if (adapter.isListEmpty()) {
                        errorView.setState(5);
                    }
                    dataSource.onRetry();
                }
            }
        });
    }

    /**
     * Leaving scrolling mode queues message 84 to remove the footer, except for
     * SearchHistoryAdapter.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        if (!scrolling) {
            if (!(adapter instanceof SearchHistoryAdapter)) {
                hideFooter();
            }
        }
    }

    public void hideFooter() {
        handler.sendEmptyMessage(84);
    }

    /**
     * An empty list shows state 5 on the error view; otherwise the footer shows state 5. Either
     * way it then calls onRetry.
     */
    View.OnClickListener footerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter.isListEmpty()) {
                errorView.setState(5);
            } else {
                adapter.setLoadState(5);
            }
            dataSource.onRetry();
        }
    };


    /**
     * Pauses or stops the visible and cached GIF and tag holders. releaseImages is passed on to
     * the visible holders only.
     */
    public void refreshVisible(boolean releaseImages) {
        refreshVisibleItems(false, releaseImages);
    }

    /**
     * When animation is true, it resumes or loads images in the visible and cached holders; when
     * false, it pauses or releases them. The cached holders are handled first, by
     * refreshCachedItems.
     */
    private void refreshVisibleItems(boolean animation, final boolean releaseImages) {
        // This returns quietly before the views are set up, so callers need not check.
        if (recyclerView == null || adapter == null || layoutManager == null) return;
        int firstVisible = 0, lastVisible = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] firsts = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            int[] lasts = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            firstVisible = Math.min(firsts[0], firsts[1]);
            lastVisible = Math.max(lasts[0], lasts[1]);
        } else {
            firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        List items = adapter.getItems();
        // With no items there is nothing to refresh, and the cached holders are skipped too.
        if (items == null || items.isEmpty()) return;
        refreshCachedItems(animation, releaseImages);
        int maxPos = 0;
        // With a header and 10 items, maxPos is 11, so adapter positions 0 to 10 are valid.
        if (adapter.hasHeader()) {
            maxPos = items.size() + 1;
        } else {
            maxPos = items.size();
        }
        // i >= 0 stops the loop at once when no item is visible and the first position is
        // NO_POSITION (-1). The child index i - firstVisible also ends the loop once it passes the
        // child count.
        for (int i = firstVisible; (i <= lastVisible && i - firstVisible <= recyclerView.getChildCount() && i >= 0); i++) {
            View v = recyclerView.getChildAt(i - firstVisible);
            if (v != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                if (holder != null && holder instanceof WaterfallGifAdapter.GifViewHolder) {
                    //handle waterfall gifs
                    if (i < maxPos) {
                        // Only GifInfo items are touched, so a header or footer item in range is
                        // skipped.
                        Object gif = adapter.getItem(i);
                        if (gif instanceof GifInfo) {
                            if (animation) {
                                ((WaterfallGifAdapter.GifViewHolder) holder).resumeAnimation((GifInfo) gif);
                            } else {
                                ((WaterfallGifAdapter.GifViewHolder) holder).releaseController((GifInfo) gif, releaseImages);
                            }
                        }
                    }
                } else if (holder != null && holder instanceof GifWaterfallAdapter.GifViewHolder) {
                    //handle list gifs
                    if (i < maxPos) {
                        Object gif = adapter.getItem(i);
                        if (gif instanceof GifInfo) {
                            if (animation) {
                                ((GifWaterfallAdapter.GifViewHolder) holder).resumeAnimation((GifInfo) gif);
                            } else {
                                ((GifWaterfallAdapter.GifViewHolder) holder).recycleGif((GifInfo) gif, releaseImages);
                            }
                        }
                    }
                } else if (holder != null && holder instanceof TagListAdapter.TagViewHolder) {
                    //handle tags
                    Object item = adapter.getItem(i);
                    // For tags, the item is fetched before the range check; every other holder
                    // type checks the range first.
                    if (i < maxPos) {
                        if (item instanceof TagInfo) {
                            if (animation) {
                                ((TagListAdapter.TagViewHolder) holder).onAttached((TagInfo) item);
                            } else {
                                ((TagListAdapter.TagViewHolder) holder).onVisibilityChanged((TagInfo) item, releaseImages);
                            }
                        }
                    }
                } else if (holder != null && holder instanceof GifListAdapter.GifItemHolder) {
                    //handle gif list
                    if (i < maxPos) {
                        Object item = adapter.getItem(i);
                        if (item instanceof GifInfo) {
                            if (animation) {
                                ((GifListAdapter.GifItemHolder) holder).loadGif((GifInfo) item);
                            } else {
                                ((GifListAdapter.GifItemHolder) holder).stopAnimation((GifInfo) item, releaseImages);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * This rebinds the visible and cached holders from the adapter's current items. If no visible
     * holder was rebound, it falls back to notifyDataSetChanged.
     */
    public void refreshItemsOrNotify() {
        boolean handled = false;
        // With a null layout manager, handled stays false and the whole adapter is notified.
        if (layoutManager != null) {
            int firstVisible = 0, lastVisible = 0;
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] firsts = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
                int[] lasts = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                firstVisible = Math.min(firsts[0], firsts[1]);
                lastVisible = Math.max(lasts[0], lasts[1]);
            } else {
                firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
            List items = adapter.getItems();
            // An empty list returns here with no rebind and no notify.
            if (items == null || items.isEmpty()) return;
            // The cached holders are rebound first, so views scrolled just off-screen show current
            // data when they come back.
            rebindCachedViews();
            int maxPos = 0;
            if (adapter.hasHeader()) {
                maxPos = items.size() + 1;
            } else {
                maxPos = items.size();
            }
            for (int i = firstVisible; (i <= lastVisible && i - firstVisible <= recyclerView.getChildCount() && i >= 0); i++) {
                View v = recyclerView.getChildAt(i - firstVisible);
                if (v != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                    if (holder != null && holder instanceof WaterfallGifAdapter.GifViewHolder) {
                        //handle waterfall gifs
                        if (i < maxPos) {
                            Object gif = adapter.getItem(i);
                            if (gif instanceof GifInfo) {
                                ((WaterfallGifAdapter.GifViewHolder) holder).bindItem((GifInfo) gif, i);
                                // GifWaterfallAdapter holders are not rebound here, so a list made
                                // only of them always falls back to notifyDataSetChanged.
                                handled = true;
                            }
                        }
                    } else if (holder != null && holder instanceof TagListAdapter.TagViewHolder) {
                        //handle tags
                        if (i < maxPos) {
                            Object item = adapter.getItem(i);
                            ((TagListAdapter.TagViewHolder) holder).bind((TagInfo) item);
                        }
                        // Tag and GIF-list holders count as handled even when their position is
                        // past maxPos.
                        handled = true;
                    } else if (holder != null && holder instanceof GifListAdapter.GifItemHolder) {
                        //handle gif list
                        if (i < maxPos) {
                            Object item = adapter.getItem(i);
                            ((GifListAdapter.GifItemHolder) holder).bind((GifInfo) item, i);
                        }
                        handled = true;
                    }
                }
            }
        }
        //没有处理到任何可见项时，整体刷新
        if (!handled) {
            // Reached when no visible holder matched a handled type, or when there is no layout
            // manager.
            Logger.debug(dataSource.getClassName(), "tree 容错处理=====>");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches the image controllers and clears the drawables of the visible holders;
     * refreshCachedItems is called first to stop the cached holders.
     */
    public void releaseImages() {
        if (layoutManager != null) {
            int firstVisible = 0, lastVisible = 0;
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] firsts = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
                int[] lasts = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                firstVisible = Math.min(firsts[0], firsts[1]);
                // The spans are read in the other order here, but max gives the same last
                // position.
                lastVisible = Math.max(lasts[1], lasts[0]);
            } else {
                firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
            List items = adapter.getItems();
            if (items == null || items.isEmpty()) return;
            // Cached holders are always stopped here, with releaseImages false.
            refreshCachedItems(false, false);
            for (int i = firstVisible; (i <= lastVisible && i - firstVisible <= recyclerView.getChildCount() && i >= 0); i++) {
                View v = recyclerView.getChildAt(i - firstVisible);
                if (v != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                    if (holder != null && holder instanceof WaterfallGifAdapter.GifViewHolder) {
                        SimpleDraweeView simpleDraweeView = ((WaterfallGifAdapter.GifViewHolder) holder).gifImage;
                        if (simpleDraweeView.getController() != null) {
                            // Each controller is detached before its drawable is cleared, and only
                            // when one exists.
                            simpleDraweeView.getController().onDetach();
                        }
                        simpleDraweeView.setImageDrawable(null);
                        ((WaterfallGifAdapter.GifViewHolder) holder).placeholderColor = null;
                    } else if (holder != null && holder instanceof GifWaterfallAdapter.GifViewHolder) {
                        SimpleDraweeView simpleDraweeView = ((GifWaterfallAdapter.GifViewHolder) holder).imageView;
                        if (simpleDraweeView.getController() != null) {
                            simpleDraweeView.getController().onDetach();
                        }
                        simpleDraweeView.setImageDrawable(null);
                        ((GifWaterfallAdapter.GifViewHolder) holder).placeholder = null;
                    } else if (holder != null && holder instanceof TagListAdapter.TagViewHolder) {
                        ((TagListAdapter.TagViewHolder) holder).gifView.setImageDrawable(null);
                        // Tag holders are marked recyclable again after their image is cleared.
                        holder.setIsRecyclable(true);
                    } else if (holder != null && holder instanceof GifListAdapter.GifItemHolder) {
                        SimpleDraweeView simpleDraweeView = ((GifListAdapter.GifItemHolder) holder).image;
                        if (simpleDraweeView.getController() != null) {
                            simpleDraweeView.getController().onDetach();
                        }
                        simpleDraweeView.setImageDrawable(null);
                    } else if (holder != null && holder instanceof GifListAdapter.HeaderHolder) {
                        GifListAdapter.HeaderHolder headerHolder = (GifListAdapter.HeaderHolder) holder;
                        // The header holder empties its three child containers instead of clearing
                        // an image.
                        headerHolder.expandView.removeAllViews();
                        headerHolder.tagView.removeAllViews();
                        headerHolder.contentView.removeAllViews();
                    }
                }
            }
        }
    }

    /**
     * Rebinds the holders in RecyclerView's internal view cache (mCachedViews inside mRecycler),
     * which are detached but can come back without a new bind.
     */
    private void rebindCachedViews() {
        try {
            // getDeclaredField only searches the given class, so for ObservableRecyclerView the
            // lookup uses its superclass, where mRecycler is declared.
            Field field = recyclerView instanceof ObservableRecyclerView ? recyclerView.getClass().getSuperclass()
                    .getDeclaredField("mRecycler") :
                    recyclerView.getClass().getDeclaredField("mRecycler");
            field.setAccessible(true);
            Object recycler = field.get(recyclerView);
            Field cachedViewsField = recycler.getClass().getDeclaredField("mCachedViews");
            cachedViewsField.setAccessible(true);
            ArrayList<RecyclerView.ViewHolder> cachedViews = (ArrayList<RecyclerView.ViewHolder>) cachedViewsField
                    .get(recycler);
            if (!cachedViews.isEmpty()) {
                for (RecyclerView.ViewHolder holder : cachedViews) {
                    //waterfall gif
                    if (holder instanceof WaterfallGifAdapter.GifViewHolder) {
                        WaterfallGifAdapter.GifViewHolder gifHolder = (WaterfallGifAdapter.GifViewHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        // A cached holder can keep a position past the current item count, or have
                        // none, after the data shrinks, so both cases are skipped.
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof GifInfo) {
                                gifHolder.bindItem((GifInfo) item, pos);
                            }
                        }
                        //list gif
                    } else if (holder instanceof GifWaterfallAdapter.GifViewHolder) {
                        GifWaterfallAdapter.GifViewHolder gifHolder = (GifWaterfallAdapter.GifViewHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof GifInfo) {
                                gifHolder.bindGif((GifInfo) item, pos);
                            }
                        }
                        //list tag
                    } else if (holder instanceof TagListAdapter.TagViewHolder) {
                        TagListAdapter.TagViewHolder gifHolder = (TagListAdapter.TagViewHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof TagInfo) {
                                gifHolder.bind((TagInfo) item);
                            }
                        }
                    } else if (holder instanceof GifListAdapter.GifItemHolder) {
                        GifListAdapter.GifItemHolder gifHolder = (GifListAdapter.GifItemHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof GifInfo) {
                                gifHolder.bind((GifInfo) item, pos);
                            }
                        }
                    }
                }
            }
            // Access is reset only on success; an exception skips these two lines.
            cachedViewsField.setAccessible(false);
            field.setAccessible(false);
        } catch (Exception e) {
            // Any reflection or binding failure is printed, and the visible-item work that follows
            // still runs.
            e.printStackTrace();
        }
    }

    /**
     * This resumes or stops the cached holders the same way refreshVisibleItems handles visible
     * ones, using the same reflective lookup as rebindCachedViews. Cached holders always get false
     * for releaseImages, whatever the caller passed.
     */
    private void refreshCachedItems(boolean animation, boolean releaseImages) {
        try {
            Field field = recyclerView instanceof ObservableRecyclerView ? recyclerView.getClass().getSuperclass()
                    .getDeclaredField("mRecycler") :
                    recyclerView.getClass().getDeclaredField("mRecycler");
            field.setAccessible(true);
            Object recycler = field.get(recyclerView);
            Field cachedViewsField = recycler.getClass().getDeclaredField("mCachedViews");
            cachedViewsField.setAccessible(true);
            ArrayList<RecyclerView.ViewHolder> cachedViews = (ArrayList<RecyclerView.ViewHolder>) cachedViewsField
                    .get(recycler);
            if (!cachedViews.isEmpty()) {
                for (RecyclerView.ViewHolder holder : cachedViews) {
                    //waterfall gif
                    if (holder instanceof WaterfallGifAdapter.GifViewHolder) {
                        WaterfallGifAdapter.GifViewHolder gifHolder = (WaterfallGifAdapter.GifViewHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof GifInfo) {
                                if (animation) {
                                    gifHolder.resumeAnimation((GifInfo) item);
                                } else {
                                    gifHolder.releaseController((GifInfo) item, false);
                                }
                            }
                        }
                        //list gif
                    } else if (holder instanceof GifWaterfallAdapter.GifViewHolder) {
                        GifWaterfallAdapter.GifViewHolder gifHolder = (GifWaterfallAdapter.GifViewHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof GifInfo) {
                                if (animation) {
                                    gifHolder.resumeAnimation((GifInfo) item);
                                } else {
                                    gifHolder.recycleGif((GifInfo) item, false);
                                }
                            }
                        }
                        //gif tag
                    } else if (holder instanceof TagListAdapter.TagViewHolder) {
                        TagListAdapter.TagViewHolder gifHolder = (TagListAdapter.TagViewHolder) holder;
                        int pos = gifHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof TagInfo) {
                                if (animation) {
                                    gifHolder.onAttached((TagInfo) item);
                                } else {
                                    gifHolder.onVisibilityChanged((TagInfo) item, false);
                                }
                            }
                        }
                        //gif item
                    } else if (holder instanceof GifListAdapter.GifItemHolder) {
                        GifListAdapter.GifItemHolder gifItemHolder = (GifListAdapter.GifItemHolder) holder;
                        int pos = gifItemHolder.getLayoutPosition();
                        if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
                            Object item = adapter.getItem(pos);
                            if (item instanceof GifInfo) {
                                if (animation) {
                                    gifItemHolder.loadGif((GifInfo) item);
                                } else {
                                    gifItemHolder.stopAnimation((GifInfo) item, false);
                                }
                            }
                        }
                    }
                }
            }
            cachedViewsField.setAccessible(false);
            field.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
            // This log tag is the data source's class name.
            Log.e(dataSource.getClassName(), "tree catch excption:" + e.getMessage());
        }
    }

    /**
     * Collapses repeated reload requests into one pending dataSource.reloadFirstPage() on the
     * handler's looper.
     */
    public void reload() {
        handler.removeMessages(81);
        handler.sendEmptyMessage(81);
    }

    /**
     * The only path that resumes animations: it resumes the visible and cached holders;
     * releaseImages is true but only matters when pausing.
     */
    public void refreshAllItems() {
        refreshVisibleItems(true, true);
    }

    /**
     * After this, handleData returns at once. Queued messages with these codes are dropped, so no
     * queued page result, error state, reload or login prompt reaches the views.
     */
    public void destroy() {
        this.destroyed = true;
        handler.removeMessages(1);
        handler.removeMessages(69);
        handler.removeMessages(70);
        handler.removeMessages(71);
        handler.removeMessages(80);
        handler.removeMessages(81);
        handler.removeMessages(86);
    }
}

/*
 * Shows a list of labels and, beside it, a child page for the selected label, with a small bar
 * view that follows the selected row. After onViewCreated measures the bar and the top offset,
 * setupViews shows any labels cached in CacheDao. It then always requests the list from the server
 * through OkHttp, wrapped in an RxJava Observable that delivers on the main thread. Choosing a row
 * swaps in a TAGClassFragment for that label, saves the position in OrderCache and moves the bar,
 * and the scroll listener keeps the bar level with its row. The loading flag is set when a request
 * starts and is cleared on every outcome; it gates the retry button.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.MyLinearLayoutManager;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.member.OrderCache;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.view.ErrorView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签分类页
 */
public class GifClassFragment extends Fragment {
    private Context context;
    private RecyclerView listView;
    private MyLinearLayoutManager layoutManager;
    private LabelAdapter adapter;
    private ErrorView errorView;
    private View scrollBar;
    private Fragment currentFragment;
    /**
     * Pixel sizes computed in onViewCreated before setupViews runs, because updateScrollBar reads
     * them while placing the bar over cached labels.
     */
    private int scrollBarHeight;
    private int topOffset;
    private int statusBarHeight;
    /**
     * True from the moment a request is sent until the subscriber sees onNext, onError or
     * onComplete. The retry button does nothing while it is set.
     */
    private boolean loading = false;
    private boolean destroyed = false;
    /**
     * Only updateScrollBar writes this and only the scroll listener reads it. Until the bar is
     * first placed it is 0, so scrolling before then moves the bar to minus the scroll offset.
     */
    int offsetY;

    public static GifClassFragment newInstance() {
        return new GifClassFragment();
    }

    /**
     * Only y is applied. It is an absolute Y, reached over 100 ms.
     */
    private void animateScrollBar(int y, int rowY) {
        this.scrollBar.animate().translationY(y).setDuration(100).start();
    }

    /**
     * Places the scroll bar beside the row at the given adapter position: immediate jumps, otherwise
     * it animates.
     * offsetY stores the position plus the current scroll offset, so onScrolled can subtract the
     * later offset.
     */
    private void updateScrollBar(int position, boolean immediate) {
        // Index among the laid-out children: position 7 with first visible 4 gives child 3. A
        // lower negative index makes getChildAt return null, so the bar stays where it is.
        int relativePosition = position - this.layoutManager.findFirstVisibleItemPosition();
        if (relativePosition == -1 || relativePosition >= this.listView.getChildCount()) {
            if (immediate) {
                // Fallback when the row is not laid out, assuming a 48dp row. At density 1: 44 + (48
                // / 2 - 18 / 2) = 59 px.
                int y = this.topOffset + ((CommonUtils.dpToPx(this.context, 48.0f) / 2) - (this.scrollBarHeight / 2));
                ViewCompat.setTranslationY(this.scrollBar, y);
                this.offsetY = y + layoutManager.getScrollOffset();
            }
            return;
        }
        View childAt = this.listView.getChildAt(relativePosition);
        if (childAt != null) {
            // Centres a bar of height scrollBarHeight on the row. Example: row y 96, height 96,
            // topOffset 44, bar height 18 gives 96 + 44 + 48 - 9 = 179.
            int y = ((int) childAt.getY()) + this.topOffset + ((childAt.getHeight() / 2) - (this.scrollBarHeight / 2));
            if (immediate) {
                ViewCompat.setTranslationY(this.scrollBar, y);
            } else {
                animateScrollBar(y, (int) childAt.getY());
            }
            offsetY = y + layoutManager.getScrollOffset();
        }
    }

    /**
     * Sets loading on the subscribing thread, then sends the request asynchronously. The callbacks
     * below run on an OkHttp thread and push results into the emitter.
     */
    private void requestLabels(final ObservableEmitter<List<LabelInfo>> observableEmitter) {
        loading = true;
        Callback callback = new Callback() {
            public void onFailure(Call call, IOException e) {
                call.cancel();
                // A network failure ends the stream with the IOException, so the subscriber shows
                // the error state only when no labels are listed.
                observableEmitter.onError(e);
                observableEmitter.onComplete();
            }

            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the HTTP status code is. A body that is not the
                // expected JSON throws JSONException and takes the error path.
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Expects an object with a boolean status. When it is true, items come from
                    // data.list, and a missing key there also throws JSONException.
                    if (jsonObject.getBoolean("status")) {
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
                        List<LabelInfo> arrayList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            arrayList.add(LabelInfo.fromJson(jsonArray.getJSONObject(i)));
                        }
                        // An unchanged list emits nothing, so the labels already on screen stay as
                        // they are. A changed list is emitted before the cache and the application
                        // copy are replaced, all on the OkHttp thread.
                        if (LabelInfo.hasChanged(arrayList, MyApplication.getInstance().getSecondLabelInfos())) {
                            observableEmitter.onNext(arrayList);
                            CacheDao.getInstance(context).replaceLabels(arrayList);
                            MyApplication.getInstance().setSecondLabelInfos(arrayList);
                        }
                    } else {
                        observableEmitter.onError(new JSONException(jsonObject.optString("msg")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    observableEmitter.onError(e);
                }
                // A false status or a parse failure went to onError above, which shows the error
                // state when nothing is listed; this completion is then ignored. Either way the
                // subscriber resets loading.
                observableEmitter.onComplete();
            }
        };
        Request request = new Request.Builder().url(ApiUrls.labelListUrl).build();
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(callback);
    }

    private void setupViews() {
        this.adapter = new LabelAdapter(this.context, this.listView);
        this.layoutManager = new MyLinearLayoutManager(this.context);
        this.listView.setAdapter(this.adapter);
        this.listView.setItemViewCacheSize(0);
        this.listView.setLayoutManager(this.layoutManager);
        // Cached labels are shown at once and become the application copy that requestLabels
        // compares against. With an empty cache, the list stays empty until the server answers.
        List<LabelInfo> allLabels = CacheDao.getInstance(this.context).getAllLabels();
        if (!allLabels.isEmpty()) {
            MyApplication.getInstance().setSecondLabelInfos(allLabels);
            this.adapter.setItems(allLabels);
            this.errorView.setState(10);
            // Restores the saved selection: it opens that label's child page and places the bar
            // without animation.
            this.adapter.selectItem(this.adapter.selectedPosition);
            updateScrollBar(this.adapter.selectedPosition, true);
        }
        this.errorView.setRetryOnClik(new View.OnClickListener() {
            public void onClick(View view) {
                // A new request starts only when the error view is in one of the listed states, no
                // request is in flight and no labels are listed.
                if ((GifClassFragment.this.errorView.getState() == 4 || GifClassFragment.this.errorView.getState() == 4 || GifClassFragment.this.errorView.getState() == 1 || GifClassFragment.this.errorView.getState() == 2) && !GifClassFragment.this.loading && GifClassFragment.this.adapter.isListEmpty()) {
                    GifClassFragment.this.errorView.setState(5);
                    GifClassFragment.this.subscribeLabels();
                }
            }
        });
        // The server is asked even when cached labels were shown, so a changed list can replace
        // them.
        subscribeLabels();
        addScrollListener();
    }

    private void subscribeLabels() {
        createObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<LabelInfo>>() {
            public void onSubscribe(Disposable disposable) {
            }

            public void onNext(List<LabelInfo> list) {
                handleLabels(list);
            }

            // When labels are already listed, a failed refresh is silent and the current list
            // stays.
            public void onError(Throwable th) {
                if (adapter != null && adapter.isListEmpty()) {
                    errorView.setState(4);
                }
                loading = false;
            }

            public void onComplete() {
                loading = false;
            }

            public void handleLabels(List<LabelInfo> list) {
                // Items are not applied once the fragment has left its activity, but loading is
                // still cleared.
                if (GifClassFragment.this.isAdded()) {
                    adapter.setItems(list);
                    adapter.selectItem(adapter.selectedPosition);
                    errorView.setState((list == null || list.isEmpty()) ? 3 : 10);
                }
                loading = false;
            }
        });
    }

    /**
     * Each subscription sends a fresh request; nothing is shared between subscribers.
     */
    private Observable<List<LabelInfo>> createObservable() {
        return Observable.create(new ObservableOnSubscribe<List<LabelInfo>>() {
            public void subscribe(ObservableEmitter<List<LabelInfo>> observableEmitter) {
                requestLabels(observableEmitter);
            }
        });
    }

    private void addScrollListener() {
        this.listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: a bar placed at 179 while the scroll offset was 0 has offsetY 179. Once
                // getScrollOffset returns 50, the bar moves to 129 and stays beside its row.
                ViewCompat.setTranslationY(scrollBar, GifClassFragment.this.offsetY - GifClassFragment.this.layoutManager.getScrollOffset());
            }
        });
    }

    /**
     * handleLabels sets state 3 for a null or empty list. So this is true only when no labels were
     * shown and the current child page is a TAGClassFragment reporting its own error. It is false
     * before the view exists.
     */
    public boolean hasLoadError() {
        return this.errorView != null && this.errorView.getState() == 3 && this.currentFragment != null && (this.currentFragment instanceof TAGClassFragment) && ((TAGClassFragment) this.currentFragment).isErrorShown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_gif_class, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child-manager field by reflection after
            // detaching. If the field is missing or not writable, detach fails with a
            // RuntimeException that wraps the cause.
            Field declaredField = Fragment.class.getDeclaredField("mChildFragmentManager");
            declaredField.setAccessible(true);
            declaredField.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = (RecyclerView) view.findViewById(R.id.listview);
        this.errorView = (ErrorView) view.findViewById(R.id.error_view);
        this.scrollBar = view.findViewById(R.id.scroll_bar);
        // The 18dp bar height and the 44dp top offset feed every bar position. On API 19 and 20
        // the status bar height is added to the offset.
        this.scrollBarHeight = CommonUtils.dpToPx(this.context, 18.0f);
        this.topOffset = CommonUtils.dpToPx(this.context, 44.0f);
        this.statusBarHeight = CommonUtils.getStatusBarHeight(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.topOffset += this.statusBarHeight;
        }
        // Must run after these values exist, since it may place the bar over cached labels at
        // once.
        setupViews();
    }

    private class LabelAdapter extends BaseListAdapter<LabelInfo> {
        /**
         * Read once when the adapter is built, so the position that selectItem last saved is
         * selected again. Row clicks update it.
         */
        public int selectedPosition = OrderCache.getInstance().getOrder(OrderCache.tagClassKey);

        public LabelAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        /**
         * Clears the selected flag only when the position is laid out. Rows outside the visible
         * range are left untouched.
         */
        private void deselectItem(int position) {
            int first = GifClassFragment.this.layoutManager.findFirstVisibleItemPosition();
            int last = GifClassFragment.this.layoutManager.findLastVisibleItemPosition();
            if (position >= first) {
                for (int i = first; i <= last; i++) {
                    if (i == position) {
                        View childAt = this.recyclerView.getChildAt(i - first);
                        if (childAt != null) {
                            childAt.setSelected(false);
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
            return new LabelViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_class_layout, viewGroup, false));
        }

        /**
         * Replaces the child content with the TAGClassFragment for the item, unless there is no item
         * or the host cannot take a transaction. The position is saved in either case.
         */
        public void selectItem(int position) {
            LabelInfo labelInfo = getItem(position);
            if (!(labelInfo == null || isHostDestroyed())) {
                Fragment fragment = TAGClassFragment.newInstance(labelInfo.id, 1);
                // commitAllowingStateLoss lets the swap go ahead even after the host has saved its
                // state. The hint is set right after the commit is scheduled, and currentFragment
                // tracks the page for hasLoadError.
                GifClassFragment.this.getChildFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commitAllowingStateLoss();
                fragment.setUserVisibleHint(true);
                GifClassFragment.this.currentFragment = fragment;
            }
            OrderCache.getInstance().setOrder(OrderCache.tagClassKey, position);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof LabelViewHolder) {
                ((LabelViewHolder) viewHolder).bind(getItem(position));
            }
        }

        public boolean isHostDestroyed() {
            // From API 17 the activity's isDestroyed decides, and no activity counts as not
            // destroyed. Before API 17, isDetached on this fragment decides.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? GifClassFragment.this.getActivity() == null ? false : GifClassFragment.this.getActivity().isDestroyed() : GifClassFragment.this.isDetached();
        }

        class LabelViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public LabelViewHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.tv_title);
            }

            public void bind(LabelInfo labelInfo) {
                this.titleView.setText(labelInfo.name);
                // Captured at bind time, so a click uses the position from the row's last bind.
                final int layoutPosition = getLayoutPosition();
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A click on the selected row does nothing. Otherwise the old row is
                        // unmarked if it is visible, the new row is marked, the bar animates to it
                        // and its child page opens.
                        if (layoutPosition != LabelAdapter.this.selectedPosition) {
                            LabelAdapter.this.deselectItem(LabelAdapter.this.selectedPosition);
                            LabelAdapter.this.selectedPosition = layoutPosition;
                            view.setSelected(true);
                            GifClassFragment.this.updateScrollBar(layoutPosition, false);
                            LabelAdapter.this.selectItem(layoutPosition);
                        }
                    }
                });
                this.itemView.setSelected(layoutPosition == LabelAdapter.this.selectedPosition);
                // Binding the last item places the bar at the selected row without animation, not
                // at the row being bound.
                if (layoutPosition == LabelAdapter.this.getItems().size() - 1) {
                    GifClassFragment.this.updateScrollBar(LabelAdapter.this.selectedPosition, true);
                }
            }
        }
    }
}

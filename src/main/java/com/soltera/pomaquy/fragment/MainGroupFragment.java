/*
 * Hosts a ViewPager of label tabs under a sliding tab strip, and relays visibility, refresh,
 * load-error checks and activity results to the child fragments. initPager builds the tabs from
 * cached selected labels or from defaults and restores the last selected page. It also settles the
 * GIF auto-play flag from the network state and, unless user info is already loaded, starts the
 * label fetch. That fetch wraps an OkHttp call in an RxJava Observable; its results reach the main
 * thread, replace the tabs and on completion trigger a second request that stores the full remote
 * label list. Events from ChannelManageActivity rebuild the tabs or jump to a tab. onDestroy sets
 * the destroyed flag so late network results skip the UI.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChannelManageActivity;
import com.soltera.pomaquy.adapter.MainGroupAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.LabelInfoComparator;
import com.soltera.pomaquy.control.NetworkUtils;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.member.OrderCache;
import com.soltera.pomaquy.member.PosInfo;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.ViewUtils;
import com.soltera.pomaquy.view.indicator.PagerSlidingTabStrip;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGroupFragment extends Fragment {
    private String TAG = "MainGroupFragment";
    private Context context;
    private ViewPager viewPager;
    private ImageView playGifIcon;
    private LinearLayout playGifLayout;
    private MainGroupAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Set first in onDestroy; label results that arrive afterwards update only the application
     * state, not the pager or tab strip.
     */
    public boolean destroyed = false;
    public static MainGroupFragment newInstance() {
        return new MainGroupFragment();
    }
    /**
     * Opens the channel manager with the index of the page now shown.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lin_do_play_gif:
                    ChannelManageActivity.start(context, viewPager.getCurrentItem());
                    break;
            }
        }
    };

    /**
     * A PosInfo marked selected means the label set may have changed: tabs are rebuilt from the
     * application's labels, the pager moves to the position, and the strip scrolls there 300 ms
     * later. Otherwise the pager jumps to the position without animation.
     */
    ActivitySubjectImpl.Observer activityObserver = new ActivitySubjectImpl.Observer() {
        @Override
        public void onNext(Object object) {
            if (object != null) {
                final PosInfo posInfo = (PosInfo) object;
                if (posInfo.selected) {
                    pagerAdapter.setLabels(MyApplication.getInstance().getLabelInfos());
                    tabStrip.populateTabs();
                    viewPager.setCurrentItem(posInfo.position);
                    if (tabStrip != null) {
                        tabStrip.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tabStrip.moveToTab(posInfo.position);
                            }
                        }, 300 );
                    }

                } else {
                    viewPager.setCurrentItem(posInfo.position, false);
                    tabStrip.moveToTab(posInfo.position);
                }
            }
        }
    };
    /**
     * Each child is looked up by the tag built from the pager id and its index. Only BaseFragment
     * children the FragmentManager currently holds are told whether they are the selected page.
     */
    private void updateChildVisibility(int position) {
        for (int i = 0; i < pagerAdapter.getCount();i++){
            String tag = pagerAdapter.getFragmentTag(R.id.viewpage, i, i);
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment)fragment).onVisibilityChanged(position == i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initPager();
    }

    private void bindViews(View view) {
        playGifIcon = (ImageView) view.findViewById(R.id.img_do_play_gif);
        playGifLayout = (LinearLayout) view.findViewById(R.id.lin_do_play_gif);
        viewPager = (ViewPager) view.findViewById(R.id.viewpage);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
    }

    private void fetchLabels(final ObservableEmitter<List<LabelInfo>> observableEmitter) {
        Request request = new Request.Builder().url(ApiUrls.LABELS_URL).build();
        Call call = HttpClientHolder.getInstance().getClient().newCall(request);
        // OkHttp runs these callbacks on a background thread; observeOn in subscribeLabels moves
        // delivery to the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure goes to the observer's onError, which does nothing.
                observableEmitter.onError(e);
                observableEmitter.onComplete();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // An empty body neither emits nor completes the stream. A JSON error is only
                // logged, and the stream still completes, so fetchRemoteLabels runs.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        parseLabels(json, observableEmitter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    observableEmitter.onComplete();
                }
            }
        });
    }

    private void parseLabels(String json, ObservableEmitter<List<LabelInfo>> observableEmitter) throws JSONException {
        JSONObject object = new JSONObject(json);
        boolean status = object.getBoolean("status");
        if (status) {
            JSONObject dataObject = object.getJSONObject("data");
            JSONArray array = dataObject.getJSONArray("list");
            List<LabelInfo> newList = new ArrayList<>();
            // Only labels whose stored status is non-zero are kept, and each keeps its index in
            // the server list. For example, server labels A, B, C with B not hot give A at 0 and C
            // at 2.
            for (int i = 0; i < array.length(); i ++) {
                LabelInfo info = LabelInfo.fromJson(array.getJSONObject(i));
                info.hot = (CacheDao.getInstance(context).getLabelStatus(info.id) != 0);
                info.position = i;
                if (info.hot) {
                    newList.add(info);
                }
            }
            // Labels are merged, saved and emitted only when the kept set differs from the
            // application's current labels, and only if the merge returns a list.
            if (LabelInfo.hasChanged(newList, MyApplication.getInstance().getLabelInfos())) {
                List<LabelInfo> changedLables = LabelInfo.mergeLabels(context, MyApplication.getInstance().getLabelInfos(), newList);
                if (changedLables != null) {
                    CacheDao.getInstance(context).saveLabels(changedLables, false);
                    observableEmitter.onNext(changedLables);
                }
            }
        }
    }
    private void initPager() {
        pagerAdapter = new MainGroupAdapter(getChildFragmentManager());
        List<LabelInfo> cache_labels = CacheDao.getInstance(context).getSelectedLabels();
        List<LabelInfo> filtered;
        // With no cached selection, the defaults are pinned or hot labels depending on
        // ApiUrls.USE_PINNED_LABELS, numbered 0 to n-1. Cached labels are sorted with
        // LabelInfoComparator instead.
        if (cache_labels == null || cache_labels.isEmpty()) {
            if (ApiUrls.USE_PINNED_LABELS) {
                filtered = LabelInfo.pinnedLabels();
            } else {
                filtered = LabelInfo.hotLabels();
            }
            for (int i = 0; i < filtered.size(); i++) {
                LabelInfo temp = filtered.get(i);
                temp.position = i;
            }
        } else {
            filtered = cache_labels;
            Collections.sort(filtered, new LabelInfoComparator());
        }
        MyApplication.getInstance().setLabelInfos(filtered);
        viewPager.setAdapter(pagerAdapter);
        List<LabelInfo> all_labels = new ArrayList<>();
        // The adapter gets its own list object holding the same labels as the application's list.
        all_labels.addAll(filtered);
        pagerAdapter.setLabels(all_labels);
        viewPager.setCurrentItem(0);
        tabStrip.setViewPager(viewPager);
        viewPager.setOffscreenPageLimit(1);
        playGifLayout.setOnClickListener(playClickListener);
        // The page saved under recommandKey by onPageSelected is restored here, and the children
        // are told which page is visible.
        updateChildVisibility(OrderCache.getInstance().getOrder(OrderCache.recommandKey));
        viewPager.setCurrentItem(OrderCache.getInstance().getOrder(OrderCache.recommandKey));
        // On mobile data without wifi and with auto-play off, playback is switched off both in the
        // subject and in the saved setting, and a toast appears on the first run if GIFs are not
        // already playing. Otherwise the first run turns playback on, and later runs only load the
        // saved setting. In both branches the first run is marked by isNotifyDisabled and ended
        // with setNotifyEnabled(true).
        if (ApiUrls.isMobileNetwork(context) && !ApiUrls.isWifiConnected(context) && !MyApplication.getInstance().isAutoPlay()) {
            if (MyApplication.getInstance().isNotifyDisabled()) {
                if (!GifSubjectImpl.getInstance().isPlayGif()) {
                    Toast.makeText(context, R.string.msg_init_no_wifi, Toast.LENGTH_LONG).show();
                }
                MyApplication.getInstance().setNotifyEnabled(true);
            }
            GifSubjectImpl.getInstance().setPlayGifFlagOnly(false);
            NetworkUtils.setPlayGif(context, false);
        } else {
            if (MyApplication.getInstance().isNotifyDisabled()) {
                GifSubjectImpl.getInstance().setPlayGifFlagOnly(true);
                NetworkUtils.setPlayGif(context, true);
                MyApplication.getInstance().setNotifyEnabled(true);
            } else {
                GifSubjectImpl.getInstance().setPlayGifFlagOnly(NetworkUtils.isPlayGif(context));
            }
        }
        addPageListener();
        // The tab strip fades in over 500 ms only the first time in the application's life.
        if (!MyApplication.getInstance().splashShown) {
            ViewUtils.fadeIn(tabStrip, 500);
            MyApplication.getInstance().splashShown = true;
        }
        int iconWidth = CommonUtils.dpToPx(context, 24.0F);
        PictureUtils.showPictureWithStyle(context, playGifIcon, R.raw.ic_add_24px, Color.BLACK, ContextCompat.getColor(context, R.color.color_play), iconWidth, iconWidth);
        if (!MyApplication.getInstance().isUserInfoLoaded()) {
            subscribeLabels();
        }
        ActivitySubjectImpl.getInstance().registerObserver(activityObserver, ChannelManageActivity.OBSERVER_KEY);
    }
    private void addPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateChildVisibility(position);
                // Saving the position lets initPager reopen on the same tab.
                OrderCache.getInstance().setOrder(OrderCache.recommandKey, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    private Observable<List<LabelInfo>> createLabelsObservable() {
        return Observable.create(new ObservableOnSubscribe<List<LabelInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<LabelInfo>> observableEmitter ) throws Exception {
                fetchLabels(observableEmitter);
            }
        });
    }

    private void subscribeLabels() {
        Observer<List<LabelInfo>> observer = new Observer<List<LabelInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<LabelInfo> value) {
                applyLabels(value);
            }

            public void applyLabels(List<LabelInfo> value) {
                // The application's labels and loaded flag are updated even after destruction;
                // only the pager and tabs are skipped.
                if (!destroyed) {
                    pagerAdapter.setLabels(value);
                    tabStrip.populateTabs();
                }
                MyApplication.getInstance().setLabelInfos(value);
                MyApplication.getInstance().setUserInfoLoaded(true);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                // The full remote label list is requested only after the selected labels have
                // completed.
                fetchRemoteLabels();
            }
        };
        createLabelsObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void fetchRemoteLabels() {
        // The request runs only while isMessageEnabled is false. A successful parse sets it true,
        // which stops later requests; a failure or JSON error sets it false.
        if (!MyApplication.getInstance().isMessageEnabled()) {
            Request request = new Request.Builder().url(ApiUrls.REMOTE_LABELS_URL).build();
            Call call = HttpClientHolder.getInstance().getClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    MyApplication.getInstance().setMessageEnabled(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String value = response.body().string();
                    try {
                        JSONObject object = new JSONObject(value);
                        boolean status = object.getBoolean("status");
                        if (status) {
                            JSONObject dataObject = object.getJSONObject("data");
                            JSONArray array = dataObject.getJSONArray("list");
                            List<LabelInfo> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                LabelInfo info = LabelInfo.fromJson(array.getJSONObject(i));
                                info.position = i;
                                // Unlike parseLabels, hot here requires a stored status of exactly
                                // 1, and every label is kept.
                                info.hot = (CacheDao.getInstance(context).getLabelStatus(info.id) == 1);
                                list.add(info);
                            }
                            // When the stored count differs from the server's count, the stored
                            // labels are cleared before the new list is saved.
                            if (CacheDao.getInstance(context).countLabels(false) != list.size()) {
                                CacheDao.getInstance(context).clearLabels(true);
                            }
                            CacheDao.getInstance(context).saveLabels(list, false);
                            MyApplication.getInstance().setMessageEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyApplication.getInstance().setMessageEnabled(false);
                    }
                }
            });
        }

    }
    public void refreshCurrentChild() {
        int pos = viewPager.getCurrentItem();
        int id = R.id.viewpage;
        // Unlike updateChildVisibility, the tag uses the adapter's item id; an empty tag means
        // there is no child to refresh.
        String tag = pagerAdapter.getFragmentTag(id, pagerAdapter.getItemId(pos), pos);
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment)fragment).refresh();
            }
        }
    }

    /**
     * Returns false before the pager is set up. Otherwise it returns true as soon as any
     * WaterFallFragment child reports a loading error; an exception during the scan is logged and
     * treated as no error.
     */
    public boolean hasChildLoadError() {
        if (pagerAdapter == null) {
            return false;
        } else {
            int id = R.id.viewpage;
            try {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    String tag = pagerAdapter.getFragmentTag(id, i, i);
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof WaterFallFragment && ((WaterFallFragment) fragment).isLoadingError()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results received by this fragment are passed on to every child fragment.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (viewPager != null) {
            // Views and cached pages are dropped first, then every call held by HttpClientHolder
            // is cancelled and the activity observer is unregistered.
            viewPager.removeAllViews();
        }
        if (pagerAdapter != null) {
            pagerAdapter.clearCache();
        }
        super.onDestroy();
        HttpClientHolder.getInstance().cancelAll();
        ActivitySubjectImpl.getInstance().removeObserver(activityObserver, ChannelManageActivity.OBSERVER_KEY);
    }
}

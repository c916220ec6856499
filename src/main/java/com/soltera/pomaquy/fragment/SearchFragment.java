/*
 * Shows a search screen made of a tappable search box and a panel of hot words. onCreateView
 * inflates the layout, bindViews looks up the views, and setupViews styles the search icon, loads
 * the words and makes the box open SearchActivity. loadHotWords reuses words already stored on
 * MyApplication; otherwise it fetches them with OkHttp inside an Rx Observable, parses the JSON
 * and delivers the list on the main thread, where it is shown and stored back on the application.
 * The loading flag is written by the network callbacks and read by onResume, so a resume does not
 * start a second fetch while one is running.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.SearchActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.view.HotWordView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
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
 * A simple {@link Fragment} subclass.
 * <p/>
 * 搜索界面的Fragment
 */

public class SearchFragment extends Fragment {

    private HotWordView hotWordView;//热词的视图
    private RelativeLayout searchBox;//搜索框
    private ImageView searchIcon;

    private View actionBar;
    private View content;
    private TextView title;
    private TextView hint;
    private TextView tipTitle;
    /**
     * Captured in onCreate and used by applyStyle for the icon colour, so it relies on onCreate
     * running before onCreateView.
     */
    private Context context;

    /**
     * Set true just before the request and false in both network callbacks; onResume reads it to
     * decide whether a retry may start.
     */
    boolean loading = false;

    public static Fragment newInstance() {
        return new SearchFragment();
    }

    private void bindViews(View v) {
        hotWordView = (HotWordView) v.findViewById(R.id.hotwords_view);
        searchBox = (RelativeLayout) v.findViewById(R.id.rl_search);
        searchIcon = (ImageView) v.findViewById(R.id.img_search);
        actionBar = v.findViewById(R.id.rl_actionbar);
        content = v.findViewById(R.id.lin_content);
        tipTitle = (TextView) v.findViewById(R.id.tv_tip_title);
        title = (TextView) v.findViewById(R.id.tv_title);
        hint = (TextView) v.findViewById(R.id.tv_hint);
    }

    /**
     * Expects an object with a boolean "status" and a "data" array of objects that each carry a
     * "word" string; for example two entries give onNext with a two-word list, then onComplete.
     * When status is false or the JSON fails to parse, nothing is emitted.
     */
    private void parseHotWords(String json, ObservableEmitter emitter) {
        try {
            JSONObject root = new JSONObject(json);
            boolean success = root.getBoolean("status");
            if (success) {
                List<String> hotWords = new ArrayList<>();
                JSONArray data = root.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    String word = data.getJSONObject(i).getString("word");
                    hotWords.add(word);
                }
                // An empty array is not passed on, so the view stays empty and setTags is not
                // called with an empty list, which lets onResume try again.
                if (!hotWords.isEmpty()) emitter.onNext(hotWords);
                emitter.onComplete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Word clicks are bound again after each setHotWords call.
     */
    private void showHotWords(List<String> hotWords) {
        hotWordView.setHotWords(hotWords);
        bindWordClicks();
    }

    private void setupViews() {
        applyStyle();
        loadHotWords();
        //搜索框的点击事件
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.start(getActivity());
            }
        });
    }

    /**
     * The same pixel size is passed for width and height, so the icon is drawn square at 24dp.
     */
    private void applyStyle() {
        int width = CommonUtils.dpToPx(getContext(), 24);
        //动态获取颜色值
        int color = ContextCompat.getColor(context, R.color.color_seach_icon);
        PictureUtils.showPictureWithStyle(getContext(), searchIcon, R.raw.ic_search_24px
                , Color.BLACK, color, width, width);
        //设置背景
        searchBox.setBackgroundResource(R.drawable.bg_search_box);
    }

    private void bindWordClicks() {
        hotWordView.setOnWordsClick(new HotWordView.OnWordClickListener() {
            @Override
            public void onWordClick(String word) {
                // Empty words are ignored, so tapping a blank entry opens nothing.
                if (!TextUtils.isEmpty(word)) {
                    //搜索的具体界面如果有内容，跳到搜索结果界面，如果没有内容停留在当前界面
                    SearchActivity.startWithTitle(getActivity(), word);
                }
            }
        });
    }

    private void loadHotWords() {
        List<String> tags = MyApplication.getInstance().getTags();

        // Words cached on the application skip the network entirely; only a null or empty cache
        // triggers a request.
        if (tags != null && !tags.isEmpty()) {
            showHotWords(tags);
        } else {
            loading = true;
            //先添加一个观察者，添加两个回调一个的错误，一个是准备好的，通知观察者。
            Observable.create(new ObservableOnSubscribe<List<String>>() {
                @Override
                public void subscribe(final ObservableEmitter<List<String>> emitter) {
                    Request request = new Request.Builder().url(ApiUrls.HOT_WORDS_URL).build();
                    // enqueue runs the callback on an OkHttp background thread, which is why
                    // observeOn moves delivery to the main thread before any view is touched.
                    HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException failReason) {
                            loading = false;
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Cleared before parsing, so even a malformed response leaves the
                            // fragment free to retry in onResume.
                            loading = false;
                            String json = response.body().string();
                            parseHotWords(json, emitter);
                        }
                    });
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        // Helper called from onNext; it shows the words and then caches them on
                        // MyApplication, so the next loadHotWords takes the cached path.
                        public void onHotWords(List<String> hotwords) {
                            showHotWords(hotwords);
                            MyApplication.getInstance().setTags(hotwords);
                        }

                        @Override
                        public void onNext(List<String> hotWords) {
                            onHotWords(hotWords);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }

                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // bindViews must come first because setupViews and applyStyle use the fields it fills.
        bindViews(v);
        setupViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries only when the view exists, still shows no words and no request is running; for
        // example after a failed fetch, loading is false and the view empty, so returning to the
        // screen fetches again.
        if (hotWordView != null && hotWordView.isEmpty() && !loading) {
            loadHotWords();
        }
    }
}

/*
 * Lists the saved search history from the local cache in a RecyclerView, driven by a ListLoader
 * for which this fragment is the DataSource. The host activity must implement
 * OnHistoryActionListener: onAttach stores it and setupList hands it to the adapter. onViewCreated
 * binds the views and builds the list, which ends by calling reloadHistory. The loader then calls
 * onData, which reads, sorts and hands over the entries. Among the DataSource callbacks, only
 * onData does work.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.SearchHistoryAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.SearchInfoComparator;
import com.soltera.pomaquy.loader.DataSource;
import com.soltera.pomaquy.loader.ListLoader;
import com.soltera.pomaquy.view.ErrorView;
import com.soltera.pomaquy.view.decoration.DividerDecoration;

import java.util.Collections;
import java.util.List;

/**
 * 历史记录
 */
public class HistoryFragment extends Fragment implements DataSource {
    private SearchHistoryAdapter adapter;
    private RecyclerView recyclerView;
    private ErrorView errorView;
    private Context context;
    private OnHistoryActionListener listener;
    private ListLoader listHelper;

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.listview);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    private void setupList() {
        adapter = new SearchHistoryAdapter(context, recyclerView, errorView, this);
        adapter.setHistoryListener(listener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        DividerDecoration diver = new DividerDecoration.Builder(context)
                .setMargins(0, 0)
                .setColor(ContextCompat.getColor(context, R.color.color_diver))
                .setHeight(1)
                .build();
        diver.setDrawLast(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(diver);
        recyclerView.setAdapter(adapter);
        listHelper = new ListLoader<>(getActivity(), recyclerView, linearLayoutManager, adapter, errorView);
        listHelper.setEmptyRefreshDisabled(true);
        listHelper.setDataSource(this);
        // Loads the history as soon as the list is built; later calls to reloadHistory repeat the
        // same read.
        reloadHistory();
    }

    /**
     * History comes only from the cache, so paging, response parsing and retry do nothing here.
     */
    @Override
    public void reloadFirstPage() {

    }

    @Override
    public void parseResponse(String response, boolean refresh, Object extra) {

    }

    @Override
    public void loadNextPage() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onData(Object data) {
        // The data argument is ignored. Each call reads the whole history again and sorts that
        // list in place with SearchInfoComparator before passing it to the loader.
        List searchInfos = CacheDao.getInstance(context).getSearchHistory();
        Collections.sort(searchInfos, new SearchInfoComparator());
        listHelper.setScrolling(false);
        listHelper.handleData(searchInfos,true, true);
    }

    /**
     * Also the key that reloadHistory passes to the loader's dispatch.
     */
    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Has the loader reload the history from the cache (onData). Does nothing before setupList.
     */
    public void reloadHistory() {
        if (listHelper != null) {
            listHelper.dispatch(getClassName());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnHistoryActionListener makes this cast throw
        // ClassCastException on attach. Attach runs before onViewCreated, so setupList always
        // receives the listener.
        listener = (OnHistoryActionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupList();
    }

    /**
     * Callback the host activity implements; the adapter receives it in setupList.
     */
    public interface OnHistoryActionListener {

        public void onAction(String data);
    }
}

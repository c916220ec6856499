/*
 * Base class for fragments that load data. It stores the host activity in onCreate and marks
 * viewCreated once the view exists. Each setUserVisibleHint call becomes onUserVisible or
 * onUserHidden, and onUserVisible runs loadData. The other hooks are empty or return defaults
 * here, and the remaining flags keep their initial values in this class.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 有数据交互的fragment的父类
 */
public abstract class BaseFragment extends Fragment {
    protected boolean visibleToUser;
    public Context activity;
    protected boolean viewCreated;
    protected boolean dataLoaded = false;
    protected boolean pageHidden = false;
    protected boolean refreshDeferred = false;
    protected boolean isPaused = false;
    protected boolean initialized;
    /**
     * Compared by isShallow (below 1) and isMediumDepth (below 2). It starts at 0, so both are
     * true until a subclass changes it.
     */
    protected int depth = 0;
    protected boolean pending = false;


    public int getPage(){
        return -1;
    }

    public String getClassName(){
        return getClass().getSimpleName();
    }

    public void loadUrl(String url, boolean refresh){

    }

    public boolean isPageHidden() {
        return pageHidden;
    }

    protected boolean isShallow() {
        return depth < 1;
    }

    protected boolean isMediumDepth(){
        return depth < 2;
    }

    protected void onUserVisible(){
        loadData();
    }

    protected void loadData() {

    }

    protected void onUserHidden(){

    }

    public void onVisibilityChanged(boolean visible){

    }

    public void refresh(){

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is read back after super has stored it. The old value is not compared, so every
        // call with true runs onUserVisible, and so loadData, again.
        if(getUserVisibleHint()){
            visibleToUser = true;
            onUserVisible();
        }else{
            visibleToUser = false;
            onUserHidden();
        }
    }
}

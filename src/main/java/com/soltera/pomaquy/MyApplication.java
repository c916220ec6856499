/*
 * Holds process-wide state in a static instance that onCreate sets: label lists, tags, session
 * flags, the viewed-GIF caches, list item heights computed once, and the WeChat and Weibo share
 * API handles. Activities read and clear it through getInstance, which returns null before
 * onCreate runs. MainActivity drops caches and lists in onLowMemory and calls resetState on exit.
 */
package com.soltera.pomaquy;

import android.app.Application;
import android.support.v4.util.ArrayMap;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.soltera.pomaquy.control.ImageCacheConfig;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.member.LabelInfo;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

public class MyApplication extends Application{

    private static MyApplication instance;

    private List<LabelInfo> labelInfos;
    private List<LabelInfo> secondLabelInfos;

    private List<String> tags;

    private String versionName;
    /**
     * Item heights in pixels, computed once in onCreate and unchanged afterwards.
     */
    private int narrowItemHeight;
    private int wideItemHeight;

    public String feedbackDraft;

    private boolean userInfoLoaded = false;

    /**
     * Keyed by gif id. cacheIfAbsent keeps the first value written for a key, and clearCaches
     * empties it.
     */
    private Map<Integer, Integer> viewedGifCache = new ArrayMap<>();
    private Map<Integer, Integer> secondLabelCache = new ArrayMap<>();

    private boolean messageEnabled = false;
    private boolean loggedIn;
    private boolean autoPlay = false;
    /**
     * False by default, so isNotifyDisabled is true and MainActivity's connectivity handler does
     * nothing until setNotifyEnabled(true).
     */
    private boolean notifyEnabled = false;

    public boolean splashShown = false;

    //微信API
    private IWXAPI wxApi;
    private IWeiboShareAPI weiboApi;

    public static MyApplication getInstance(){
        return instance;
    }

   /**
    * Creates the WeChat API with the application context and registers the app id, so getWxApi is
    * non-null once onCreate has run.
    */
   private void initWeixinApi(){
       String appId = "YOUR_WECHAT_APP_ID";
       this.wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), appId, false);
       this.wxApi.registerApp(appId);
   }

    private void initWeiboApi(){
        String appId = "YOUR_WEIBO_APP_KEY";
        this.weiboApi = WeiboShareSDK.createWeiboAPI(getApplicationContext(), appId);
    }

    /**
     * Three outcomes: null when the label list isn't loaded, the matching name for the id, or the
     * literal fallback when no label has that id.
     */
    public String getLabelName(int labelId) {
        if (labelInfos != null) {
            for (LabelInfo labelInfo : labelInfos) {
                if (labelInfo.id == labelId) {
                    return labelInfo.name;
                }
            }
        } else {
            return null;
        }

        return "未知";
    }

    /**
     * Writes only when no value is stored. For example, cacheIfAbsent(7, 1) then cacheIfAbsent(7,
     * 2) leaves 1 under key 7.
     */
    public void cacheIfAbsent(int gifId, int value) {
        if (viewedGifCache.get(gifId) == null) {
            viewedGifCache.put(gifId, value);
        }
    }

    public void setFeedbackDraft(String feedbackDraft) {
        this.feedbackDraft = feedbackDraft;
    }

    public void setLabelInfos(List<LabelInfo> labelInfos) {
        this.labelInfos = labelInfos;
    }

    public void setUserInfoLoaded(boolean userInfoLoaded) {
        this.userInfoLoaded = userInfoLoaded;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public void setSecondLabelInfos(List<LabelInfo> secondLabelInfoModels) {
        this.secondLabelInfos = secondLabelInfoModels;
    }

    public void setMessageEnabled(boolean messageEnabled) {
        this.messageEnabled = messageEnabled;
    }

    public IWeiboShareAPI getWeiboApi() {
        return weiboApi;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public List<LabelInfo> getLabelInfos() {
        return this.labelInfos;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public List<LabelInfo> getSecondLabelInfos() {
        return this.secondLabelInfos;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getNarrowItemHeight() {
        return narrowItemHeight;
    }

    public int getWideItemHeight() {
        return wideItemHeight;
    }

    /**
     * Returns the live map itself, so changes callers make show up in the shared cache.
     */
    public Map getViewedGifCache() {
        return viewedGifCache;
    }

    public void clearCaches() {
        viewedGifCache.clear();
        secondLabelCache.clear();
    }

    public List<String> getTags() {
        return this.tags;
    }

    public String getFeedbackDraft() {
        return this.feedbackDraft;
    }

    public boolean isUserInfoLoaded() {
        return this.userInfoLoaded;
    }

    public boolean isMessageEnabled() {
        return this.messageEnabled;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    /**
     * instance is set first so code running later in this method, or anything it starts, can use
     * getInstance. Fresco is initialized here with the app's pipeline config, before any screen
     * loads images.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.narrowItemHeight = CommonUtils.calcNarrowItemHeight(getBaseContext());
        this.wideItemHeight = CommonUtils.calcWideItemHeight(getBaseContext());

        this.initWeixinApi();
        this.initWeiboApi();
        Fresco.initialize(this, ImageCacheConfig.createImagePipelineConfig(this));
        this.versionName = CommonUtils.getAppVersionName(getBaseContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isNotifyDisabled() {
        return !notifyEnabled;
    }

    /**
     * Clears session flags and lists on exit. loggedIn, feedbackDraft, splashShown and the caches
     * are left as they are.
     */
    public void resetState(){
        this.setSecondLabelInfos(null);
        this.setTags(null);
        this.setLabelInfos(null);
        this.setUserInfoLoaded(false);
        this.setMessageEnabled(false);
        this.setNotifyEnabled(false);
        this.setAutoPlay(false);
    }


}

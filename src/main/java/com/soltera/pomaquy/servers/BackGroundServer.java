/*
 * Runs sync work with the server on IntentService's worker thread, which is why every call here
 * uses OkHttp's blocking execute. onHandleIntent reads the "_type" extra of an UPLOAD_ACTION
 * intent and chooses which steps run. The steps are uploading cached view and share counters,
 * uploading unsynced favorite flags, downloading the user's favorites and likes page by page into
 * CacheDao, and uploading unsynced like or dislike states. Each upload reads pending rows from
 * CacheDao and marks them synced, or clears them, only when the server replies with status true,
 * so a failed request leaves them for the next run.
 */
package com.soltera.pomaquy.servers;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.member.GifInfo;
import com.soltera.pomaquy.member.LikeState;
import com.soltera.pomaquy.member.ViewsInfo;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.loader.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackGroundServer extends IntentService {

    /**
     * Only intents carrying this action do any work; all others are ignored.
     */
    public static String UPLOAD_ACTION = "com.soltera.pomaquy.upload";


    public BackGroundServer() {
        super("BackGroundServer");
    }


    /**
     * 上报浏览信息和下载信息
     *
     * @throws JSONException
     */
    private void uploadViewInfo() throws JSONException {
        // An empty or null cache returns early without any request. Otherwise each ViewsInfo
        // becomes one JSON object holding its id and its counters.
        List<ViewsInfo> result = CacheDao.getInstance(getBaseContext()).getAllViews();
        if (result == null || result.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        for (ViewsInfo vi :
                result) {
            JSONObject o = new JSONObject();
            o.put("id", vi.id);
            //upload view number
            o.put("view", vi.viewCount);
            //upload download number
            o.put("down", vi.downCount);
            o.put("qq", vi.qqCount);
            o.put("wechat", vi.wechatCount);
            o.put("zone", vi.zoneCount);
            o.put("friends", vi.friendsCount);
            o.put("sina", vi.sinaCount);
            o.put("more", vi.moreCount);
            array.put(o);
        }

        // All counters travel as one JSON string in the json field, with the device identifier
        // sent alongside as imei.
        FormBody body = new FormBody.Builder()
                .add("json", array.toString())
                .add("imei", CommonUtils.getDeviceIdentifier(getBaseContext()))
                .build();
        Request request = new Request.Builder().url(ApiUrls.VIEW_INFO_URL).post(body).build();
        Call nCall = HttpClientHolder.getInstance().getClient().newCall(request);
        try {
            Response response = nCall.execute();
            String responseStr = response.body().string();
            // Cached views are cleared only when status is true. A reply that is not JSON throws
            // JSONException out of this method, which also skips clearCaches below.
            if (isSuccess(responseStr)) {
                CacheDao.getInstance(getBaseContext()).clearViews();
            }
            Logger.debug(getClass().getSimpleName(), "tree upload view info res:" + responseStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also runs after an IOException, since that exception is caught above.
        MyApplication.getInstance().clearCaches();
    }


    /**
     * 上报收藏信息
     */
    private void uploadFavorites() throws JSONException {
        // Nothing is sent while no user is logged in.
        if (!UserManager.isLoggedIn(getBaseContext())) {
            return;
        }
        ArrayList<GifInfo> needUpdate = CacheDao.getInstance(getApplicationContext()).getUnsyncedGifs();

        Logger.debug("upload", "tree need update size:" + needUpdate.size());
        if (needUpdate.isEmpty()) {
            return;
        }

        String arrayJson = toFavJson(needUpdate);

        FormBody body = new FormBody.Builder().add("data", arrayJson).build();
        boolean success = false;
        try {
            Request request = new Request.Builder().post(body).url(ApiUrls.FAVORITES_UPLOAD_URL).build();
            Response  response  = HttpClientHolder.getInstance().getClient().newCall(request).execute();
            // Any reply other than 200 leaves success false, so the GIFs stay unsynced and are
            // retried on a later run. A 200 reply with a body that is not JSON throws
            // JSONException out of the method.
            if (response.code() == 200) {
                String resBody = response.body().string();
                JSONObject res = new JSONObject(resBody);
                success = res.getBoolean("status");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (success) {
            Logger.debug(getClass().getSimpleName(), "tree 上传成功");
            // Marks exactly the list that was sent, so changes cached after getUnsyncedGifs wait
            // for the next run.
            CacheDao.getInstance(getBaseContext()).markGifsSynced(needUpdate);
        }
    }


    /**
     * Each GIF becomes an id plus a 0/1 flag. For example, a favorited GIF 42 becomes
     * {"id":42,"isFav":1}, and an unfavorited one gets 0.
     */
    public String toFavJson(ArrayList<GifInfo> datas) throws JSONException {
        JSONArray array = new JSONArray();
        for (GifInfo gif : datas) {
            JSONObject o = new JSONObject();
            o.put("id", gif.gifId);
            o.put("isFav", gif.isFav ? 1 : 0);
            array.put(o);
        }
        return array.toString();
    }

    public void fetchFavorites(int toFetchPage) {
        // toFetchPage is substituted into FAVORITES_PAGE_URL with String.format. onHandleIntent
        // starts the walk at page 1.
        String url = String.format(ApiUrls.FAVORITES_PAGE_URL, toFetchPage);
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute();
            if (response.code() == 200) {
                List<GifInfo> data = new ArrayList<>();
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                boolean status = json.getBoolean("status");
                json.getInt("code");
                if (status) {
                    JSONObject inner = json.getJSONObject("data");
                    int totalPage = inner.getInt("totalPage");
                    int currentPage = inner.getInt("currentPage");
                    JSONArray array = inner.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject eachGif = array.getJSONObject(i);
                        data.add(GifInfo.fromJson(eachGif, true));
                    }
                    CacheDao.getInstance(getBaseContext()).saveNewGifs(data);
                    // Recurses once per remaining page. With totalPage 3, starting at page 1
                    // fetches 2 and then 3, and the walk stops when currentPage reaches totalPage.
                    // Any error or non-200 reply ends the chain at that page, after the earlier
                    // pages have already been saved.
                    if (currentPage < totalPage) {
                        fetchFavorites(currentPage + 1);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws JSONException when the body is not a JSON object or has no boolean status.
     */
    public boolean isSuccess(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return json.getBoolean("status");
    }

    public void fetchLikes(int toFetchPage) {
        String url = String.format(ApiUrls.LIKES_PAGE_URL, toFetchPage);
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute();
            if (response.code() == 200) {
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                boolean status = json.getBoolean("status");
                json.getInt("code");
                if (status) {
                    JSONObject inner = json.getJSONObject("data");
                    int totalPage = inner.getInt("totalPage");
                    int currentPage = inner.getInt("currentPage");
                    JSONArray array = inner.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        // Each list entry is a bare GIF id rather than an object. It is saved with
                        // flag 1, the value uploadRates sends as a like.
                        int gifId = array.getInt(i);
                        CacheDao.getInstance(getBaseContext()).saveLikeState(gifId, 1, true, -1);
                    }
                    if (currentPage < totalPage) {
                        fetchLikes(currentPage + 1);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 上报喜欢/不喜欢状态
     */
    private void uploadRates() {
        if (!UserManager.isLoggedIn(getBaseContext())) {
            return;
        }
        List<LikeState> ratings = CacheDao.getInstance(getBaseContext()).getUnsyncedLikeStates();
        if (ratings.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (LikeState eachMember : ratings) {
                JSONObject eachJson = new JSONObject();
                eachJson.put("id", eachMember.gifId);
                // Flag 2 is sent as isDislike. Every other flag is sent as isLike.
                if (eachMember.likedFlag == 2) {
                    eachJson.put("isDislike", 1);
                } else {
                    eachJson.put("isLike", 1);
                }
                array.put(eachJson);
            }
            String jsonString = array.toString();
            if (!TextUtils.isEmpty(jsonString)) {
                String uuid = CommonUtils.getDeviceIdentifier(getBaseContext());
                // The device identifier is passed to DesCrypto.encrypt together with the JSON, and
                // the same identifier is also sent as imei.
                String postData = DesCrypto.encrypt(uuid,jsonString);
                FormBody formBody = new FormBody.Builder().add("data", postData).add("imei", uuid).build();
                Request request = new Request.Builder().url(ApiUrls.RATE_UPLOAD_URL).post(formBody).build();
                Call nCall = HttpClientHolder.getInstance().getClient().newCall(request);
                try {
                    Response response = nCall.execute();
                    String responseStr = response.body().string();
                    if (isSuccess(responseStr)) {
                        // Like states are marked synced only on status true. A non-JSON reply is
                        // caught by the outer JSONException handler, which leaves them unsynced.
                        CacheDao.getInstance(getBaseContext()).markLikeStatesSynced(ratings);
                    }
                    Logger.debug(getClass().getSimpleName(), "tree upload rate res:" + responseStr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (UPLOAD_ACTION.equals(action)) {
            // A missing _type defaults to 1. Type 1 runs every step, 2 only uploads favorites, 3
            // only uploads view info, and 4 uploads favorites, fetches favorites and likes, then
            // uploads rates. Any other value does nothing.
            int type = intent.getIntExtra("_type",1);
            if(type == 1 || type == 3) {
                try {
                    uploadViewInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(type ==1|| type == 2||type==4) {
                try {
                    uploadFavorites();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(type==4 || type==1) {
                // These run one after another on the worker thread, and each fetch walks every
                // page before the next call starts.
                fetchFavorites(1);
                fetchLikes(1);
                uploadRates();
            }
            stopSelf();
        }
    }
}

package com.soltera.pomaquy.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

@SuppressWarnings("deprecation")
public class ApiUrls {
    
    public static boolean useOnlineServer = true;
    public static String cacheDir = Environment.getExternalStorageDirectory() + "/xuanbiaoqing/cache/";
    public static String downloadDir = Environment.getExternalStorageDirectory() + "/xuanbiaoqing/xuanbiaoqing/";
    public static String rootDir = Environment.getExternalStorageDirectory() + "/xuanbiaoqing/";
    public static String gifDir = rootDir + "gif";

    public static String baseUrl = useOnlineServer ? "http://op.stickers.example" : "http://op.dev.stickers.example";
    public static String newCategoryUrl = baseUrl + "/api/tag/newcate";
    public static String picListUrl = baseUrl + "/api/pic/list?id=%d&page=%d";
    public static String recommendTagUrl = baseUrl + "/api/tag/recommend";
    public static String hotPicUrl = baseUrl + "/api/pic/hot/?page=%d";
    public static String tagListUrl = baseUrl + "/api/tag/list/?id=%s&page=%d";
    public static String picListByTagUrl = baseUrl + "/api/pic/list/?id=%s&page=%d";
    public static String picDetailUrl = baseUrl + "/api/pic/detail/?id=%d&page=%d";
    public static String searchPicUrl = baseUrl + "/api/search/pic/?keyword=%s&page=%d";
    public static String relatedPicUrl = baseUrl + "/api/pic/related/?id=%d&page=%d";
    public static String randomPicUrl = baseUrl + "/api/pic/random?id=%d";
    public static String picLogUrl = ApiUrls.baseUrl + "/api/pic/log";
    public static String hotWordsUrl = ApiUrls.baseUrl + "/api/search/hotwords";
    public static String regFlowUrl = ApiUrls.baseUrl + "/api/reg/flow/";
    public static String loginUrl = ApiUrls.baseUrl + "/api/login/i/";
    public static String oauthBindUrl = ApiUrls.baseUrl + "/api/oauth/bind/";
    public static String oauthSecondBindUrl = ApiUrls.baseUrl + "/api/oauth/secondbind/";
    public static String mobileBindUrl = ApiUrls.baseUrl + "/api/mobile/bind";
    public static String smsSenderUrl = ApiUrls.baseUrl + "/api/sender/sms/";
    public static String profileUploadUrl = ApiUrls.baseUrl + "/api/profile/upload/";
    public static String nicknameUrl = ApiUrls.baseUrl + "/api/profile/nickname/";
    public static String mobileChangeUrl = ApiUrls.baseUrl + "/api/mobile/change/";
    public static String passwdResetUrl = ApiUrls.baseUrl + "/api/passwd/doreset";
    public static String profileDescriptionUrl = ApiUrls.baseUrl + "/api/profile/description";
    public static String feedbackUrl = "http://feedback.portal.example/index.php/index/index";
    public static String oauthUnbindUrl = ApiUrls.baseUrl + "/api/oauth/unbind";
    public static String collectionUrl = ApiUrls.baseUrl + "/api/collect/collection?page=%d";
    public static String collectUrl = ApiUrls.baseUrl + "/api/collect/collect";
    public static String captchaUrl = ApiUrls.baseUrl + "/captcha/show/?key=%s";
    public static String myLikeUrl = ApiUrls.baseUrl + "/api/like/mylike";
    public static String likeIndexUrl = ApiUrls.baseUrl + "/api/like/index";
    public static String tagPullUrl = ApiUrls.baseUrl + "/api/tag/pull";
    public static String tagPushUrl = ApiUrls.baseUrl + "/api/tag/push";
	public static String birthdayUrl = baseUrl + "/api/profile/birthday/";
	public static String sexUrl = baseUrl + "/api/profile/sex/";
	public static String areaUrl = baseUrl + "/api/profile/area/";
    
    public static boolean isNetworkAvailable (Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                Network[] networks = cm.getAllNetworks(); 
                if (networks != null) {
                    for (Network n : networks) {
                        if (cm.getNetworkInfo (n).isAvailable ()) {
                            return true;
                        }
                    }
                }
            }else {
                NetworkInfo info = cm.getActiveNetworkInfo ();
                if (info != null) {
                    return info.isAvailable();
                }
            }
        }

        return false;
    }
    
    public static boolean isWifiConnected (Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo ();
            if (Build.VERSION.SDK_INT >= 23) {
                Network[] networkInfos = cm.getAllNetworks();
                if (networkInfos != null) {
                    for (Network n : networkInfos) { 
                        NetworkInfo networkInfo = cm.getNetworkInfo (n); 
                            if (networkInfo.isAvailable()) {
                                if (networkInfo.getType () == ConnectivityManager.TYPE_WIFI) {
                                    return true; 
                                }
                            }
                    } 
                } 
            } else {
                if (info != null) {
                    return info.isAvailable () && info.getType() == ConnectivityManager.TYPE_WIFI;
                }
            }
        }
        
        return false;
    }
    
}

/*
 * Holds the app's external-storage folders and the server endpoints as static strings, plus three
 * connectivity checks. Every endpoint is built by concatenating a path onto baseUrl while the
 * class is being initialised. Entries containing %d or %s are format patterns, so they need their
 * values substituted before use. The network helpers ask ConnectivityManager: on API 23 and later
 * they scan every known network, and on older releases they look only at the active one.
 */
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
    /**
     * These paths come from Environment.getExternalStorageDirectory() once, at class load.
     * cacheDir and downloadDir are spelled out in full rather than built from baseDir.
     * LOCAL_GIF_DIR has no trailing slash, unlike the others.
     */
    public static String cacheDir = Environment.getExternalStorageDirectory() + "/xuanbiaoqing/cache/";
    public static String downloadDir = Environment.getExternalStorageDirectory() + "/xuanbiaoqing/xuanbiaoqing/";
    public static String baseDir = Environment.getExternalStorageDirectory() + "/xuanbiaoqing/";
    public static String LOCAL_GIF_DIR = baseDir + "gif";
    public static boolean USE_PINNED_LABELS = true;

    /**
     * A "pomaquy.baseUrl" system property wins over the useOnlineServer choice. Static fields
     * initialise once in textual order, so changing useOnlineServer or baseUrl later leaves
     * baseUrl and every URL below unchanged.
     */
    public static String baseUrl = System.getProperty("pomaquy.baseUrl", useOnlineServer ? "http://op.stickers.example" : "http://op.dev.stickers.example");
    public static String labelListUrl = baseUrl + "/api/tag/newcate";
    /**
     * The placeholders are filled positionally, for example String.format(THEME_LIST_URL, 5, 2)
     * ends in "/api/pic/list?id=5&page=2". %d accepts only integral arguments and throws
     * IllegalFormatConversionException for a String.
     */
    public static String THEME_LIST_URL = baseUrl + "/api/pic/list?id=%d&page=%d";
    public static String LABELS_URL = baseUrl + "/api/tag/recommend";
    public static String hotPicUrl = baseUrl + "/api/pic/hot/?page=%d";
    /**
     * TAG_PAGE_URL and CATEGORY_LIST_URL take the id as %s, whereas DETAIL_URL, OTHER_TOPIC_URL
     * and RANDOM_URL take it as %d.
     */
    public static String TAG_PAGE_URL = baseUrl + "/api/tag/list/?id=%s&page=%d";
    public static String CATEGORY_LIST_URL = baseUrl + "/api/pic/list/?id=%s&page=%d";
    public static String DETAIL_URL = baseUrl + "/api/pic/detail/?id=%d&page=%d";
    public static String SEARCH_URL = baseUrl + "/api/search/pic/?keyword=%s&page=%d";
    public static String OTHER_TOPIC_URL = baseUrl + "/api/pic/related/?id=%d&page=%d";
    public static String RANDOM_URL = baseUrl + "/api/pic/random?id=%d";
    public static String VIEW_INFO_URL = ApiUrls.baseUrl + "/api/pic/log";
    public static String HOT_WORDS_URL = ApiUrls.baseUrl + "/api/search/hotwords";
    public static String REGISTER_URL = ApiUrls.baseUrl + "/api/reg/flow/";
    public static String LOGIN_URL = ApiUrls.baseUrl + "/api/login/i/";
    public static String BIND_URL = ApiUrls.baseUrl + "/api/oauth/bind/";
    public static String oauthSecondBindUrl = ApiUrls.baseUrl + "/api/oauth/secondbind/";
    public static String BIND_PHONE_URL = ApiUrls.baseUrl + "/api/mobile/bind";
    public static String SEND_CODE_URL = ApiUrls.baseUrl + "/api/sender/sms/";
    public static String UPLOAD_AVATAR_URL = ApiUrls.baseUrl + "/api/profile/upload/";
    public static String NICKNAME_URL = ApiUrls.baseUrl + "/api/profile/nickname/";
    public static String MODIFY_PHONE_URL = ApiUrls.baseUrl + "/api/mobile/change/";
    public static String RESET_PASSWORD_URL = ApiUrls.baseUrl + "/api/passwd/doreset";
    public static String MODIFY_SIGNATURE_URL = ApiUrls.baseUrl + "/api/profile/description";
    /**
     * This entry does not depend on baseUrl, and its own "pomaquy.feedbackUrl" property can
     * replace it.
     */
    public static String SUGGEST_URL = System.getProperty("pomaquy.feedbackUrl", "http://feedback.portal.example/index.php/index/index");
    public static String UNBIND_URL = ApiUrls.baseUrl + "/api/oauth/unbind";
    public static String FAVORITES_PAGE_URL = ApiUrls.baseUrl + "/api/collect/collection?page=%d";
    public static String FAVORITES_UPLOAD_URL = ApiUrls.baseUrl + "/api/collect/collect";
    public static String CAPTCHA_URL = ApiUrls.baseUrl + "/captcha/show/?key=%s";
    public static String LIKES_PAGE_URL = ApiUrls.baseUrl + "/api/like/mylike";
    public static String RATE_UPLOAD_URL = ApiUrls.baseUrl + "/api/like/index";
    public static String REMOTE_LABELS_URL = ApiUrls.baseUrl + "/api/tag/pull";
    public static String tagPushUrl = ApiUrls.baseUrl + "/api/tag/push";
	public static String birthdayUrl = baseUrl + "/api/profile/birthday/";
	public static String sexUrl = baseUrl + "/api/profile/sex/";
	public static String MODIFY_ADDRESS_URL = baseUrl + "/api/profile/area/";
    
    /**
     * A null context returns false without touching any service.
     */
    public static boolean isNetworkAvailable (Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ any available network counts, even one that is not the default. An
                // empty array falls through to false.
                Network[] networks = cm.getAllNetworks(); 
                if (networks != null) {
                    for (Network n : networks) {
                        if (cm.getNetworkInfo (n).isAvailable ()) {
                            return true;
                        }
                    }
                }
            }else {
                // Before API 23 only the active network is consulted, and having no active network
                // returns false.
                NetworkInfo info = cm.getActiveNetworkInfo ();
                if (info != null) {
                    return info.isAvailable();
                }
            }
        }

        return false;
    }
    
    /**
     * This checks only the active network at every API level, and it needs it to be both available
     * and of TYPE_MOBILE.
     */
    public static boolean isMobileNetwork (Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo ();
        return info != null && info.isAvailable () && info.getType () == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * This follows the same split as isNetworkAvailable, but it also requires TYPE_WIFI. On API
     * 23+ a Wi-Fi network that is available but not the default still returns true.
     */
    public static boolean isWifiConnected (Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            // This active-network info is read on every path but used only by the pre-API-23
            // branch.
            NetworkInfo info = cm.getActiveNetworkInfo ();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

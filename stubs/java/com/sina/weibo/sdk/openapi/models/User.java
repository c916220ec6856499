// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members this app calls.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String idstr;
    public String screen_name;
    public String gender;
    public String profile_image_url;
    public String avatar_large;

    /** Returns null when json is not a JSON object. */
    public static User parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            User user = new User();
            user.idstr = o.optString("idstr", "");
            user.screen_name = o.optString("screen_name", "");
            user.gender = o.optString("gender", "n");
            user.profile_image_url = o.optString("profile_image_url", "");
            user.avatar_large = o.optString("avatar_large", "");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}

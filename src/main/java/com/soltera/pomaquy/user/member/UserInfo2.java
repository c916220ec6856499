/*
 * Turns the server's user JSON into one serializable profile object and derives a few summary
 * fields from it. parse reads the envelope's status, code and msg, fills profile fields only when
 * status is true, then counts bound accounts; isMale reads back the gender text that parse stores.
 */
package com.soltera.pomaquy.user.member;

import android.text.TextUtils;

import com.soltera.pomaquy.control.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo2 implements Serializable{
    public AlipayInfo alipayInfo = new AlipayInfo();
    public ResultInfo result = new ResultInfo();

    public String uid;
    public String token;
    public String nickname;//用户昵称
    public String mobile;
    public boolean mobileVerified;
    public long mobileVerifyTime;
    public String email;
    public long addTime;
    public int loginType;// 1009-其他 1010-QQ 1011-微博 1012-微信
    public long lastLoginTime;
    public String gender;
    public String avatar;
    public boolean bindQq;
    public boolean bindWeibo;
    public boolean bindWeixin;
    public boolean bindAlipay;
    public String wxNickname;
    public String inviteCode;
    public String description;
    public String birthday;
    public String area;          // 所在地
    public boolean success;
    public boolean enabled;
    public boolean hasParent;
    public int bindCount;
    public long loadTime;

    public class ResultInfo implements Serializable {
        public int code;
        public String message;
    }

    public class AlipayInfo implements Serializable {
        public String account;
        public String payee;
    }

    /**
     * Throws JSONException when status or msg is absent, and on success also when data, uid or
     * nickname is absent; every other key is optional and left at its default when null or
     * missing.
     */
    public static final UserInfo2 parse(JSONObject object) throws JSONException {
        UserInfo2 ui = new UserInfo2();
        ui.success = object.getBoolean("status");
        // The envelope's code is the result code; the code inside data, read further down, is the
        // invite code.
        if (!object.isNull("code")) {
            ui.result.code = object.getInt("code");
        }
        ui.result.message = object.getString("msg");
        if (ui.success) {
            JSONObject data = object.getJSONObject("data");
            ui.uid = data.getString("uid");
            ui.nickname = data.getString("nickname");
            // An empty nickname falls back to username, which must then be present.
            if (TextUtils.isEmpty(ui.nickname)) {
                ui.nickname = data.getString("username");
            }
            if (!data.isNull("disabled")) {
                ui.enabled = (data.getInt("disabled") == 0);
            }
            if (!data.isNull("mobile")) {
                ui.mobile = data.getString("mobile");
            }
            if (!data.isNull("mobileverified")) {
                ui.mobileVerified = (data.getInt("mobileverified") == 1);
            }

            // A non-empty mobile counts as verified even when mobileverified is 0 or missing.
            if (!ui.mobileVerified) {
                Logger.log("tag", "tree this is :" + !TextUtils.isEmpty(ui.mobile));
                ui.mobileVerified = !TextUtils.isEmpty(ui.mobile);
            }

            if (!data.isNull("mobileverifytime")) {
                ui.mobileVerifyTime = data.getLong("mobileverifytime");
            }
            if (!data.isNull("email")) {
                ui.email = data.getString("email");
            }
            if (!data.isNull("addtime")) {
                ui.addTime = data.getLong("addtime");
            }
            // Avatar priority is avatarhd, then avatar, then figureurl, each used only if the
            // earlier ones are empty; with none the field is an empty string, not null.
            String avatar = "";
            if (!data.isNull("avatarhd")) {
                avatar = data.getString("avatarhd");
            }
            if (TextUtils.isEmpty(avatar) && !data.isNull("avatar")) {
                avatar = data.getString("avatar");
            }
            if (TextUtils.isEmpty(avatar) && !data.isNull("figureurl")) {
                avatar = data.getString("figureurl");
            }
            ui.avatar = avatar;
            if (!data.isNull("description")) {
                ui.description = data.getString("description");
            }
            if (!data.isNull("gender")) {
                ui.gender = data.getString("gender");
                // "未设置" and "U" are kept as is; "M" in any case becomes 男 and any other value
                // becomes 女, so "F" and "x" both read as female.
                if (!"未设置".equals(ui.gender) && !ui.gender.equalsIgnoreCase("U")) {
                    ui.gender = ui.gender.equalsIgnoreCase("M") ? "男" : "女";
                }
            }
            if (!data.isNull("bindqq")) {
                ui.bindQq = data.getBoolean("bindqq");
            }
            if (!data.isNull("bindweibo")) {
                ui.bindWeibo = data.getBoolean("bindweibo");
            }
            if (!data.isNull("bindweixin")) {
                ui.bindWeixin = data.getBoolean("bindweixin");
            }
            // The sign-up source both sets loginType and forces the matching bind flag on,
            // overriding bindqq, bindweibo or bindweixin read above; an unknown source maps to
            // 1009.
            if (!data.isNull("from")) {
                String from = data.getString("from");
                if (from.equals("weixin")) {
                    ui.loginType = 1012;
                    ui.bindWeixin = true;
                } else if (from.equals("qq")) {
                    ui.loginType = 1010;
                    ui.bindQq = true;
                } else if (from.equals("weibo")) {
                    ui.loginType = 1011;
                    ui.bindWeibo = true;
                } else {
                    ui.loginType = 1009;
                }
            }
            if (!data.isNull("parent_id")) {
                ui.hasParent = data.getInt("parent_id") != 0;
            }
            if (!data.isNull("code")) {
                ui.inviteCode = data.getString("code");
            }
            if (!data.isNull("bindalipay")) {
                ui.bindAlipay = data.getBoolean("bindalipay");
            }
            if (!data.isNull("alipay")) {
                ui.alipayInfo.account = data.getString("alipay");
            }
            // An Alipay binding without an account is reported as unbound, whatever bindalipay
            // said.
            if (TextUtils.isEmpty(ui.alipayInfo.account)) {
                ui.bindAlipay = false;
            }
            if (!data.isNull("alipaypayee")) {
                ui.alipayInfo.payee = data.getString("alipaypayee");
            }
            if (!data.isNull("wxnickname")) {
                ui.wxNickname = data.getString("wxnickname");
            }
            ui.loadTime = System.currentTimeMillis();

            if (!data.isNull("birthday")) {
                ui.birthday = data.getString("birthday");
            }

            // Stripping runs twice so that two different suffixes can go: "广东省广州市" loses "省" then
            // "市", ending as "广东广州".
            if (!data.isNull("area")) {
                ui.area = CityInfo.stripAdminSuffix(data.getString("area"));
                ui.area = CityInfo.stripAdminSuffix(ui.area);
            }
        }
        // Runs on failed responses too, where all flags are false and the count stays 0.
        ui.updateBindCount();
        return ui;
    }

    /**
     * Accepts both the converted 男 and a raw "M" in any case; null or empty is not male.
     */
    public static boolean isMale(String gender) {
        return !TextUtils.isEmpty(gender) && ("男".equals(gender) || gender.equalsIgnoreCase("M"));
    }

    /**
     * Adds one for each of WeChat, verified mobile, Weibo and QQ, giving 0 to 4; Alipay is not
     * counted. It adds to the current value, so a second call on the same object doubles the
     * count.
     */
    public void updateBindCount() {
        if (bindWeixin) {
            bindCount++;
        }
        if (mobileVerified) {
            bindCount++;
        }
        if (bindWeibo) {
            bindCount++;
        }
        if (bindQq) {
            bindCount++;
        }
    }
}

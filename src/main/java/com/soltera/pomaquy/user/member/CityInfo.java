/*
 * Holds one region entry, with name, code, level flags, id and parent id, and carries it between
 * Android components through Parcel. updateLevels derives the level flags from the code, and
 * stripAdminSuffix trims suffixes from place names.
 */
package com.soltera.pomaquy.user.member;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 城市信息（名称以及代码）
 */
public class CityInfo implements Parcelable {

    static String[] MUNICIPALITIES = {"北京", "上海", "天津", "重庆"};

    // 行政区划后缀
    static String[] ADMIN_SUFFIXES = {"省", "自治区", "特别行政区", "市", "区", "县", "自治县"};

    public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel source) {
            return new CityInfo(source);
        }
        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };

    // 名称
    public String name;

    // 代码
    public String code;

    public boolean province;
    public boolean city;

    public int id;

    public int parentId;

    public CityInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected CityInfo(Parcel in) {
        this.name = in.readString();
        this.code = in.readString();
        this.province = in.readByte() != 0;
        this.city = in.readByte() != 0;
        this.id = in.readInt();
        this.parentId = in.readInt();
    }

    /**
     * Suffixes are tried in array order and only the first one found is removed, though at every
     * place it occurs: "湖南省" becomes "湖南", and "广西壮族自治区" matches "自治区" before "区".
     */
    public static String stripAdminSuffix(String raw) {
        // 去除第一个匹配的行政区划后缀
        for (String suffix : ADMIN_SUFFIXES) {
            if (raw.contains(suffix)) {
                return raw.replace(suffix, "");
            }
        }
        return raw;
    }

    public void updateLevels() {
        this.province = isProvince();
        this.city = isCity();
    }

    /**
     * Reads the third and fourth characters, so the code needs four or more; "110000" is a
     * province, "110100" is not.
     */
    public boolean isProvince() {
        String level = code.substring(2, 4);
        return level.equals("00");
    }

    public boolean isCity() {
        return code.endsWith("00");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeByte(this.province ? (byte) 1 : (byte) 0);
        dest.writeByte(this.city ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeInt(this.parentId);
    }
}

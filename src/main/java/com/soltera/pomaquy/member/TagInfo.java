/*
 * Tag item parsed from JSON by fromJson and carried as a Parcelable. The parcel order is webpUrl,
 * tagId, name, picUrl, and the parcel constructor reads the fields in exactly that order.
 */
package com.soltera.pomaquy.member;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TagInfo implements Parcelable {

    public static final Creator<TagInfo> CREATOR = new Creator<TagInfo>() {
        @Override
        public TagInfo createFromParcel(Parcel source) {
            return new TagInfo(source);
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };

    public TagInfo() {
    }

    protected TagInfo(Parcel in) {
        this.webpUrl = in.readString();
        this.tagId = in.readInt();
        this.name = in.readString();
        this.picUrl = in.readString();
    }

    /**
     * Needs the id, name, pic and webp keys; a missing key throws JSONException and no partial
     * object is returned.
     */
    public static TagInfo fromJson(JSONObject json) throws JSONException {
        TagInfo tagInfo = new TagInfo();
        tagInfo.tagId = json.getInt("id");
        tagInfo.name = json.getString("name");
        tagInfo.picUrl = json.getString("pic");
        tagInfo.webpUrl = json.getString("webp");
        return tagInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.webpUrl);
        dest.writeInt(this.tagId);
        dest.writeString(this.name);
        dest.writeString(this.picUrl);
    }

    public String webpUrl;
    public int tagId;
    public String name;
    public String picUrl;
}

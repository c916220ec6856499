/*
 * Parcelable search history entry holding a keyword and a timestamp. The timestamp is written
 * first and the keyword second, and the parcel constructor reads them in that same order.
 */
package com.soltera.pomaquy.member;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchInfo implements Parcelable {

    public long timestamp;
    public String keyword;

    public SearchInfo() {
    }

    protected SearchInfo(Parcel in) {
        timestamp = in.readLong();
        keyword = in.readString();
    }

    public static final Creator<SearchInfo> CREATOR = new Creator<SearchInfo>() {
        @Override
        public SearchInfo createFromParcel(Parcel source) {
            return new SearchInfo(source);
        }

        @Override
        public SearchInfo[] newArray(int size) {
            return new SearchInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(keyword);
    }
}

/*
 * Parcelable pair of a list position and a selected flag, built with create. The parcel holds the
 * int and then the flag as one byte, and the parcel constructor reads them back in that same
 * order.
 */
package com.soltera.pomaquy.member;

import android.os.Parcel;
import android.os.Parcelable;

public class PosInfo implements Parcelable {
    public static final Creator<PosInfo> CREATOR = new Creator<PosInfo>() {
        @Override
        public PosInfo createFromParcel(Parcel source) {
            return new PosInfo(source);
        }

        @Override
        public PosInfo[] newArray(int size) {
            return new PosInfo[size];
        }
    };

    public int position;

    public boolean selected;

    public PosInfo() {
    }

    protected PosInfo(Parcel in) {
        position = in.readInt();
        selected = in.readByte() != 0;
    }

    public static PosInfo create(int position, boolean selected) {
        PosInfo info = new PosInfo();
        info.position = position;
        info.selected = selected;
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
    }
}

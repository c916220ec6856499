/*
 * Holds one animated image item from the server: fromJson parses it, it is passed between
 * components as a Parcelable, and assignColors tints it. fromJson also reconciles the server like
 * count with the like state stored through CacheDao, and takes the display size from the animated
 * webp URL. The parcel constructor reads fields in exactly the order writeToParcel writes them, so
 * any new field must be added to both at the same position.
 */
package com.soltera.pomaquy.member;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.util.CommonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GifInfo implements Parcelable {

    public static final Creator<GifInfo> CREATOR = new Creator<GifInfo>() {
        @Override
        public GifInfo createFromParcel(Parcel source) {
            return new GifInfo(source);
        }

        @Override
        public GifInfo[] newArray(int size) {
            return new GifInfo[size];
        }
    };

    /**
     * Palette of hex colours cycled by assignColors; its order decides which colour each list
     * position gets.
     */
    public static String[] colors = {"#8dd6e0", "#b0eaf0", "#32aef8", "#f8f5eb", "#83a3d0", "#80807a", "#804340", "#887242", "#f8f8f8", "#f0b0c3", "#d09d56", "#7aade0", "#f8b858", "#f8f8f2", "#123858", "#403633", "#2d3a60", "#111411", "#704a30", "#080808", "#dbe2e8", "#538dc0", "#e0e0da", "#f8f59e", "#121538", "#e0c09a", "#f0f0e3", "#e9ece2", "#f8f2d8", "#2083a0", "#090c09", "#b09d8a", "#f0c0ca", "#989898", "#717471", "#548434", "#5e85b8", "#e05d4d", "#101010", "#153848", "#2e3848", "#4b5825"};

    public GifInfo() {
    }

    /**
     * Booleans travel as one byte, where any nonzero value reads as true.
     */
    protected GifInfo(Parcel in) {
        webpUrl = in.readString();
        animatedWebpUrl = in.readString();
        picUrl = in.readString();
        legacyId = in.readInt();
        itemHeight = in.readInt();
        description = in.readString();
        color = in.readInt();
        gifId = in.readInt();
        createTime = in.readLong();
        fileSize = in.readLong();
        dateText = in.readString();
        sizeText = in.readString();
        sourceWidth = in.readInt();
        width = in.readInt();
        height = in.readInt();
        isFav = in.readByte() != 0;
        source = in.readString();
        liked = in.readByte() != 0;
        likeCount = in.readInt();
        dislikeCount = in.readInt();
        likeText = in.readString();
        dislikeText = in.readString();
    }

    /**
     * Needs the id, awebp, webp and pic keys and throws JSONException if any is missing. like is
     * optional, and an absent or null like leaves likeCount at 0. card is passed through to the
     * item height calculation.
     */
    public static GifInfo fromJson(JSONObject json, boolean card) throws JSONException {
        GifInfo gifInfo = new GifInfo();
        gifInfo.gifId = json.getInt("id");
        gifInfo.animatedWebpUrl = json.getString("awebp");
        gifInfo.webpUrl = json.getString("webp");
        gifInfo.picUrl = json.getString("pic");

        if (!json.isNull("like")) {
            gifInfo.likeCount = json.getInt("like");
        }

        // If a stored state exists, liked comes from likedFlag 1 and the larger count wins. A
        // server count above the stored one is written back to the cache; otherwise the stored
        // count replaces it. For example, server 12 against stored 10 keeps 12 and stores it,
        // while server 8 against stored 10 shows 10.
        LikeState likeState = CacheDao.getInstance(MyApplication.getInstance().getBaseContext()).getLikeState(gifInfo.gifId);
        if (likeState.exists) {
            gifInfo.liked = likeState.likedFlag == 1;
            if (gifInfo.likeCount > likeState.likeCount) {
                CacheDao.getInstance(MyApplication.getInstance()).updateStatusCount(gifInfo.gifId, gifInfo.likeCount, true);
            } else {
                gifInfo.likeCount = likeState.likeCount;
            }
        }

        // Formatted after reconciliation, so the text matches the final likeCount.
        gifInfo.likeText = CommonUtils.formatLikeCount(gifInfo.likeCount);

        // Size comes from the animated webp file name; with no such URL, width, height and
        // itemHeight stay 0.
        if (!TextUtils.isEmpty(gifInfo.animatedWebpUrl)) {
            // Index 0 of the returned array is the width and index 1 is the height.
            int[] sizeInts = CommonUtils.parseSizeFromFileName(gifInfo.animatedWebpUrl);
            gifInfo.width = sizeInts[0];
            gifInfo.height = sizeInts[1];
            gifInfo.itemHeight = CommonUtils.calcItemHeight(MyApplication.getInstance().getBaseContext(), sizeInts, card);
        }

        return gifInfo;
    }

    /**
     * Gives each item a palette colour, starting at startOffset wrapped to the palette length and
     * then cycling. With 42 colours and offset 40, items get indexes 40, 41, 0, 1 and so on. The
     * list is changed in place and returned, and null is returned as is. startOffset must not be
     * negative, because a negative remainder would index outside the array.
     */
    public static List<GifInfo> assignColors(List<GifInfo> gifs, int startOffset) {
        if (gifs != null) {
            int index = startOffset % colors.length;
            if (index >= colors.length)
                index = 0;
            for (int t = 0; t < gifs.size(); ++t) {
                if (index >= colors.length)
                    index = 0;
                gifs.get(t).color = Color.parseColor(colors[index++]);
            }
        }

        return gifs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(webpUrl);
        dest.writeString(animatedWebpUrl);
        dest.writeString(picUrl);
        dest.writeInt(legacyId);
        dest.writeInt(itemHeight);
        dest.writeString(description);
        dest.writeInt(color);
        dest.writeInt(gifId);
        dest.writeLong(createTime);
        dest.writeLong(fileSize);
        dest.writeString(dateText);
        dest.writeString(sizeText);
        dest.writeInt(sourceWidth);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeByte(isFav ? (byte) 1 : (byte) 0);
        dest.writeString(source);
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        dest.writeInt(likeCount);
        dest.writeInt(dislikeCount);
        dest.writeString(likeText);
        dest.writeString(dislikeText);
    }

    public String webpUrl;

    public String animatedWebpUrl;

    public String picUrl;

    /**
     * Still written to and read from the parcel, though fromJson never sets it.
     */
    @Deprecated
    public int legacyId;

    /**
     * Display height from calcItemHeight; it stays 0 when there is no animated webp URL.
     */
    public int itemHeight;

    public String description;

    /**
     * Colour int set by assignColors; fromJson leaves it 0.
     */
    public int color;

    public int gifId;

    public long createTime;

    public long fileSize;

    public String dateText;

    public String sizeText;

    public int sourceWidth;

    public int width;

    public int height;

    public boolean isFav;

    public String source;

    /**
     * Set only from the stored like state in fromJson, and false when none is stored.
     */
    public boolean liked;

    public int likeCount;

    public int dislikeCount;

    public String likeText;

    public String dislikeText;
}

/*
 * Caches tinted icon drawables in one process-wide instance, keyed by resource id and colour, so
 * repeated requests for the same pair reuse one Drawable. getDrawable builds missing entries
 * through PictureUtils at a fixed 24dp square size and counts how often each entry is handed out.
 */
package com.soltera.pomaquy.member;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;

import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;

public class DrawableCache {

    /**
     * Created by the first getInstance call with that call's context; contexts passed to later
     * calls are ignored.
     */
    private static DrawableCache instance;
    private Context context;
    private ArrayMap<String, CacheEntry> entries = new ArrayMap<>();
    class CacheEntry {
        public int resId;
        public Drawable drawable;
        /**
         * Starts at 1 when the entry is built and rises by one on each hit.
         */
        int refCount;
    }

    /**
     * Icon edge in pixels, converted from 24dp once in the constructor.
     */
    private int iconSizePx = 0;

    public DrawableCache(Context context) {
        this.context = context;
        iconSizePx = CommonUtils.dpToPx(context, 24);
    }

    public static DrawableCache getInstance(Context context) {
        if (instance == null) {
            instance = new DrawableCache(context);
        }
        return instance;
    }

    /**
     * Key joins resource id and colour, e.g. resId 12 with colour 48 gives "12_48".
     */
    private String buildKey(int resId, int color) {
        StringBuilder builder = new StringBuilder();
        builder.append(resId).append("_").append(color);
        return builder.toString();
    }

    /**
     * A hit bumps the entry's reference count; a miss builds a fresh drawable in that color at the
     * 24dp icon size.
     */
    public Drawable getDrawable(int resId, int color) {
        CacheEntry result = entries.get(buildKey(resId, color));
        // An entry whose drawable is null counts as a miss and is replaced with a fresh entry.
        if (result == null || result.drawable == null) {
            result = new CacheEntry();
            result.resId = resId;
            result.drawable = PictureUtils.createDrawable(context, resId, Color.BLACK, color, iconSizePx, iconSizePx);
            result.refCount = 1;
            entries.put(buildKey(resId, color), result);
        } else {
            result.refCount++;
        }
        // Every caller of the same key gets the same Drawable object, so a change to its state
        // shows wherever it is used.
        return result.drawable;
    }
}

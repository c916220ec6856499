package com.soltera.pomaquy.gifcam.model;

import android.text.TextUtils;

import java.util.List;

public class ImageFolder {

    public String folderId;
    public String name;
    public MediaItem cover;
    public List<MediaItem> images;


    /**
     * Folders are equal when folderId matches, and two null ids count as equal. Null is equal to
     * no folder; other types fall back to identity.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageFolder other = (ImageFolder) o;
            return other != null && TextUtils.equals(other.folderId,folderId);
        }catch (ClassCastException e){
            e.printStackTrace();
        }
        return super.equals(o);
    }

    /** Follows equals: folders with the same folderId, or both without one, hash alike. */
    @Override
    public int hashCode() {
        return folderId == null ? 0 : folderId.hashCode();
    }
}

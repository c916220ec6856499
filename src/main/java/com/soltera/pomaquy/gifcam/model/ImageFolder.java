package com.soltera.pomaquy.gifcam.model;

import android.text.TextUtils;

import java.util.List;

public class ImageFolder {

    public String folderId;
    public String name;
    public MediaItem cover;
    public List<MediaItem> images;


    /**
     * Folders are equal when folderId matches, and two null ids count as equal. Other types fall
     * back to identity.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageFolder other = (ImageFolder) o;
            return TextUtils.equals(other.folderId,folderId);
        }catch (ClassCastException e){
            e.printStackTrace();
        }
        return super.equals(o);
    }
}

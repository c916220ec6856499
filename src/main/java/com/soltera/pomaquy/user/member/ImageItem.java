/*
 * Serializable record of one image's path, display name and add time.
 */
package com.soltera.pomaquy.user.member;

import java.io.Serializable;

/**
 * 图片Bean, 如果需要添加字段,请在下面添加并且在构造函数中传值
 */
public class ImageItem implements Serializable{
    public String path;// 图片的路径
    public String title;// 图片的名字
    public long dateAdded;// 图片被添加的时间

    public ImageItem() {

    }

    public ImageItem(String path, String title, long dateAdded) {
        this.path = path;
        this.title = title;
        this.dateAdded = dateAdded;
    }

    /**
     * Two items match when their paths are equal ignoring case; any other type falls back to
     * identity after the cast fails.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageItem other = (ImageItem) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}

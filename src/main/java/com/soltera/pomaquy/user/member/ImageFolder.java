/*
 * Groups picked images into folders keyed by the name of each file's parent directory, building
 * the list one image at a time. A folder's cover and path come from the image that created it.
 */
package com.soltera.pomaquy.user.member;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFolder{
    public String dirPath;// 当前文件夹的绝对路径
    public String coverPath;// 封面路径
    public String name;// 当前文件夹的名字
    public List<ImageItem> images = new ArrayList<ImageItem>();

    /**
     * Skips null input, empty paths and paths that are not existing files; matching uses only the
     * directory name, so two directories with the same name share one entry.
     */
    public static void addImageToFolder(List<ImageFolder> folders, ImageItem imageItem) {
        if (folders == null || imageItem == null || TextUtils.isEmpty(imageItem.path)) {
            return;
        }
        File imageFile = new File(imageItem.path);
        if (!imageFile.isFile()) {
            return;
        }
        ImageFolder imageFolder = null;
        for (int i = 0; i < folders.size(); i++) {
            ImageFolder folder = folders.get(i);
            if (imageFile.getParentFile().getName().equals(folder.name)) {
                imageFolder = folder;
                break;
            }
        }
        if (imageFolder == null) {
            imageFolder = new ImageFolder();
            imageFolder.name = imageFile.getParentFile().getName();
            imageFolder.coverPath = imageItem.path;
            imageFolder.dirPath = imageFile.getParentFile().getAbsolutePath();
            folders.add(imageFolder);
        }
        imageFolder.images.add(imageItem);
    }

    /**
     * Equality rests on dirPath alone; a non-ImageFolder argument falls back to identity after the
     * cast failure is logged.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageFolder other = (ImageFolder) o;
            return TextUtils.equals(other.dirPath,this.dirPath);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}

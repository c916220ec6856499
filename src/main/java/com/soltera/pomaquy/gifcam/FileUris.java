/*
 * Builds new GIF file paths in ApiUrls.LOCAL_GIF_DIR, creating the folder first, and wraps a File
 * in a file-scheme Uri. Each name is "gif_" plus the current millisecond count plus ".gif".
 */
package com.soltera.pomaquy.gifcam;

import android.net.Uri;

import com.soltera.pomaquy.control.ApiUrls;

import java.io.File;

/**
 * Names the files the camera writes, in the app's gif folder.
 */
public class FileUris {

    /** A new file name for a made picture (type 1: a GIF); its folder is created. */
    public static File createFile(int type) {
        File dir = new File(ApiUrls.LOCAL_GIF_DIR);
        dir.mkdirs();
        return new File(dir, "gif_" + System.currentTimeMillis() + ".gif");
    }

    public static Uri fromFile(File file) {
        return Uri.fromFile(file);
    }
}

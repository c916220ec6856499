/*
 * Adds nothing to ImageItem but a constructor passing path, name and time straight through.
 */
package com.soltera.pomaquy.gifcam.model;

import com.soltera.pomaquy.user.member.ImageItem;

/**
 * An image on the device: path, display name and the time it was added.
 */
public class MediaItem extends ImageItem {

    public MediaItem(String path, String name, long time) {
        super(path, name, time);
    }
}

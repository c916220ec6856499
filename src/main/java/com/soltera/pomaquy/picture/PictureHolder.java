/*
 * Holds a recorded Picture with its bounds and an optional clip rectangle that starts null. Only
 * the Picture can be read from outside the package; the constructor and setClipBounds are
 * package-private.
 */
package com.soltera.pomaquy.picture;

import android.graphics.Picture;
import android.graphics.RectF;

public class PictureHolder {

    private Picture mPicture;

    private RectF mBounds;

    private RectF mClipBounds;

    PictureHolder(Picture picture, RectF bounds) {
        mClipBounds = null;
        mPicture = picture; 
        mBounds = bounds; 
    }    

    public Picture getPicture() { return mPicture; }

    void setClipBounds(RectF clipBounds) {
        mClipBounds = clipBounds;
    }

} // end of class PictureHolder

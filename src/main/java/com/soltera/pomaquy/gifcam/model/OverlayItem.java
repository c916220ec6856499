/*
 * Base model for an item placed over an image. It holds the item's size, position, accumulated
 * scale, center and a Matrix that collects every translate, rotate and scale applied to it.
 * translate updates both the x/y fields and the matrix, while rotate and scale change only the
 * matrix, so x and y track translation alone. copy replays size and position onto a new item and
 * then overwrites its matrix values.
 */
package com.soltera.pomaquy.gifcam.model;

import android.graphics.Matrix;

public class OverlayItem {

    protected String name;
    /** width */
    protected int width;
    /** height */
    protected int height;
    /** diagonal */
    protected double diagonal;

    /** x */
    protected float x;
    /** y */
    protected float y;

    /** basic scale */
    protected float scale = 1.0f;
    /**
     * -1 marks the center as unset. The first translate computes it from the new position plus
     * half the size, and later calls shift it by the delta.
     */
    protected float centerX = -1;
    protected float centerY = -1;

    /** page index */
    protected int pageIndex;
    /** zOrder */
    protected int zOrder;
    protected Matrix transform = new Matrix();

    public String getName() {
        return name;
    }

    protected void setScale(float s) {
        scale = s;
    }

    public void translate(float dx,float dy) {
        x += dx;
        y += dy;
        if (centerX == -1) {
            // Example: with width 100, a first translate to x = 20 gives centerX 70. width/2 is
            // integer division, so width 101 also gives 70.
            centerX = x + width/2;
        }else {
            centerX+=dx;
        }
        if (centerY == -1) {
            centerY = y + height/2;
        }else {
            centerY+=dy;
        }
        transform.postTranslate(dx, dy);
    }

    public void rotate(float degrees, float px , float py) {
        transform.postRotate(degrees,px,py);
    }

    /**
     * Only sx is folded into the scale field; sy reaches the matrix but is not recorded.
     */
    public void scale(float sx, float sy, float px, float py) {
        transform.postScale(sx,sy,px,py);
        scale *= sx;
    }

    public void setZOrder(int z){
        zOrder =z;
    }


    public void setName(String n){
        name = n;
    }

    public float getScale() {
        return scale;
    }

    public void setPageIndex(int pi) {
        pageIndex = pi;
    }

    public float getX() {
        return x;
    }

    public void setHeight(int h) {
        height = h;
    }

    public float getY() {
        return y;
    }

    public void setWidth(int w) {
        width = w;
    }

    public int getZOrder() {
        return zOrder;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns the live matrix, so changes made through it change this item.
     */
    public Matrix  getTransform(){
        return transform;
    }

    /**
     * Stores a copy, so later changes to the caller's matrix do not affect this item.
     */
    public void setTransform(Matrix m) {
        transform = new Matrix(m);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Example: a 30x40 item gets a diagonal of 50; a zero side gives 0.
     */
    public void updateDiagonal() {
        if (height == 0 || width == 0) {
            diagonal = 0;
        } else {
            diagonal = Math.hypot(width, height);
        }
    }

    public OverlayItem copy() {
        OverlayItem newItem = new OverlayItem();
        newItem.setName(name);
        newItem.setHeight(height);
        newItem.setWidth(width);
        newItem.updateDiagonal();
        newItem.translate(x,y);
        newItem.setZOrder(zOrder);
        newItem.setScale(scale);
        float [] v = new float[9];
        transform.getValues(v);
        // Copying the nine values gives the new item its own matrix and replaces the translation
        // that translate added above.
        newItem.getTransform().setValues(v);
        return newItem;
    }

}

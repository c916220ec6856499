/*
 * Callback that receives the adapter position of a chosen grid item.
 */
package com.soltera.pomaquy.gifcam.adapter;

public interface OnItemSelectedListener {

    void onItemSelected(int position);
}

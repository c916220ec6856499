/*
 * Empty abstract PagerAdapter subclass with no members of its own.
 */
package com.soltera.pomaquy.adapter;

import android.support.v4.view.PagerAdapter;

public abstract class MyFragmentStatePagerAdapter extends PagerAdapter {
}

/*
 * Feeds a ViewPager with fragments through one FragmentTransaction per update: instantiateItem and
 * destroyItem add to it, and finishUpdate commits it at once. A page's fragment is found again by
 * its tag, so pages leave by detach and return by attach with their instance intact.
 * setPrimaryItem moves menu visibility and the user-visible hint to the current page; the adapter
 * itself saves no state.
 */
package com.soltera.pomaquy.fragment;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are fragments, kept in the FragmentManager under a tag made from the
 * pager id, the item id and the page name. Only the current page is user-visible.
 */
public abstract class MyFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public MyFragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public String getItemName(int position) {
        return String.valueOf(getPageTitle(position));
    }

    public long getItemId(int position) {
        return position;
    }


    protected String makeFragmentName(int viewId, long id, int position) {
        // Example: pager id 5, item id 2 and title Hot give "pager:5:2:Hot". A null title becomes
        // "null", and because the name is part of the tag, a changed title gets a new fragment.
        return "pager:" + viewId + ":" + id + ":" + getItemName(position);
    }

    /**
     * The tag of the page fragment at position, or "" when there is no such page.
     */
    public String getFragmentTag(int viewId, long key, int position) {
        return position >= 0 && position < getCount() ? makeFragmentName(viewId, key, position) : "";
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            // The pager id is used both in the tags and as the container for added fragments, so a
            // pager without an id is refused.
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), getItemId(position), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, name);
        }
        // Pages created off screen start hidden, so a fragment that loads on the hint waits until
        // it becomes primary.
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the manager under its tag, so instantiateItem can find it
        // and reattach it.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Commits immediately, even after state saving, so the pages exist before the pager
            // lays them out.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}

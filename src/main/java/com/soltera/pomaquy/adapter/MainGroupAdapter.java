/*
 * Pages a ViewPager through a label list, building one WaterFallFragment per label from the label
 * id. Page titles come from the labels and can key an optional fragment cache. getItemPosition
 * always answers POSITION_NONE, so after setLabels calls notifyDataSetChanged every page is
 * rebuilt. Before swapping the list, setLabels removes the fragments tagged for the old labels.
 */
package com.soltera.pomaquy.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.fragment.BaseFragment;
import com.soltera.pomaquy.fragment.MyFragmentPagerAdapter;
import com.soltera.pomaquy.fragment.WaterFallFragment;
import com.soltera.pomaquy.member.LabelInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainGroupAdapter extends MyFragmentPagerAdapter {

    private List<LabelInfo> labels;
    private FragmentManager fragmentManager;

    /**
     * Fragments by page title, filled only while cacheEnabled is true; labels with equal titles
     * share one entry.
     */
    private Map<CharSequence,BaseFragment> fragmentCache = new HashMap<>();

    /**
     * False by default, so createFragment builds a new fragment for each request.
     */
    boolean cacheEnabled = false;


    public MainGroupAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    /**
     * Returns -1 when no labels are set.
     */
    private int getLabelId(int position){
        return labels != null ? labels.get(position).id : -1;
    }

    /**
     * The first page and the rest are built the same way, as WaterFallFragment.newInstance(1,
     * label id), either taken from the cache by title or new.
     */
    public BaseFragment createFragment(int position) {
        BaseFragment fragment = null;
        CharSequence title = getPageTitle(position);
        if (position == 0) {
            if (cacheEnabled) {
                fragment = fragmentCache.get(title);
                if (fragment == null) {
                    fragment = WaterFallFragment.newInstance(1, getLabelId(position));
                    fragmentCache.put(title, fragment);
                }
            } else {
                fragment = WaterFallFragment.newInstance(1, getLabelId(position));
            }
        } else {

            if (cacheEnabled) {
                fragment = fragmentCache.get(title);
                if (fragment == null) {
                    fragment = WaterFallFragment.newInstance(1, getLabelId(position));
                    fragmentCache.put(title, fragment);
                }
            } else {
                fragment = WaterFallFragment.newInstance(1, getLabelId(position));
            }
        }
        return fragment;
    }

    public void clearCache() {
        fragmentCache.clear();
    }

    @Override
    public String getItemName(int position) {
        return getPageTitle(position).toString();
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After super, the fragment is also removed outright, unless position is beyond getCount
        // or the manager is destroyed.
        if (position > getCount()) {
            return;
        }
        if (!fragmentManager.isDestroyed()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove((Fragment)object);
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so notifyDataSetChanged drops and recreates all pages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Needs labels set; the title is the name of the label at position.
        return labels.get(position).name;
    }

    @Override
    public int getCount() {
        return labels != null ? labels.size() : 0;
    }

    public void setLabels(List<LabelInfo> labels) {
        // A destroyed manager can't start transactions, so the call is ignored and the old labels
        // stay.
        if (fragmentManager.isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (this.labels != null) {
            for (int i = 0; i < this.labels.size(); i++) {
                // Finds each old page by the tag makeFragmentName builds from the pager id, item
                // id and index, which must match how the pages were added.
                Fragment fragment = fragmentManager.findFragmentByTag(makeFragmentName(R.id.viewpage, getItemId(i), i));
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
            // Runs the removal at once, so the old fragments are gone before the new labels are
            // shown.
            fragmentManager.executePendingTransactions();
        }
        this.labels = labels;
        notifyDataSetChanged();
    }
}

package com.soltera.pomaquy.control;

import com.soltera.pomaquy.member.LabelInfo;

/**
 * Callbacks for changes of the labels' state.
 */
public interface  LabelListener{

    public void onLabelChanged(int postion, LabelInfo labelInfo);

    public void onRemove(int postion);

    public void onSelect(int postion);

    /**
     * What plus changes is decided by the implementer.
     */
    public int getCount(boolean plus);

}

package com.soltera.pomaquy.control;

import com.soltera.pomaquy.member.LabelInfo;

/**
 * Callbacks for changes of the labels' state.
 */
public interface  LabelListener{

    public void onLabelChanged(int type, LabelInfo labelInfo);

    public void onLabelClick(int position);

    public void onSelect(int mode);

    /**
     * What plus changes is decided by the implementer.
     */
    public int getCount(boolean plus);

}

/*
 * Shows up to ten tags as a horizontal row of TextViews inside a HorizontalScrollView parent, and
 * opens the child tag screen for a tapped tag. setData rebuilds the row on each call and hides the
 * parent scroll view when there is nothing to show. setActivity must be called before any tag is
 * tapped, because the activity is passed to ChildTagActivity.start.
 */
package com.soltera.pomaquy.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.activitys.ChildTagActivity;
import com.soltera.pomaquy.member.TagInfo;
import com.soltera.pomaquy.util.CommonUtils;

import java.util.List;

/**
 * 二级标签view
 */
public class MyTagView extends LinearLayout {
    private int itemHeight;
    private int itemMargin;
    private Activity activity;
    /**
     * Each tag view carries its TagInfo as its view tag, so the click reads name and tagId back
     * from it; views without a tag are ignored.
     */
    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            TagInfo info = (TagInfo) v.getTag();
            ChildTagActivity.start(activity, info.name, info.tagId);
        }
    };

    public MyTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        itemMargin = CommonUtils.dpToPx(context, 16);
        itemHeight = CommonUtils.dpToPx(context, 32);
    }

    private TextView createTagView(String text) {
        TextView tag = (TextView) View.inflate(getContext(),R.layout.tag_child_view,null);
        tag.setText(text);
        return tag;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requires the parent to be a HorizontalScrollView, because the casts here fail otherwise.
     */
    public void setData(List<TagInfo> data) {
        if (data == null || data.isEmpty()) {
            ((HorizontalScrollView)getParent()).setVisibility(View.GONE);
            return;
        }

        if (((HorizontalScrollView) getParent()).getVisibility() == GONE) {
            ((HorizontalScrollView) getParent()).setVisibility(View.VISIBLE);
        }
        // Clears the old tags so that repeated calls replace the row rather than append to it.
        removeAllViews();

        // Counts only the tags actually added, skipping null entries; the first tag added starts
        // selected.
        int index = 0;
        for (TagInfo info : data) {
            if (info == null) {
                continue;
            }

            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight);
            lp.leftMargin = itemMargin;
            TextView tagView = createTagView(info.name);
            if (index == 0) {
                tagView.setSelected(true);
            }
            tagView.setTag(info);
            tagView.setOnClickListener(clickListener);
            index++;
            // The last tag added also gets a right margin: with 3 entries it is the third, with 12
            // it is the tenth. index counts only added tags, while data.size() also counts null
            // entries.
            if (index == data.size() || index == 10) {
                lp.rightMargin = itemMargin;
            }
            addView(tagView, lp);

            if (index >= 10) {
                break;
            }
        }
    }
}

/*
 * An overlay that dims the screen and holds a ListView of ImageFolder rows along its bottom edge.
 * It starts hidden, and show() and hide() only switch its visibility. setData() copies the folders
 * and refreshes the adapter. A tap on a row hides the overlay and passes that folder's images and
 * name to the listener, flagging the first row. A tap on the dimmed area outside the list just
 * hides it.
 */
package com.soltera.pomaquy.user.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.user.member.ImageFolder;
import com.soltera.pomaquy.user.member.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The image picker's folder list, shown over the grid. Each row shows a folder's cover, name and
 * image count; tapping one reports its images and hides the list. The first folder is the one
 * with all images.
 */
public class MutiImageSelectView extends FrameLayout {

    /**
     * lastFolder is true only for the row at position 0.
     */
    public interface OnSelectListener {
        void onSelect(List<ImageItem> items, String folderTitle, boolean lastFolder);
    }

    private final List<ImageFolder> folders = new ArrayList<>();
    private final FolderAdapter adapter = new FolderAdapter();
    private OnSelectListener listener;

    public MutiImageSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        // Semi-transparent black fills the whole view behind the list, so the grid underneath
        // stays visible but dimmed.
        setBackgroundColor(0x99000000);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageFolder folder = folders.get(position);
                // The overlay is hidden before the listener runs, so a listener that calls show()
                // again wins.
                hide();
                if (listener != null) {
                    listener.onSelect(folder.images, folder.name, position == 0);
                }
            }
        });
        // The list wraps its rows at the bottom; when it is shorter than this view, the area above
        // it is the dimmed part that catches taps.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The list consumes row taps, so this runs only for taps outside the list.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setData(List<ImageFolder> data) {
        folders.clear();
        // The list is copied, so later changes to data do not show until setData() is called
        // again; a null list throws.
        folders.addAll(data);
        adapter.notifyDataSetChanged();
    }

    public void setISelectListens(OnSelectListener listener) {
        this.listener = listener;
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 64 dp rounded to pixels, e.g. 128 at density 2; it sets the cover's size and its
            // decode size, and a quarter of it becomes the label's left padding.
            int size = (int) (64 * getResources().getDisplayMetrics().density + 0.5f);
            // A reused row is one built below; its children are found by position, with child 0
            // the cover and child 1 the label.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(new SimpleDraweeView(getContext()), new LinearLayout.LayoutParams(size, size));
                TextView name = new TextView(getContext());
                name.setPadding(size / 4, 0, 0, 0);
                row.addView(name);
            }
            ImageFolder folder = folders.get(position);
            SimpleDraweeView cover = (SimpleDraweeView) row.getChildAt(0);
            if (folder.coverPath != null) {
                // The image is decoded at the cover's pixel size rather than at full size, and
                // passing the old controller lets Fresco reuse it when the row is recycled.
                cover.setController(Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(folder.coverPath)))
                                .setResizeOptions(new ResizeOptions(size, size)).build())
                        .setOldController(cover.getController())
                        .build());
            }
            ((TextView) row.getChildAt(1)).setText(folder.name + " (" + folder.images.size() + ")");
            return row;
        }
    }
}

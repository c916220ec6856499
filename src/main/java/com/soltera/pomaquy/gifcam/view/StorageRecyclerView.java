/*
 * Shows every JPEG, PNG and GIF image in the external media store with a positive size as a
 * five-column grid, newest first, and groups the listed files by their parent directory. The
 * constructor sets up the grid layout and works out an item width from the screen width.
 * onAttachedToWindow then creates the adapter once and starts loader 0 on the hosting activity.
 * The loader callbacks query the media store and hand each finished cursor to populateFolders,
 * which fills the adapter and the folders list that findFolder searches. The context must be an
 * Activity for the width lookup and an AppCompatActivity for the loader start, since both are
 * casts.
 */
package com.soltera.pomaquy.gifcam.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.soltera.pomaquy.gifcam.adapter.DividerDecoration;
import com.soltera.pomaquy.gifcam.adapter.ImageGridAdapter;
import com.soltera.pomaquy.gifcam.adapter.OnItemSelectedListener;
import com.soltera.pomaquy.gifcam.model.ImageFolder;
import com.soltera.pomaquy.gifcam.model.MediaItem;
import com.soltera.pomaquy.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 储存器内图片的RecyclerView，显示所有图片，并按所在目录归类
 */
public class StorageRecyclerView extends RecyclerView {
    /**
     * Kept here so a listener set before the adapter exists can be handed to it when
     * onAttachedToWindow creates the adapter.
     */
    OnItemSelectedListener itemClickListener;
    private final int columnCount = 5;
    private final int itemSpacingDp = 8;
    /**
     * After a load fills the adapter, a non-empty list here is passed to selectItems.
     */
    private ArrayList<String> extraPaths = new ArrayList<>();
    private Context context;
    private ImageGridAdapter adapter;
    private int itemWidth;
    private LinearLayoutManager layoutManager;
    /**
     * When true, populateFolders still lists images but skips grouping them into folders.
     */
    private boolean foldersDisabled = false;
    /**
     * Holds one entry per distinct parent directory, keyed by its absolute path in folderId,
     * appended in the order the cursor first reaches each directory.
     */
    private ArrayList<ImageFolder> folders = new ArrayList<ImageFolder>();

    public StorageRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StorageRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        layoutManager = new GridLayoutManager(this.context, columnCount);
        setLayoutManager(layoutManager);
        addItemDecoration(new DividerDecoration(this.context, columnCount));
        // 屏幕宽度减去列间距后平分给每列
        int screenWidthPx = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        int itemSpacingPx = CommonUtils.dpToPx(context, itemSpacingDp);
        // For example, on a 1080 px screen where 8dp converts to 24 px, four gaps take 96 px,
        // leaving (1080 - 96) / 5 = 196 px per column; integer division drops the remainder.
        itemWidth = (screenWidthPx - (itemSpacingPx * (columnCount - 1))) / columnCount;
    }

    /**
     * Scans linearly for a folderId equal to path under TextUtils.equals, so two nulls also match;
     * returns null when nothing matches.
     */
    private ImageFolder findFolder(String path) {
        if (folders != null) {
            for (ImageFolder f : folders)
                if (TextUtils.equals(f.folderId, path))
                    return f;
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check limits adapter creation, setAdapter and the loader start to the first
        // attach; later re-attaches reuse them.
        if (adapter == null) {
            adapter = new ImageGridAdapter(context, itemWidth);
            adapter.setSelectionListener(itemClickListener);
            setAdapter(adapter);
            ((AppCompatActivity) context).getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        }
    }

    /**
     * Builds the media store query and, on each finished load, rebuilds the grid through
     * populateFolders.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Projection order matters, because the column-name fields below take their values by
        // index.
        private final String[] columns = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID
        };
        private final String columnDataPath = columns[0];
        private final String columnDataName = columns[1];
        private final String columnDataAdded = columns[2];
        private final String columnDataMime = columns[3];
        private final String columnDataSize = columns[4];
        private final String[] selectionArgs = new String[]{
                "image/jpeg",
                "image/png",
                "image/gif"
        };
        // Keeps rows with a positive size whose MIME type equals one of the three selectionArgs,
        // bound to the three placeholders in order.
        private final String selection = columnDataSize + ">0 AND (" + columnDataMime + "=? OR " + columnDataMime + "=? OR " + columnDataMime + " =?)";
        private final String sortOrder = columnDataAdded + " DESC";

        // Files the media store lists may no longer be on disk; a null or empty path counts as
        // missing.
        private boolean fileExists(String path) {
            if (!TextUtils.isEmpty(path)) {
                return new File(path).exists();
            }
            return false;
        }

        // Walks the cursor from its first row and turns each row whose file still exists into a
        // MediaItem. A row with an empty display name is not added to the grid but still goes
        // through folder grouping, with a null item. A null or empty cursor leaves the adapter and
        // folders untouched.
        public void populateFolders(Loader<Cursor> loader, Cursor data) {
            if (data != null && data.getCount() > 0) {
                List<MediaItem> rows = new ArrayList<>();
                data.moveToFirst();
                // getColumnIndexOrThrow throws if a projected column is absent from the cursor.
                int pathIndex = data.getColumnIndexOrThrow(columnDataPath);
                int nameIndex = data.getColumnIndexOrThrow(columnDataName);
                int timeIndex = data.getColumnIndexOrThrow(columnDataAdded);
                do {
                    String path = data.getString(pathIndex);
                    String name = data.getString(nameIndex);
                    long time = data.getLong(timeIndex);
                    if (fileExists(path)) {
                        MediaItem item = null;
                        if (!TextUtils.isEmpty(name)) {
                            item = new MediaItem(path, name, time);
                            rows.add(item);
                        }

                        // 管理图片分组到目录
                        if (!foldersDisabled) {
                            // getParentFile is null for a path with no parent part; such an image
                            // is shown but not grouped.
                            File parent = new File(path).getParentFile();
                            if (parent != null && parent.exists()) {
                                String folderPath = parent.getAbsolutePath();
                                ImageFolder folder = findFolder(folderPath);
                                // The first image seen in a directory becomes its cover and starts
                                // its image list; later images are appended.
                                if (folder == null) {
                                    folder = new ImageFolder();
                                    folder.name = parent.getName();
                                    folder.folderId = folderPath;
                                    folder.cover = item;
                                    List<MediaItem> folderItems = new ArrayList<MediaItem>();
                                    folderItems.add(item);
                                    folder.images = folderItems;
                                    folders.add(folder);
                                } else {
                                    folder.images.add(item);
                                }
                            }
                        }
                    }
                } while (data.moveToNext());
                // The adapter gets the whole list at once after the loop, in newest-first cursor
                // order.
                adapter.setItems(rows);
                if (extraPaths != null && extraPaths.size() > 0) {
                    adapter.selectItems(extraPaths);
                }
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(
                    context,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            populateFolders(loader, data);
        }

        // Nothing is cleared on reset, so the adapter keeps its last items.
        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    /**
     * Before the adapter exists only the field is stored, and onAttachedToWindow applies it;
     * afterwards the adapter is updated at once.
     */
    public void setOnImageItemClickListener(OnItemSelectedListener listener) {
        itemClickListener = listener;
        if (adapter != null)
            adapter.setSelectionListener(itemClickListener);
    }
}

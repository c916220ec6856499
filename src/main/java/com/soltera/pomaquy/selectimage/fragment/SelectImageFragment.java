/*
 * Shows the device's JPEG, PNG and GIF images from MediaStore in a three-column grid and returns
 * the tapped image's path to the host activity. onViewCreated builds the grid and its adapter,
 * then starts loader 0 on the host's loader manager. The loader queries the external images table
 * newest first, and handleCursor turns the rows into MediaItems for the adapter while grouping
 * them by parent directory into folders. Tapping a cell puts the path under the "image" extra with
 * RESULT_OK and finishes the activity. The host must be an AppCompatActivity, because the loader
 * manager is reached through that cast.
 */
package com.soltera.pomaquy.selectimage.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltera.pomaquy.R;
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

public class SelectImageFragment extends Fragment {

    /**
     * Cached in onCreate. onViewCreated and the loader callbacks use it as their context, so they
     * depend on onCreate having run first.
     */
    Activity activity;
    RecyclerView recyclerView;
    private final String tag="SelectImage";
    private ImageGridAdapter adapter;
    /**
     * Never changed in this class, so handleCursor always groups images into folders.
     */
    private boolean skipFolders=false;
    private int itemWidth;
    LinearLayoutManager layoutManager;

    private final int spanCount=3;
    private final int defaultType=1;

    /**
     * Paths to preselect after loading. selectItems is called only when this list is non-empty.
     */
    private ArrayList<String> imagePaths=new ArrayList<>();
    private ArrayList<ImageFolder> folders=new ArrayList<>();

    /**
     * Linear search on folderId, which handleCursor sets to the parent directory's absolute path.
     * Returns null when no folder matches.
     */
    private ImageFolder findFolder(String folderPath) {
        if (folders != null) {
            for (ImageFolder folder : folders) {
                if (TextUtils.equals(folder.folderId, folderPath)) {
                    return folder;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selectimage_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(activity, spanCount));
        // Takes the screen width minus spanCount+1 one-dp gaps and splits it over the columns. For
        // example, a screen 1080px wide at 3px per dp gives (1080 - 3*4)/3 = 356px per cell.
        itemWidth = (activity.getWindowManager().getDefaultDisplay().getWidth() - CommonUtils.dpToPx(activity,1.0F) * (spanCount + 1)) / spanCount;
        adapter = new ImageGridAdapter(activity, itemWidth);

        adapter.setSelectionListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                Intent intent = new Intent();
                // getItem resolves the tapped cell's MediaItem, and its path is the only data
                // handed back to the caller.
                intent.putExtra("image", adapter.getItem(position).path);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        recyclerView.setAdapter(adapter);

        ((AppCompatActivity) activity).getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks=new LoaderManager.LoaderCallbacks() {
        // Column order matters because the code addresses columns by index: 0 path, 1 display
        // name, 2 date added, 3 MIME type, 4 size.
        private final String[] projection={MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};

        // Returns false for null or empty paths and for rows whose file no longer exists on disk,
        // so stale MediaStore entries are skipped.
        private boolean isExistingFile(String path) {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    return true;
                }
            }
            return false;
        }

        // 收集存在的图片，并按所在目录分组
        public void handleCursor(Loader<Cursor> loader, Cursor data){
            // A null or empty cursor leaves the adapter untouched, so the grid keeps whatever it
            // showed before.
            if (data != null && data.getCount() > 0) {
                List<MediaItem> items = new ArrayList<>();
                data.moveToFirst();
                do {
                    String path = data.getString(data.getColumnIndexOrThrow(projection[0]));
                    String title = data.getString(data.getColumnIndexOrThrow(projection[1]));
                    long dateAdded = data.getLong(data.getColumnIndexOrThrow(projection[2]));
                    if(isExistingFile(path)) {
                        MediaItem item = null;
                        // Rows without a display name are left out of the grid list.
                        if(!TextUtils.isEmpty(title)) {
                            item = new MediaItem(path,title,dateAdded);
                            items.add(item);
                        }
                        if(!skipFolders) {
                            File parentFile = new File(path).getParentFile();
                            // Images whose parent directory is missing or does not exist are not
                            // put into any folder.
                            if (parentFile != null && parentFile.exists()) {
                                String parentPath = parentFile.getAbsolutePath();
                                ImageFolder folder = findFolder(parentPath);
                                // The first image seen in a directory becomes its cover. Rows
                                // arrive sorted by date added, newest first, so the cover is the
                                // newest image there.
                                if (folder == null) {
                                    folder = new ImageFolder();
                                    folder.name=parentFile.getName();
                                    folder.folderId=parentPath;
                                    folder.cover=item;
                                    List<MediaItem> folderImages=new ArrayList<>();
                                    folderImages.add(item);
                                    folder.images=folderImages;
                                    folders.add(folder);
                                } else {
                                    folder.images.add(item);
                                }
                            }
                        }

                    }
                } while (data.moveToNext());
                adapter.setItems(items);
                if(imagePaths!=null && imagePaths.size()>0){
                    adapter.selectItems(imagePaths);
                }
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Builds the WHERE clause with three placeholders, which are bound in order to the
            // MIME types on the next line.
            final String selection = projection[4] + ">0 AND " + projection[3] + "=? OR " + projection[3] + "=? OR " + projection[3] + " =?";
            final String[] selectionAgrs = new String[]{"image/jpeg", "image/png", "image/gif"};
            // Sorted by date added, descending, so handleCursor receives the newest images first.
            return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionAgrs, projection[2] + " DESC");
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // The raw LoaderCallbacks types its data as Object, so it is cast back to the Cursor
            // that the CursorLoader delivers.
            handleCursor(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };


}

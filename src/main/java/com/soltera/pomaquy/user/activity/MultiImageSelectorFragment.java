/*
 * Lists device images in a three-column grid, optionally led by a camera cell, and turns a tap
 * into either a head crop or a broadcast of the chosen path. Once the view exists, loadImages
 * starts a MediaStore cursor loader. The loaded rows become a flat list plus folder groups, with
 * an all-images folder put first, and the flat list feeds ImageAdapter. The host activity reads
 * the folders for its chooser and pushes a chosen folder back through updateImages. The showCamera
 * flag is shared by the adapter's count, view type and position mapping. Camera permission and
 * capture both use code 100: the host's permission result calls openCamera, and the capture result
 * reaches onCameraShot.
 */
package com.soltera.pomaquy.user.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.user.member.ImageFolder;
import com.soltera.pomaquy.user.member.ImageItem;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DraweeImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiImageSelectorFragment extends Fragment {

    public interface OnItemClickListener {
        /**
         * call the function when one item is clicked.
         * 
         * @param view the clicked view
         * @param position clicked position
         */
        void onItemClick(View view, int position);
    }

    /**
     * Selection listener, return the result by Activity
     */
    public interface OnSelectionListener {
        /**
         * Called once the user has taken a picture.
         * 
         * @param imageFile the file the camera wrote the picture to
         */
        void onCameraShot(File imageFile);

        /**
         * Called with false when the empty message is shown outside head mode, and with true
         * whenever images were set, including an empty list in head mode.
         */
        void onBottomBarChanged(boolean show);
    }

    private RecyclerView recyclerView;
    public ImageAdapter adapter;
    private TextView emptyView;
    private Button reloadButton;
    private OnSelectionListener listener;
    private LayoutInflater inflater;
    private List<ImageFolder> imageFolders;
    /**
     * Set by openCamera to the file the camera writes to. cameraPath starts empty, and
     * onActivityResult treats an empty path as meaning no shot is pending.
     */
    private File cameraFile;
    private String cameraPath = "";
    private boolean isSelectHead = false;
    /**
     * When true, adapter position 0 is the camera cell and image i sits at position i + 1.
     * onCreate sets it to the opposite of edit mode, and updateImages recomputes it.
     */
    private boolean showCamera = true;

    /**
     * Both flags travel in the arguments bundle, which is kept when the fragment is recreated;
     * onCreate and updateImages read them back from there.
     */
    public static MultiImageSelectorFragment newInstance(boolean isSelectHead,
            boolean isSelectEdit) {
        MultiImageSelectorFragment fragment = new MultiImageSelectorFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSelectHead", isSelectHead);
        bundle.putBoolean("isSelectEdit", isSelectEdit);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showEmptyMessage(int resId) {
        emptyView.setText(resId);
        emptyView.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);
    }

    private void hideEmptyViews() {
        emptyView.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
    }

    /**
     * With no mounted external storage, the error text is shown and no loader starts. initLoader
     * with id 0 on the activity's loader manager reuses a loader that already exists with that id
     * and delivers its last cursor again.
     */
    private void loadImages() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            hideEmptyViews();
            getActivity().getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        } else {
            showEmptyMessage(R.string.sdcard_error);
        }
    }

    /**
     * Returns true only when the camera may be used right away. On M and up, a missing grant
     * starts a request with code 100 on the host activity and returns false, and the host opens
     * the camera from its permission result if the grant arrives. Below M it always returns true.
     */
    private boolean checkCameraPermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[] {
                    Manifest.permission.CAMERA
                }, 100);
            }
        } else {
            result = true;
        }
        return result;
    }

    public List<ImageFolder> getImageFolders() {
        return imageFolders;
    }

    /**
     * lastFolder decides whether the camera cell is shown for the new list; edit mode, which has
     * no use for a shot, never shows it.
     */
    public void updateImages(List<ImageItem> imageItems, boolean lastFolder) {
        adapter.setImages(imageItems);
        showCamera = lastFolder && !getArguments().getBoolean("isSelectEdit");
    }

    /**
     * open camera for result
     */
    public void openCamera() {
        // Starts only when some app can handle ACTION_IMAGE_CAPTURE; otherwise a toast is shown.
        // The target is the current time in milliseconds plus .jpg under DCIM/Camera, for example
        // 123456789.jpg, and its parent folders are created first. The path is kept in cameraPath
        // so the host can save it.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            cameraFile = new File(Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DCIM + File.separator + "/Camera/",
                    String.valueOf(System.currentTimeMillis()) + ".jpg");
            if (!cameraFile.exists()) {
                cameraFile.getParentFile().mkdirs();
            } else if (cameraFile.exists()) {
                cameraFile.delete();
            }
            cameraPath = cameraFile.getPath();
            Uri imageUri = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                imageUri = Uri.fromFile(cameraFile);
            } else {
                imageUri = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider",
                        cameraFile);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult with code 100.
            startActivityForResult(cameraIntent, 100);
        } else {
            Toast.makeText(getActivity(), "\u6ca1\u6709\u76f8\u673a\u8bbe\u5907", Toast.LENGTH_SHORT).show();
        }
    }

    public String getCameraPath() {
        return cameraPath;
    }

    /**
     * On a successful capture with a path set and a listener present, the listener gets the file
     * first. A media scanner broadcast then asks the system to index the new picture so that later
     * MediaStore queries include it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!TextUtils.isEmpty(cameraPath)
                            && cameraFile != null && listener != null) {
                        listener.onCameraShot(cameraFile);
                        //发送广播通知图片增加了  
                        Uri uri = Uri.fromFile(cameraFile);
                        Intent broadcastIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        getActivity().sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
    }

    /**
     * A host that does not implement OnSelectionListener leaves listener null. Every call site
     * checks for null, so such a host just gets no callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnSelectionListener) context;
        } catch (ClassCastException e) {
            // host does not implement OnSelectionListener
        }
    }

    /**
     * Reads the mode flags from the arguments. getArguments must not be null here, so the fragment
     * has to be created through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        isSelectHead = bundle.getBoolean("isSelectHead");
        showCamera = !bundle.getBoolean("isSelectEdit");
    }

    /**
     * The inflater is kept because ImageAdapter.onCreateViewHolder inflates its cells with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_multi_image, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("_cammer_path", cameraPath);
    }

    /**
     * Builds the grid, sizes the cells and only then starts loading, so the adapter and the empty
     * views exist before any cursor arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ImageAdapter();
        recyclerView = (RecyclerView) view.findViewById(R.id.gridRecyclerview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int space_size = getResources().getDimensionPixelOffset(R.dimen.space_size);
        // Three cells share the screen width minus four spacings. For example, a 1080px screen
        // with an 8px space gives (1080 - 32) / 3 = 349px per cell. The decoration is given twice
        // the space as its gap.
        int cellSize = (metrics.widthPixels - space_size * 4) / 3;
        recyclerView.addItemDecoration(new GridSpacingDecoration(space_size * 2));
        recyclerView.setAdapter(adapter);
        adapter.setImageSize(cellSize);
        reloadButton = (Button) view.findViewById(R.id.btn_reload);
        emptyView = (TextView) view.findViewById(R.id.tv_empty_view);
        loadImages();
    }

    /**
     * load images from external storage
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // The columns are read by index into this array: 0 is the file path, 1 the display name, 2
        // the date added, which is also the sort key.
        private final String[] projection = new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns._ID
        };

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection filter, so every external image row is returned, newest first.
            return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, projection[2] + " DESC");
        }

        // Builds a fresh folder list on each non-null cursor. Rows with an empty display name, or
        // a name ending in "webp", are skipped. Every other row goes into the flat list and,
        // through ImageFolder.addImageToFolder, into its folder group. If at least one image was
        // kept, a folder holding the whole flat list, with the newest image as its cover, is
        // inserted at index 0. A null cursor leaves imageFolders unchanged.
        public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                List<ImageItem> mImages = new ArrayList<>();
                imageFolders = new ArrayList<>();
                if (data.getCount() > 0) {
                    while (data.moveToNext()) {
                        String imagePath = data.getString(
                                data.getColumnIndexOrThrow(projection[0]));
                        String imageName = data.getString(
                                data.getColumnIndexOrThrow(projection[1]));
                        long imageDate = data.getLong(
                                data.getColumnIndexOrThrow(projection[2]));
                        if (TextUtils.isEmpty(imageName))
                            continue;
                        if (imageName.endsWith("webp"))
                            continue;
                        ImageItem image = new ImageItem(imagePath, imageName, imageDate);
                        mImages.add(image);
                        ImageFolder.addImageToFolder(imageFolders, image);
                    }
                    if (!mImages.isEmpty()) {
                        ImageFolder folder = new ImageFolder();
                        folder.name = "\u6240\u6709\u56fe\u7247";
                        folder.dirPath = ".";
                        folder.coverPath = mImages.get(0).path;
                        folder.images = mImages;
                        imageFolders.add(0, folder);
                    }
                }
                // In head mode an empty result still goes through setImages, which leaves only the
                // camera cell when showCamera is set, and the bottom bar is shown.
                if (mImages.isEmpty() && !isSelectHead) {
                    showEmptyMessage(R.string.msg_empty_picture);
                    if (listener != null) {
                        listener.onBottomBarChanged(false);
                    }
                } else {
                    adapter.setImages(mImages);
                    if (listener != null) {
                        listener.onBottomBarChanged(true);
                    }
                }
            } else if (listener != null && !isSelectHead) {
                showEmptyMessage(R.string.msg_empty_picture);
                listener.onBottomBarChanged(false);
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            onCursorLoaded(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Offsets assume three columns. The first row gets top spacing, every cell gets bottom
     * spacing, and columns 0 and 1 get right spacing while column 2 gets none. For example,
     * position 4 is row 2, column 1: top 0, right spacing, bottom spacing. Positions include the
     * camera cell when it is shown.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        int spacing = 0;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % 3;
            if (position < 3) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
            if (column == 2) {
                outRect.left = 0;
                outRect.right = 0;
            } else {
                outRect.left = 0;
                outRect.right = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    /**
     * Holds the current image list and the cell size. Its position mapping depends on the
     * fragment's showCamera flag, so that flag and the list must describe the same state whenever
     * the grid lays out.
     */
    public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int cameraViewType = 1;
        final int imageViewType = 2;
        private List<ImageItem> mImages = new ArrayList<>();
        private int imageSize;

        public ImageAdapter() {
        }

        public void setImageSize(int imageSize) {
            this.imageSize = imageSize;
        }

        /**
         * A non-empty list is kept by reference rather than copied. A null or empty list leaves
         * the grid with no images, so only the camera cell can remain.
         */
        public void setImages(List<ImageItem> images) {
            if (images != null && images.size() > 0) {
                mImages = images;
            } else {
                mImages.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * Maps an adapter position to a list index by skipping the camera slot: with showCamera
         * set, position 1 is image 0, and position 0 is never passed here because it is bound as
         * the camera cell.
         */
        public ImageItem getItem(int position) {
            int newPos = showCamera ? position - 1 : position;
            return mImages.get(newPos);
        }

        /**
         * Detaches the Fresco controller of a recycled image cell, so its image request is
         * released while the view waits to be reused.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (ImageViewHolder.class.isInstance(holder)) {
                ((ImageViewHolder) holder).imageView.getController().onDetach();
            }

        }

        @Override
        public int getItemViewType(int position) {
            return showCamera && position == 0 ? cameraViewType : imageViewType;
        }

        /**
         * Camera cells get a fixed imageSize square, and image cells fill the column width with
         * imageSize as their height. Cells are inflated without a parent, so the layout params set
         * here are the ones the grid uses.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view = null;
            switch (viewType) {
                case cameraViewType:
                    view = inflater.inflate(R.layout.list_item_cammer, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
                    viewHolder = new CameraViewHolder(view);
                    break;
                case imageViewType:
                    view = inflater.inflate(R.layout.list_item_image, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, imageSize));
                    view.setVisibility(View.VISIBLE);
                    viewHolder = new ImageViewHolder(view);
                    break;
            }
            return viewHolder;
        }

        /**
         * The camera cell adds one position; for example, 5 images with showCamera set give 6
         * positions.
         */
        @Override
        public int getItemCount() {
            int imageCount = mImages != null ? mImages.size() : 0;
            return showCamera ? imageCount + 1 : imageCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImageViewHolder) {
                ImageItem image = getItem(position);
                if (image != null) {
                    ((ImageViewHolder) holder).bind(image);
                }
            } else if (holder instanceof CameraViewHolder) {
                ((CameraViewHolder) holder).bindCameraClick();
            }
        }

        /**
         * Styles the camera icon once per holder at 48dp, in a fixed grey on the camera background
         * colour.
         */
        class CameraViewHolder extends RecyclerView.ViewHolder {
            ImageView cameraIcon;

            public CameraViewHolder(View itemView) {
                super(itemView);
                cameraIcon = (ImageView) itemView.findViewById(R.id.camera);
                int iconBgColor = ContextCompat.getColor(getActivity(), R.color.camera);
                int drawableSize = CommonUtils.dpToPx(getContext(), 48.0F);
                PictureUtils.showPictureWithStyle(getActivity(), cameraIcon,
                        R.raw.ic_addask_topbar_48px, Color.parseColor("#bbbbbb"), iconBgColor,
                        drawableSize, drawableSize);
            }

            /**
             * The click listener is reset on every bind. When the permission is still missing, a
             * tap only starts the request, and the camera then opens from the host's permission
             * result.
             */
            public void bindCameraClick() {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkCameraPermission()) {
                            openCamera();
                        }
                    }
                });
            }
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView imageView;
            /**
             * The ImageItem comes from the tag that bind sets on the cell. In head mode the path
             * goes to the crop screen at 48dp square with headImagePath as output, and this screen
             * stays open. Otherwise the path is broadcast under the edit action with the key
             * "_path", and the host activity finishes.
             */
            View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        ImageItem imageItem = (ImageItem) v.getTag();
                        if (imageItem != null) {
                            if (isSelectHead) {
                                File image = new File(MultiImageSelectorActivity.headImagePath);
                                image.getParentFile().mkdirs();
                                int imgSize = CommonUtils.dpToPx(getContext(), 48.0F);
                                MyCropImageActivity.start(getActivity(), imageItem.path,
                                        imgSize, imgSize, image.getAbsolutePath());
                            } else {
                                Intent intent = new Intent(MultiImageSelectorActivity.actionEditImage);
                                intent.putExtra("_path", imageItem.path);
                                getContext().sendBroadcast(intent);
                                getActivity().finish();
                            }
                        }
                    }
                }
            };

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.image);
            }

            public void bind(ImageItem imageItem) {
                // Decode size is capped at 400px per side: a 349px cell decodes at 349px, a 500px
                // cell at 400px.
                int imgSize = imageSize > 400 ? 400 : imageSize;
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(
                        imageView.getResources()).setOverlay(ContextCompat.getDrawable(
                                getContext(), R.drawable.bg_gradient)).setBackground(
                                        ContextCompat.getDrawable(getContext(),
                                                R.drawable.bg_multi_drawable))
                        .build();
                // A Fresco request with these resize options is set first, reusing the old
                // controller, and then DraweeImageLoader loads the same path at the same size. The
                // tag and the click listener are set last, so a click always sees the image just
                // bound.
                imageView.setHierarchy(hierarchy);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                        Uri.parse("file://" + imageItem.path))
                        .setResizeOptions(new ResizeOptions(imgSize, imgSize)).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(imageView.getController())
                        .build();
                imageView.setController(controller);
                DraweeImageLoader.loadFileImageResized(imageView, imageItem.path,
                        imgSize, imgSize, false);
                itemView.setTag(imageItem);
                itemView.setOnClickListener(itemClickListener);
            }
        }
    }
}

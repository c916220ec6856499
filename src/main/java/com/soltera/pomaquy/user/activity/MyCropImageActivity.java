/*
 * Lets the user crop a local picture to a square region, save the crop to a file and upload it as
 * the account's new avatar. start() launches the screen with file paths and sizes as extras.
 * onCreate reads them and decodes a scaled bitmap, and the image is then rotated upright from its
 * EXIF data and shown in the crop view. The Done button runs SaveCropTask, which writes the crop
 * on a background executor and then calls uploadAvatar. uploadAvatar posts the file with OkHttp,
 * and handleUploadResponse parses the reply on the main thread, refreshes cached and stored avatar
 * data, and returns the result. The uploading flag and progressDialog are shared by these steps.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.user.view.MyCoverView;
import com.soltera.pomaquy.user.view.MyCropImageView;
import com.soltera.pomaquy.util.TaskExecutor;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCropImageActivity extends AppCompatActivity {

	private Toolbar toolbar;
	/**
	 * Path of the picture to crop. It is decoded by loadScaledBitmap and also read again for its
	 * EXIF orientation.
	 */
	private String sourcePath;

	/**
	 * Destination of the cropped image. The same path is then uploaded and, after a successful
	 * upload, renamed by backupExistingFile.
	 */
	private String outPath;
	private int imageWidth;
	private int imageHeight;
	private MyCropImageView cropImageView;
	/**
	 * Decoded once in initViews; rotateBitmap may recycle it and hand a rotated copy to the view
	 * instead.
	 */
	private Bitmap sourceBitmap;

	/**
	 * The pre-draw listener fires before every frame, so this flag limits the size hand-off to the
	 * first pass after layout.
	 */
	boolean sizeApplied = false;
	private Context context;
	String logTag = getClass().getSimpleName();
	/**
	 * Set by the SaveCropTask constructor and cleared in its onPostExecute, both on the main
	 * thread, so repeated Done taps cannot start a second save while one runs. It is cleared
	 * before the upload's reply arrives, so it covers only the save step.
	 */
	boolean uploading = false;
	/**
	 * Shared between uploadAvatar and its callbacks; any earlier dialog is dismissed before a new
	 * one replaces it.
	 */
	AlertDialog progressDialog = null;
	/**
	 * Returns a filtered copy rotated by angle degrees. If the allocation throws OutOfMemoryError,
	 * rotatedBitmap stays null and the unrotated source is returned. createBitmap can hand back
	 * the source itself, for example at angle 0, so the identity check keeps a bitmap that is
	 * still in use from being recycled.
	 */
	private Bitmap rotateBitmap(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotatedBitmap = null;
		try {
			rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (rotatedBitmap == null) {
			rotatedBitmap = source;
		}
		if (source != rotatedBitmap) {
			source.recycle();
		}
		return rotatedBitmap;
	}

	/**
	 * Starts the screen for a result with request code 1. The extra keys must match the ones read
	 * in onCreate.
	 */
	public static void start(Activity activity, String sourcePath, int w, int h, String outPath) {
		Intent intent = new Intent();
		intent.setClass(activity, MyCropImageActivity.class);
		intent.putExtra("source_file_path", sourcePath);
		intent.putExtra("ima_width", w);
		intent.putExtra("ima_heigh", h);
		intent.putExtra("out_file_path", outPath);
		activity.startActivityForResult(intent, 1);
	}

	/**
	 * Checks the network and the file, shows a progress dialog, then sends the file as a multipart
	 * form POST. The reply is handled on the main thread.
	 */
	private void uploadAvatar(final String imagePath) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// 开始上传头像
		if (!ApiUrls.isNetworkAvailable(context)) {
			Toast.makeText(context, getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		// 判断图片是否存在
		File imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			Toast.makeText(context, getString(R.string.msg_cut_image_failure), Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = CommonUtils.createProgressDialog(context, "正在上传...");
		progressDialog.show();
		// 构建MultipartBody对象
		RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
		MultipartBody multipartBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("avaterfile", "newhead.jpg", requestBody)
				.build();

		final Request request = new Request.Builder()
				.url(ApiUrls.UPLOAD_AVATAR_URL)
				.post(multipartBody)
				.build();

		// Wraps OkHttp's enqueue in an Observable. OkHttp calls back on its own thread, so
		// observeOn moves onNext and onError to the main thread, where the dialog and toasts are
		// touched. Only onNext or onError is ever emitted. Any HTTP status, including errors,
		// reaches onNext as a body string.
		Observable.create(new ObservableOnSubscribe<String>() {
			@Override
			public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
				HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						emitter.onError(e);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						emitter.onNext(response.body().string());
					}
				});
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onNext(String s) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				handleUploadResponse(s);
			}

			@Override
			public void onError(Throwable e) {
				progressDialog.dismiss();
				Toast.makeText(context, R.string.msg_upload_failure, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			@Override
			public void onComplete() {

			}
		});

	}

	/**
	 * Picks the initial zoom from the bitmap's short side. With 200dp equal to 600px, a 1200x900
	 * bitmap has short side 900 > 600, so zoom = 600/900 ≈ 0.67. A short side of 600 or less
	 * leaves the zoom unset.
	 */
	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		cropImageView = (MyCropImageView) findViewById(R.id.img_dislapy);
		sourceBitmap = loadScaledBitmap();
		// The bitmap could not be decoded. onCreate checks for null after this call and returns.
		if (sourceBitmap == null) {
			finish();
		} else {
			// 根据原图短边确定缩放：短边大于裁切区域时，按比例缩小至裁切区域的大小
			final int validSize;
			if (sourceBitmap.getWidth() < sourceBitmap.getHeight()) {
				validSize = sourceBitmap.getWidth();
			} else {
				validSize = sourceBitmap.getHeight();
			}
			final int expectSize = CommonUtils.dpToPx(context, 200.0F);
			if (validSize > expectSize) {
				cropImageView.setZoom(((float)expectSize) / validSize);
			}
		}
	}

	/**
	 * Expects a JSON object with status, code and msg, plus data.avatar and data.avatarhd on
	 * success. Any missing key throws JSONException and shows the upload-failure toast.
	 */
	private void handleUploadResponse(String response) {
		try {
			Log.e(getClass().getSimpleName(), "tree json:" + response);
			JSONObject jsonObject = new JSONObject(response);
			boolean status = jsonObject.getBoolean("status");
			int code = jsonObject.getInt("code");
			String msg = jsonObject.getString("msg");
			if (status) {
				// 更新本地数据
				JSONObject dataObject = jsonObject.getJSONObject("data");
				String headImageUrl = dataObject.getString("avatar");
				String headImageHdUrl = dataObject.getString("avatarhd");
				if (!headImageUrl.contains("http")) {
					headImageUrl = "http://".concat(headImageUrl);
				}
				// Evicting both URLs from the memory and disk caches makes Fresco fetch again
				// instead of showing the old image stored under the same URL.
				Fresco.getImagePipeline().evictFromMemoryCache(Uri.parse(headImageUrl));
				Fresco.getImagePipeline().evictFromMemoryCache(Uri.parse(headImageHdUrl));
				Fresco.getImagePipeline().evictFromDiskCache(Uri.parse(headImageUrl));
				Fresco.getImagePipeline().evictFromDiskCache(Uri.parse(headImageHdUrl));

				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
				// Renames the fresh crop before its path is stored, so the saved local path and
				// the _path extra point at the renamed file.
				String backupPath = backupExistingFile(outPath);

				if (TextUtils.isEmpty(headImageHdUrl)) {
					headImageHdUrl = headImageUrl;
				}

				UserManager.saveHeadImage(context, headImageHdUrl, backupPath);
				UserObserverIml.getInstance().motifyHeadImage(headImageHdUrl);
				Intent intent = new Intent();
				intent.putExtra("_path", backupPath);
				intent.putExtra("_url", headImageUrl);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				// Code 10001 is handled as an expired login: the user is logged out and RESULT_OK
				// is returned with no data. Any other failure shows the server's msg and keeps the
				// screen open for another try.
				if (code == 10001) {
					// 登录过期
					UserManager.logout(this);
					Toast.makeText(context, R.string.msg_login_expired, Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.msg_upload_failure, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * If the file exists, it is renamed to its absolute path plus .temp and that path is returned,
	 * for example /x/head.jpg becomes /x/head.jpg.temp. Otherwise the path comes back unchanged.
	 */
	private String backupExistingFile(String targetPath) {
		File source = new File(targetPath);
		if (source.exists()) {
			targetPath = source.getAbsolutePath() + ".temp";
			source.renameTo(new File(targetPath));
		}
		return targetPath;
	}

	/**
	 * Replaces the default bar content with a custom layout. Back finishes without a result, and
	 * Done starts the crop.
	 */
	private void initActionBar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View actionBarLayout = View.inflate(context, R.layout.actionbar_other_layout, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(actionBarLayout, layoutParams);

		ImageView imageViewBack = (ImageView) actionBarLayout.findViewById(R.id.img_back);
		TextView textViewTitle = (TextView) actionBarLayout.findViewById(R.id.tv_title);
		textViewTitle.setText("剪裁图片");
		int backSize = CommonUtils.dpToPx(context, 24.0F);
		textViewTitle.setTextColor(Color.WHITE);
		PictureUtils.showPictureWithStyle(context, imageViewBack, R.raw.ic_back_topbar_24px,
				Color.BLACK, Color.WHITE, backSize, backSize);
		actionBarLayout.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View viewDone = actionBarLayout.findViewById(R.id.lin_done);
		viewDone.setVisibility(View.VISIBLE);
		viewDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCrop();
			}
		});

	}



	/**
	 * Maps the EXIF orientation to clockwise degrees. Flipped, transposed or missing orientations
	 * give 0, and so does an IOException, which is only printed.
	 */
	private int readExifRotation(String path) {
		int degrees = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degrees;
	}

	/**
	 * Rotation is applied after scaling, so the crop view receives an upright bitmap. The listener
	 * stays registered and returns true so every draw proceeds, while sizeApplied lets only the
	 * first pass after layout pass the view's measured size to the crop and cover views.
	 */
	private void showSourceImage() {
		int rotation = readExifRotation(sourcePath);
		cropImageView.setImageBitmap(rotateBitmap(sourceBitmap, rotation));
		cropImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!sizeApplied) {
					int w = cropImageView.getWidth();
					int h = cropImageView.getHeight();
					cropImageView.setDisplaySize(w, h);
					MyCoverView coverView = (MyCoverView) findViewById(R.id.fl_display_parent);
					coverView.setDisplaySize(w, h);
					sizeApplied = true;
				}
				return true;
			}
		});
	}

	/**
	 * Ignored while a save is running; the task itself sets the flag in its constructor.
	 */
	private void startCrop() {
		if (!uploading) {
			new SaveCropTask().executeOnExecutor(TaskExecutor.getInstance().getExecutor());
		}
	}

	/**
	 * A bounds-only decode reads the dimensions first; non-positive sizes mean the file is
	 * unreadable, and null is returned. Then one of three branches picks how to decode: upscale,
	 * subsample or full size.
	 */
	public Bitmap loadScaledBitmap() {
		// 可剪裁图片尺寸
		int expectSize = CommonUtils.dpToPx(context, 200.0F);
		// 获取待剪裁图片尺寸
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int width = opts.outWidth;
		int height = opts.outHeight;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels - CommonUtils.dpToPx(context, 81.0F);
		Bitmap scaledBitmap;
		opts.inJustDecodeBounds = false;
		// Small image, scaled up so its short side equals expectSize. With expectSize 600 and a
		// 400x800 image, width < height, so sw = 1.5 and sh = 1; s = 1.5 gives 600x1200. For a
		// square image the else branch scales by height.
		if (width < expectSize || height < expectSize) {
			// 小图放大到裁切区域的大小
			opts.inSampleSize = 1;
			Bitmap tempBitmap = BitmapFactory.decodeFile(sourcePath, opts);

			float sw = 1, sh = 1;
			if (width < height) {
				sw = ((float)expectSize) / width;
			} else {
				sh = ((float)expectSize) / height;
			}
			float s = sw > sh ? sw : sh;

			Matrix matrix = new Matrix();
			matrix.setScale(s, s);
			scaledBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, width, height, matrix, false);
			// s is always above 1 here, so createBitmap returned a new bitmap and the full-size
			// temporary can be recycled.
			tempBitmap.recycle();
		} else if (width > screenWidth || height > screenHeight) {
			// 内存不足时加大采样率重试
			opts.inSampleSize = 2;
			try {
				scaledBitmap = BitmapFactory.decodeFile(sourcePath, opts);
			} catch (OutOfMemoryError e) {
				opts.inSampleSize = 3;
				scaledBitmap = BitmapFactory.decodeFile(sourcePath, opts);
			}
		} else {
			opts.inSampleSize = 1;
			try {
				scaledBitmap = BitmapFactory.decodeFile(sourcePath, opts);
			} catch (OutOfMemoryError e) {
				opts.inSampleSize = 2;
				scaledBitmap = BitmapFactory.decodeFile(sourcePath, opts);
			}
		}
		return scaledBitmap;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_crop_layout);
		// context must be set before initViews, because loadScaledBitmap passes it to dpToPx.
		this.context = this;

		if (getIntent() == null) {
			finish();
		}

		Intent intent = getIntent();
		sourcePath = intent.getStringExtra("source_file_path");
		outPath = intent.getStringExtra("out_file_path");
		imageWidth = intent.getIntExtra("ima_width", 100);
		imageHeight = intent.getIntExtra("ima_heigh", 100);
		outPath = intent.getStringExtra("out_file_path");

		// A missing or empty path ends the screen without setting a result.
		if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
			finish();
			return;
		}

		initViews();
		// initViews has already called finish; returning skips the action bar and display setup,
		// which need the bitmap.
		if (sourceBitmap == null) {
			return;
		}
		initActionBar();
		showSourceImage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume calls are kept paired with the activity lifecycle.
		MobclickAgent.onPause(context);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(context);
	}

	/**
	 * Created and executed on the main thread. doInBackground writes the crop on the shared
	 * executor, and onPostExecute runs back on the main thread.
	 */
	private class SaveCropTask extends AsyncTask<Void, Object, Boolean> {
		Intent resultIntent;
		public SaveCropTask() {
			super();
			uploading = true;
			resultIntent = new Intent();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Crop and file write run off the main thread; the boolean reports whether outPath was
			// written.
			boolean result = cropImageView.saveCroppedImage(outPath);
			resultIntent.putExtra("img_path", sourcePath);
			resultIntent.putExtra("isok", result);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Only a successful save leads to an upload of outPath; a failure shows the
			// cut-failure toast and stays on screen.
			if (isSuccess) {
				Logger.log(logTag, "tree this is crop success");
				uploadAvatar(outPath);
			} else {
				Toast.makeText(context, getString(R.string.msg_cut_image_failure), Toast.LENGTH_SHORT).show();
				Logger.log(logTag, "tree this is crop faild");
			}
			uploading = false;
			super.onPostExecute(isSuccess);
		}
	}
}

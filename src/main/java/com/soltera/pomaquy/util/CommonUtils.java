/*
 * Static helpers for an Android app. They cover dp/sp-to-pixel conversion, grid item heights
 * derived from screen width, text and number formatting, device identifiers, keyboard and dialog
 * helpers, and file work on external storage. The download helpers share one cache, where each
 * file is named by url.hashCode() under ApiUrls.cacheDir: downloadToCache, downloadFileAsync and
 * downloadGif fill it, and downloadImageToCache copies from it into ApiUrls.downloadDir or fetches
 * again. The asynchronous helpers report through a Handler: message 3 carries progress in arg1 out
 * of 100 in arg2, and message 9, sent after 20 ms, signals failure.
 */
package com.soltera.pomaquy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.Logger;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.member.GifInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class CommonUtils {

	/**
	 * Multiplies by the display density and adds 0.5 before the int cast, so positive values round
	 * to the nearest pixel; 10dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dpToPx(Context context ,final float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 获取身份标识
	 */
	public static String getDeviceIdentifier(Context context) {
		// Sources are tried in order: telephony device id, then the MAC (wlan0's from Android 6), then
		// Build.SERIAL, then a constant. A missing permission only skips the first source.
		String id = "";
		// The "phone" service is the telephony manager; if the permission check throws, id stays
		// empty and the next source is tried.
		try {
			id = ((TelephonyManager) context.getSystemService("phone"))
					.getDeviceId();
		} catch (SecurityException e) {

		}
		// Any exception from the MAC or serial lookup is printed and swallowed, leaving id with
		// whatever value it held at that point.
		try {
			boolean isEmpty = TextUtils.isEmpty(id);
			if (isEmpty) {
				id = getMacAddress(context);
				isEmpty = TextUtils.isEmpty(id);
				if (isEmpty) {
					id = getSerialNumber(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isEmpty = TextUtils.isEmpty(id);
		if (isEmpty) {
			// Every device that reaches this fallback gets the same id, the hash code of a fixed
			// string written as decimal text.
			final int device_random_name = "weizhaung".hashCode();
			id = "" + device_random_name;
		}

		// id cannot be null here, because TextUtils.isEmpty treats null as empty and the fallback
		// above replaces it.
		return id.trim();

	}
	
	/**
	 * 在线程池中下载图片，结果通过handler发送提示文字
	 * 
	 * @param context
	 * @param handler
	 * @param url
	 * @param id
	 */
	public static void downloadInBackground(final Context context, final Handler handler, final String url, final int id) {
		// The work runs on TaskExecutor's pool. The name passed on is downloadDir plus the url
		// hash, and downloadImageToCache hashes it again for the final file name. Result -1 maps
		// to the storage-error text, 0 to the failure text and anything else to success; the text
		// goes out as message 8, and the counter update runs whatever the result.
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String name = ApiUrls.downloadDir + url.hashCode();
				int result = downloadImageToCache(context, url, name);
				String msg = context.getString(result == -1 ? R.string.sdcard_error
						: result == 0 ? R.string.down_error : R.string.down_success);
				handler.sendMessage(handler.obtainMessage(8, msg));
				CacheDao.getInstance(context).incrementCounter(id, 6);
			}
		});
	}
	
	/**
	 * 显示软件盘，延迟时间300毫秒
	 * 
	 * @param context
	 * @param view
	 */
	public static void showKeyboardDelayed(final Context context, final View view) {
		// Each call starts its own Timer thread, and showSoftInput runs on that thread 300 ms
		// later rather than on the main thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
			}
		}, 300);
	}

	/**
	 * 通知系统图库回刷数据
	 * 
	 * @param context
	 * @param path
	 */
	public static void scanMediaFile(Context context, String path) {
		Uri uri = Uri.parse("file://" + path);
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		context.sendBroadcast(intent);
	}

	static String[] deviceModels = {"Le X620","MX5"};
	/**
	 * 分析文件大小的格式化文本
	 * 
	 * @param size
	 * @return
	 */
	public static String formatFileSize(long size) {
		// Zero or negative sizes give "0KB". Anything below 1 MB is shown in KB, so 512 bytes
		// gives ".5KB". 1536000 bytes is 1500 KB, which is at least 1024, so it becomes 1.4648 MB
		// and prints as "1.46MB".
		if(size <=0){
			return "0KB";
		}
		String text = "0B";
		float v = 1.0f*size/1024 ;
		if (v < 1024) {
			text =  formatDecimal(v)+"KB";
		} else {

			v = v / 1024;
			if (v < 1024) {
				text = formatDecimal(v)+"MB";
			} else {
				v = v / 1024;
				text = formatDecimal(v)+"GB";
			}

		}
		return text;
	}
	
	
	/**
	 * 格式化数据，小数点保留2位小数 ， 去掉了小数点后面无用的0
	 * 
	 * @param v
	 * @return
	 */
	private static String formatDecimal(float v) {
		// ".##" keeps at most two fraction digits, drops trailing zeros and needs no integer
		// digit, so 2.0 gives "2" and 0.25 gives ".25"; the separator follows the default locale.
		DecimalFormat df1 = new DecimalFormat(".##");
		return df1.format(v);
	}
	
	/**
	 * 格式化数字
	 * 
	 * @param count
	 * @return
	 */
	public static String formatLikeCount(int count) {
		// Results always start with "+", including "+0". 33211 becomes 3.3211 and, with one
		// fraction digit, "+3.3万". Exactly 10000 gives "+1万", and every count from one hundred
		// million up gives "+9999万".
		String countStr = "";
		// 如果人数小于9999,使用原本的数
		if (count <= 9999) {
			countStr = String.valueOf(count);
		} else if (count < 100000000) {
			// 如果人数大于9999,但小于100000000(一亿),使用3321.1万格式
			DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
			format.applyLocalizedPattern("####.#");
			countStr = format.format(1f * count / 10000) + "万";
		} else {
			// 如果人数大于等于一亿,使用9999万表示
			countStr = "9999万";
		}
		return "+" + countStr;
	}
	
	/**
	 * Two columns share the screen width minus a 6dp or 24dp margin, and the height keeps
	 * sizeArr's width:height ratio. With a 1080 px screen, density 3 and a title bar, the columns
	 * share 1062 px, so each is 531; sizeArr {200,150} then gives 150*531/200 = 398. A zero width
	 * in sizeArr throws ArithmeticException.
	 */
	public static int calcItemHeight(Context context, int[] sizeArr,boolean hasTitleBar) {
		// 总宽度
		int totalWidth = context.getResources().getDisplayMetrics().widthPixels - dpToPx(context,hasTitleBar ? 6 : 24);
		// 求得单个的宽度
		int itemWidth = totalWidth / 2;
		// 计算要显示的高度
		return sizeArr[1] * itemWidth / sizeArr[0];
	}
	
	/**
	 * 
	 * 把bitmap按高度缩放到200像素，宽大于高时居中截取成正方形。
	 * 
	 * @param bitmap
	 *            用来压缩的图片
	 * @return 压缩后的图片
	 */
	public static Bitmap centerCropThumbnail(Bitmap bitmap) {
		// The factor 200/h is applied to both axes. For a 400×300 bitmap the factor is 0.667 and
		// startX is 200 - 150 = 50, so the 300×300 square taken from x 50 becomes 200×200. A
		// taller bitmap keeps its full width, which ends up narrower than 200.
		Matrix matrix = new Matrix();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int maxLen = Math.max(w, h);
		int targetWidth = 200;
		float sx = targetWidth * 1.0f / h;
		float sy = sx;
		matrix.setScale(sx, sy);
		int startX = 0;
		if (w > h) {
			startX = (w / 2) - (h / 2);
			w = h;
		}
		int startY = 0;
		return Bitmap.createBitmap(bitmap, startX, startY, w, h, matrix, false);
	}

	/**
	 * 把文字转成color字体
	 * 
	 * @param text
	 * @param color
	 * @return
	 */
	public static SpannableString colorText(String text, int color) {
		// The span covers the whole text, and EXCLUSIVE_EXCLUSIVE leaves text later inserted at
		// either end uncoloured.
		SpannableString styled = new SpannableString(text);
		styled.setSpan(new ForegroundColorSpan(color), 0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return styled;
	}

	/**
	 * 下载到sdcard中的“名字（name）”对应的文件中去
	 * 
	 * @param context
	 * @param url
	 * @param name
	 * @return
	 */
	public static int downloadImageToCache(Context context, String url,
			String name) {
		// Returns -1 when storage is not mounted, 0 on failure and 1 on success. On a cache hit
		// the file is copied, and success is judged only by whether the target exists afterwards.
		// On a miss the body streams straight into the target and the cache is not filled.
		int result = 1;
		FileOutputStream fout = null;
		if (!isSdCardMounted()) {
			result = -1;
			return result;
		}
		String cachePath = ApiUrls.cacheDir + url.hashCode();
		File cacheFile = new File(cachePath);
		// The target name is the hash of name plus the text getFileExtension finds after the url's
		// last dot, for example "jpg".
		File desfile = new File(ApiUrls.downloadDir + name.hashCode() + "."
				+ getFileExtension(url));
		if (cacheFile.exists()) {
			desfile.getParentFile().mkdirs();
			copyFile(cacheFile, desfile);
			scanMediaFile(context, desfile.getAbsolutePath());
			if (!desfile.exists())
				result = 0;
		} else {
			Request request = new Request.Builder().url(url).build();
			Call call = HttpClientHolder.getInstance().getClient()
					.newCall(request);
			try {
				Response response = call.execute();
				// Only status 200 writes a file; any other status leaves result 0 and creates no
				// target file.
				if (response.code() == 200) {
					byte[] bytes = new byte[1024];
					int len = 0;
					InputStream in = response.body().byteStream();
					fout = new FileOutputStream(desfile);
					while ((len = in.read(bytes)) != -1) {
						fout.write(bytes, 0, len);
					}
					fout.close();
				} else {
					result = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = 0;
			}
			Log.e("TAG", "tree down url:" + desfile.getAbsolutePath());
			// The scan request is sent whether or not the fetch succeeded.
			scanMediaFile(context, desfile.getAbsolutePath());
		}
		return result;
	}

	/**
	 * 获取文件后缀名（不含.号），如果是空的或没有.号就直接返回.gif
	 * 
	 * @param picUrl
	 * @return
	 */
	public static String getFileExtension(String picUrl) {
		// The normal result has no leading dot, so "a/b.jpg" gives "jpg"; only the two fallbacks
		// return ".gif" with its dot.
		if (TextUtils.isEmpty(picUrl)) {
			return ".gif";
		}
		int index = picUrl.lastIndexOf(".");
		if (index == -1) {
			return ".gif";
		}
		return picUrl.substring(index + 1, picUrl.length());
	}

	/**
	 * 是否有存储卡
	 * 
	 * @return
	 */
	public static boolean isSdCardMounted() {
		// A read-only mount reports a different state string, so it counts as not mounted.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 拷贝一个文件
	 * 
	 * @param src
	 * @param dst
	 * @return
	 */
	public static boolean copyFile(File src, File dst) {
		// Missing parent folders are created first, and the data is copied in 10 KB chunks. The
		// method returns true only when every read, write and the close finished without an
		// IOException.
		boolean result = false;
		try {
			dst.getParentFile().mkdirs();
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dst);
			byte[] bytes = new byte[10 * 1024];
			int len = 0;
			while ((len = in.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}
			out.close();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 通过图片的文件名称分析出图片的尺寸
	 * 
	 * @param fileName
	 * @return
	 */
	public static int[] parseSizeFromFileName(String fileName) {
		// "pic_240*180.gif" is cut to "240*180" after the last underscore and before the next dot,
		// giving {240,180}. No underscore, or anything other than two '*'-separated parts, gives
		// {0,0}. A missing dot after the underscore throws StringIndexOutOfBoundsException, and
		// non-numeric parts throw NumberFormatException.
		int width = 0;
		int height = 0;
		if (fileName.contains("_")) {
			fileName = fileName
					.substring(fileName.lastIndexOf("_") + 1, fileName.length());
			fileName = fileName.substring(0, fileName.indexOf("."));
			String[] parts = fileName.split("\\*");
			if (parts.length == 2) {
				width = Integer.valueOf(parts[0]);
				height = Integer.valueOf(parts[1]);
			}
		}
		return new int[] { width, height };
	}
	
	/**
	 * 根据手机的字体缩放从 sp 的单位 转成为 px(像素)
	 */
	public static int spToPx(final Context context, final float spValue) {
		// scaledDensity includes the user's font-size setting and is rounded the same way as
		// dpToPx.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
	
	public static AlertDialog createProgressDialog(Context context,
			String progressMsg) {
		// The dialog is only built, not shown; the caller calls show and dismiss.
		View view = View.inflate(context, R.layout.progress_dialog_layout, null);
		
		((TextView) view.findViewById(R.id.progress_txt))
				.setText(progressMsg);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context,R.style.MyAlertDialogStyle);
		builder.setView(view);
		return builder.create();
	}
	
	/**
	 * 生成分享表情时的标题
	 * 
	 * @return
	 */
	public static String getShareEmojiTitle() {
		return "分享一个表情";
	}
	
	/**
	 * 把时间转成yyyy年MM月dd日格式
	 * 
	 * @param timetamp
	 *            时间戳
	 * @param isSecond
	 *            当前传过来的是以秒为单位还是以毫秒为单位
	 * @return
	 */
	public static String formatDate(long timetamp, boolean isSecond) {
		String pattern = "yyyy年MM月dd日";
		// A new formatter is created on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared. It uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		long millis = timetamp;
		if (isSecond) {
			// Second-based input is multiplied by 1000, so 86400 becomes 86400000 ms.
			millis = millis * DateUtils.SECOND_IN_MILLIS;
		}
		return sdf.format(new Date(millis));
	}
	public static String formatDateTime(long timetamp, boolean isSecond) {
		String pattern = "yyyy年MM月dd日 HH:mm";
		// Same conversion as formatDate, with hours and minutes added on a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		long millis = timetamp;
		if (isSecond) {
			millis = millis * DateUtils.SECOND_IN_MILLIS;
		}
		return sdf.format(new Date(millis));
	}

	/**
	 * 获取mac地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {
		// From Android 6 WifiManager answers a fixed dummy address, so there the wlan0 address is
		// read from its interface and returned, in WifiManager's form (aa:bb:cc:dd:ee:ff).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					// The interface is matched by display name. %02x prints each byte as two
					// lowercase unsigned hex digits, so bytes {0x0A, 0xFF} give "0a:ff".
					if (nif.getDisplayName().equals("wlan0")) {
						byte[] macBytes = nif.getHardwareAddress();
						StringBuilder res1 = new StringBuilder();
						for (int i = 0; i < macBytes.length; i++) {
							res1.append(String.format("%02x%s", macBytes[i], (i < macBytes.length - 1) ? ":" : ""));
						}
						Logger.info("TAG", "tree mac address : " + res1.toString());
						return res1.toString();
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		// Reached before Android 6, or when no wlan0 interface is found or listing the interfaces
		// throws SocketException.
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wifiManager.getConnectionInfo();
		return wi.getMacAddress();
	}
	
	/**
	 * 隐藏软件盘
	 * 
	 * @param context
	 * @param view
	 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view, or one not attached to a window and so without a token, leaves the keyboard
		// alone.
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * 判断是不是电话号码
	 * 
	 * @param mobileNums
	 * @return
	 */
	public static boolean isPhoneNumber(String mobileNums) {
		// String.matches needs the whole string to fit, so exactly 11 characters starting with 1
		// pass, such as "13800000000", while a "+86" prefix fails. Null input throws
		// NullPointerException.
		String telRegex = "1[3|4|5|7|8|9][0-9]{9}";// 第1位为数字1，第二位为3、4、5、7、8、9中的一个，后面是9位0～9的数字
		return mobileNums.matches(telRegex);
	}
	
	@SuppressLint("NewApi")
	public static String getSerialNumber(Context context) {
		String str = "";
		// Build.SERIAL is read only from API 9 on; below that the empty string is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			str = android.os.Build.SERIAL;
		}
		return str;
	}
	
	/**
	 * 判断是否数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// Accepts an optional leading minus, digits with an optional fraction, or a fraction
		// starting with '.', then an optional exponent and an optional d/D suffix. "-12.5e3" and
		// "1.5d" pass; "+3", "-.5" and "" fail.
		Pattern pattern = Pattern
				.compile("(^[-]?\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?[dD]?$");
		return pattern.matcher(str).matches();
	}
	
	/**
	 * 获取系统状态栏高度
	 * 
	 * @param act
	 * @return
	 */
	public static int getStatusBarHeight(Context act) {
		Class<?> dimenClass = null;

		Object dimens = null;

		Field field = null;

		int resId = 0, sbar = 0;

		try {

			// Reflection reads the status_bar_height resource id from the platform's internal
			// dimen class. Any failure along the way is printed and 0 is returned.
			dimenClass = Class.forName("com.android.internal.R$dimen");

			dimens = dimenClass.newInstance();

			field = dimenClass.getField("status_bar_height");

			resId = Integer.parseInt(field.get(dimens).toString());

			sbar = act.getResources().getDimensionPixelSize(resId);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbar;
	}
	
	public static String maskPhoneNumber(String phone) {
		if(!TextUtils.isEmpty(phone)){
			// Keeps the first three characters and those at positions 8 to 10, so "13812345678"
			// becomes "138*****678". Non-empty input shorter than 11 throws
			// StringIndexOutOfBoundsException, and characters past 11 are dropped; null or empty
			// is returned unchanged.
			phone = phone.substring(0, 3) +"*****"+phone.substring(8,11);
		}
		return phone;
	}
	
	/**
	 * 获得字符串的字节长度，英文按一个字节，中文按两个字节计算
	 * 
	 * @param str
	 * @return
	 */
	public static int getGb2312Length(String str) {
		int valueLength = 0;
		try {
			// "ab中" gives 4; 0 is returned if GB2312 is unavailable.
			valueLength = str.getBytes("GB2312").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return valueLength;
	}
	
	public static void openMarket(Context context) {
		// The market: uri points at the app's own package id and is offered through a chooser. Any
		// exception from startActivity, such as having no handling app, shows a toast instead.
		Uri uri = Uri.parse("market://details?id=com.soltera.pomaquy");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		try{
			context.startActivity(Intent.createChooser(intent,context.getString(R.string.msg_open_choose)));
		}catch(Exception e){
			Toast.makeText(context,context.getString(R.string.msg_not_found_app), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 按177*108dp的宽高比，计算两列显示时单个表情的高度
	 * 
	 * @param context
	 * @return
	 */
	public static int calcNarrowItemHeight(Context context) {
		// At density 3 on a 1080 px screen, 177dp and 108dp are 531 and 324 px, the columns share
		// 1062 px, so each is 531 and the height is 324*531/531 = 324.
		int colunmCount = 2;
		int narrowWidth = dpToPx(context, 177);
		int narrowHeight = dpToPx(context, 108);
		// 总宽度
		int totalWidth = context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, 6);
		int itemWidth = totalWidth / (colunmCount);
		// 计算要显示的高度
		return narrowHeight * itemWidth / narrowWidth;
	}
	
	/**
	 * 删除文件夹，递归删除
	 * 
	 * @param path
	 * @return
	 */
	public static void deleteRecursively(String path) {
		File file = new File(path);
		// A plain file path is deleted directly. For a directory, each file beneath it is deleted,
		// recursing into its subdirectories.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				if (child.isDirectory()) {
					deleteRecursively(child.getAbsolutePath());
				} else {
					child.delete();
				}
			}
		} else {
			file.delete();
		}
	}
	
	/**
	 * Same 177:108 ratio as calcNarrowItemHeight, but 74dp of width is taken off. At density 3 on
	 * a 1080 px screen the total is 1080 - 216 - 6 = 858, each column is 429, and the height is
	 * 324*429/531 = 261.
	 */
	public static int calcWideItemHeight(Context context) {
		int colunmCount = 2;
		int narrowWidth = dpToPx(context, 177);
		int narrowHeight = dpToPx(context, 108);
		// 总宽度
		int totalWidth = context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, 72) - dpToPx(context, 2);
		int itemWidth = totalWidth / (colunmCount);
		// 计算要显示的高度
		return narrowHeight * itemWidth / narrowWidth;
	}
	
	/**
	 * 下载到sdcard中分享列表图片到对应的文件中去
	 * 
	 * @param picUrl
	 * @return 缓存文件路径
	 */
	public static String downloadToCache(String picUrl) {
		// Runs the request synchronously, so it must not be called on the main thread. The cache
		// path is returned even when nothing was written, for example after a non-200 status, so
		// callers check whether the file exists.
		String cachePath = ApiUrls.cacheDir + picUrl.hashCode();
		File cacheFile = new File(cachePath);
		if (!cacheFile.exists()) {
			cacheFile.getParentFile().mkdirs();
			Request request = new Request.Builder().url(picUrl).build();
			Response response;
			try {
				response = HttpClientHolder.getInstance().getClient().newCall(request).execute();
				if (response.code() == 200) {
					byte[] bytes = new byte[1024];
					int len = 0;
					String contentLength = response.header("Content-Length");
					long total = 0;
					if (!TextUtils.isEmpty(contentLength)) {
						total = Long.valueOf(contentLength);
					}
					InputStream in = response.body().byteStream();
					FileOutputStream fout = new FileOutputStream(cachePath);
					while ((len = in.read(bytes)) != -1) {
						fout.write(bytes, 0, len);
					}
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A cut-off file would pass the callers' exists check as a complete copy.
				cacheFile.delete();
			}
		}
		return cachePath;
	}
	
	/**
	 * 下载图片并更新进度，url或path都一样,在子线程中执行
	 * 
	 * @param picUrl
	 */
	public static void downloadFileAsync(String picUrl, final Handler handler) {
		// A cache hit sends message 3 at 100% straight away on the calling thread. Otherwise the
		// request is enqueued, OkHttp invokes the callbacks on its own thread, and the Handler
		// delivers the messages on its looper.
		final String cachePath = ApiUrls.cacheDir + picUrl.hashCode();
		final File cacheFile = new File(cachePath);
		if (cacheFile.exists()) {
			handler.sendMessage(handler.obtainMessage(3, 100,100, cachePath));
		} else {
			cacheFile.getParentFile().mkdirs();
			Request request = new Request.Builder().url(picUrl).build();
			HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) {
					try {
						if (response != null && response.code() == 200) {
							byte[] bytes = new byte[1024];
							int len = 0;
							String contentLength = response.header("Content-Length");
							long total = 0;
							if (!TextUtils.isEmpty(contentLength)) {
								total = Long.valueOf(contentLength);
							}
							
							InputStream in = response.body().byteStream();
							FileOutputStream fout = new FileOutputStream(cachePath);
							int currentLen = 0;
							while ((len = in.read(bytes)) != -1) {
								currentLen += len;
								fout.write(bytes, 0, len);
								if (total != 0) {
									// Progress is sent only when Content-Length was present; with
									// a total of 2048, the first 1024-byte chunk reports 50.
									int percent = (int) (currentLen * 100 / total);
									handler.sendMessage(handler.obtainMessage(3, percent,100, cachePath));
								}
							}
							fout.close();
			
							// The final 100% message is sent even without Content-Length, so
							// receivers always see completion on success.
							handler.sendMessage(handler.obtainMessage(3, 100,100, cachePath));
						} else {
							// A non-200 status writes no file and is reported as failure message
							// 9.
							handler.sendEmptyMessageDelayed(9, 20);
						}
					} catch (IOException e) {
						e.printStackTrace();
						Logger.error("down", "tree 下载失败了2:"+e.getMessage());
						// Failure is reported as message 9 after 20 ms; the cut-off file is
						// dropped so the next call downloads again.
						cacheFile.delete();
						handler.sendEmptyMessageDelayed(9, 20);
					}
				}
	
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					Logger.error("down", "tree 下载失败了:"+e.getMessage());
					// Connection-level failures open no file and are reported through the same
					// message 9.
					handler.sendEmptyMessageDelayed(9, 20);
				}
	
			});
		}
	}
	
	/**
	 * 下载gif，url或path都一样,在子线程中执行
	 * 
	 * @param gif
	 */
	public static void downloadGif(final GifInfo gif, final Handler handler) {
		// A null gif sends nothing. Success and failure messages carry the GifInfo in obj so the
		// receiver knows which item finished; no per-chunk progress is sent.
		if (gif != null) {
			final String cachePath = ApiUrls.cacheDir + gif.picUrl.hashCode();
			final File cacheFile = new File(cachePath);
			if (cacheFile.exists()) {
				handler.sendMessage(handler.obtainMessage(3, 100, 100, gif));
			} else {
				cacheFile.getParentFile().mkdirs();
				Request request = new Request.Builder().url(gif.picUrl).build();
				HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
					@Override
					public void onResponse(Call call, Response response) {
						try {
							if (response != null && response.code() == 200) {
								byte[] bytes = new byte[1024];
								int len = 0;
								String contentLength = response.header("Content-Length");
								long total = 0;
								if (!TextUtils.isEmpty(contentLength)) {
									total = Long.valueOf(contentLength);
								}
								
								InputStream in = response.body().byteStream();
								FileOutputStream fout = new FileOutputStream(cachePath);
								while ((len = in.read(bytes)) != -1) {
									fout.write(bytes, 0, len);
								}
								fout.close();
								handler.sendMessage(handler.obtainMessage(3, 100, 100, gif));
							} else {
								handler.sendMessageDelayed(Message.obtain(handler, 9,gif), 20);
							}
						} catch (IOException e) {
							e.printStackTrace();
							cacheFile.delete();
							handler.sendMessageDelayed(Message.obtain(handler, 9,gif), 20);
						}
					}
	
					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						handler.sendMessageDelayed(Message.obtain(handler, 9,gif), 20);
					}
	
				});
			}
		}
	}
	
	public static int[] getImageSize(String path) {
		File file = new File(path);
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the header and allocates no pixels. If decoding fails,
			// BitmapFactory leaves -1 in the out fields.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			return new int[] { options.outWidth, options.outHeight };
		} else {
			return new int[] { 0, 0 };
		}
	}
	
	/**
	 * 对目录下所有内容进行容量计算，耗时操作
	 * 
	 * @param path
	 * @return
	 */
	public static long getDirSize(String path) {
		// Returns 0 for a missing path and a single file's own length; for a directory it adds up
		// file lengths at every depth.
		long size = 0;
		File f = new File(path);
		if (f.exists()) {
			if (f.isFile()) {
				size = f.length();
			} else {
				File[] files = f.listFiles();
				for (File child : files) {
					if (child.isDirectory()) {
						size += getDirSize(child.getAbsolutePath());
					} else {
						size += child.length();
					}
				}
			}
		}
		return size;
	}

	/**
	 * 获取当前的版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		// On any failure, including a package name that is not found, the default "v1.0" is
		// returned.
		String versionName = "v1.0";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是当前应用的包名，0表示不附加标志
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = "v" + packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG","tree this is :"+e.toString());
		}
		return versionName;
	}
	
	
	/**
	 * 获取字符串长度，在gbk的情况下，中文算2个长度，英文算一个长度
	 * @param str
	 * @return
	 */
	public static int getGbkLength(String str){
		// Starts from the char count, which stays as the result if GBK is unavailable; otherwise
		// "ab中" gives 4 bytes instead of 3 chars.
		int substringLength = str.length();
        try {
			substringLength = str.getBytes("gbk").length;
		} catch (UnsupportedEncodingException e) {
			
		}
        return substringLength;
	}
	
	public static float clamp(float value, float min, float max) {
		// The lower bound is applied first, so clamp(5, 0, 3) gives 3, and when min is greater
		// than max the result is max.
		return Math.min(max, Math.max(min, value));
	}
	
	/**
	 * Scales the image to the full screen width, keeping its ratio: {300,200} on a 1080 px screen
	 * gives 200*1080/300 = 720. A zero width throws ArithmeticException.
	 */
	public static int scaledHeight(Context context, int[] imgSize) {
		// 总宽度
		int totalWidth = context.getResources().getDisplayMetrics().widthPixels;
		// 计算要显示的高度
		return imgSize[1] * totalWidth / imgSize[0];
	}
}

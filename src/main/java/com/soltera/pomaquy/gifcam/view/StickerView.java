/*
 * Draws a stack of GIF and animated text stickers over the view and lets the user select, drag,
 * pinch-scale, rotate, delete and double-tap them. The `stickers` list is the drawing order, and
 * its last element is the selected, topmost item. A touch moves the touched sticker to the end, so
 * every later gesture step works on `stickers.get(size - 1)`. GIF stickers from the same asset
 * share one GifDecoder in `gifDecoders`, and `stickerCounts` tracks how many layers use it so the
 * decoder can be recycled when the last one is deleted. `onDraw` reposts a redraw every 20 ms for
 * animation, and `getFramesAt` and `getCurrGifFrames` hand out frame-indexed copies of the
 * stickers.
 */
package com.soltera.pomaquy.gifcam.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.gifcam.GifDecoder;
import com.soltera.pomaquy.gifcam.model.AnimatedOverlayItem;
import com.soltera.pomaquy.gifcam.model.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StickerView extends View {

	private final String TAG = StickerView.class.getSimpleName();
	
	private Rect deleteRect;
	private Bitmap deleteIcon;
	private Paint paint;

	private int deleteIconWidth;
	private int deleteIconHeight;
	/**
	 * Bounds for the sticker's overall scale: a pinch step that would take `getScale() * scale`
	 * outside 0.2 to 5.0 is replaced by a step of 1.
	 */
	private float minScale = 0.2F, maxScale = 5.0F;
	private float borderWidth;//边框宽度

	/**
	 * `lastX` and `lastY` hold pointer 0 from the previous event, so drag deltas are incremental.
	 * `lastAngle` and `lastSpacing` hold the previous two-finger angle and distance for pinch
	 * steps.
	 */
	private float lastX, lastY, lastAngle, lastSpacing, pinchDistance;
	private Context context;

	/**
	 * Keyed by asset path; every OverlayItem created from that path draws frames from the same
	 * decoder.
	 */
	Map<String, GifDecoder> gifDecoders;
	private boolean hidden = false;
	/**
	 * Limit reported only through isFull; the add and update methods do not consult it themselves.
	 */
	private final int maxStickers = 30;

	List<OverlayItem> stickers;
	/**
	 * Only plain GIF items are counted. The load task sets a count to 1, addSticker increments it,
	 * and deletion in ACTION_UP decrements it, removing the entry and the decoder at zero.
	 */
	Map<String, Integer> stickerCounts;//各个贴纸对应的图层数

	
	/**
	 * Gesture mode: 0 means tap or undecided, 2 means dragging, and 3 means pinch rotate/scale.
	 */
	private int touchMode;
	private int touchSlop;
	/**
	 * Compared with the current pointer in ACTION_MOVE to decide when movement exceeds touchSlop.
	 */
	private PointF downPoint = new PointF();// 按下点
	/**
	 * Pivot for rotation and scaling, set by updateCenter when a second finger goes down.
	 */
	private PointF rotationCenter = new PointF();
	private OnDoubleClickStickListener doubleClickListener;
	
	private OnFloatImageSelectListener floatImageListener;

	/**
	 * -1 means unset. It is seeded by the first draw or the first text sticker and is the time
	 * origin for animated-sticker frame offsets in getFramesAt.
	 */
	private long startTime = -1;
	private boolean touchingSticker = false;
	private boolean pinching = false;
	/**
	 * When true, the last sticker is treated as selected and gets the border and delete icon in
	 * onDraw.
	 */
	private boolean hasSelection = false;
	/**
	 * Set when ACTION_DOWN lands in deleteRect. It is cancelled by a drag or a second finger and
	 * acted on at ACTION_UP.
	 */
	private boolean deleteRequested = false;
	/**
	 * Set by a double tap. While true, onDraw skips the last sticker and the next updateSticker
	 * call replaces or removes it.
	 */
	private boolean editing = false;//用于更新之前的动画贴图

	/**
	 * Enlarges the delete icon's drawn and hit area; a 40 px icon becomes a 56 px square.
	 */
	private final float deleteIconScale = 1.4F;

	Handler handler = new Handler();

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StickerView(Context context) {
		super(context);
		init();
	}

	/**
	 * The midpoint is min plus half the absolute difference, which equals the average of the two
	 * pointers. The result is the angle in degrees from that midpoint to pointer 0. Example:
	 * pointer 0 at (0,100) and pointer 1 at (0,0) give midpoint (0,50) and atan2(50,0) = 90°.
	 */
	private float getTwoFingerAngle(MotionEvent event, Matrix matrix) {
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		float midX = Math.abs((float) deltaX) / 2f + Math.min(event.getX(0), event.getX(1));
		float midY = Math.abs((float) deltaY) / 2f + Math.min(event.getY(0), event.getY(1));

		// 计算通过中点和第一指针的线的角度
		double radians = Math.atan2(event.getY(0) - midY, event.getX(0) - midX);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Scans from the end of the list so the topmost sticker wins when stickers overlap. Each
	 * sticker's unscaled width×height box is mapped through its transform and pointer 0 is tested
	 * against it. Returns the index, or -1 when nothing is hit.
	 */
	private int findTouchedSticker(MotionEvent event) {
		for (int i = stickers.size() - 1; i >= 0; i--) {
			OverlayItem sticker = stickers.get(i);//取得相应的贴图对象
			int width = sticker.getWidth();//贴图相应的原生宽度
			int height = sticker.getHeight();//原生高度

			//取得贴图对应的变换矩阵
			float[] matrixValues = new float[9];
			sticker.getTransform().getValues(matrixValues);

			//根据变换矩阵计算变换之后的四个角点坐标
			float x1 = 0 * matrixValues[0] + 0 * matrixValues[1] + matrixValues[2];
			float y1 = 0 * matrixValues[3] + 0 * matrixValues[4] + matrixValues[5];
			float x2 = width * matrixValues[0] + 0 * matrixValues[1] + matrixValues[2];
			float y2 = width * matrixValues[3] + 0 * matrixValues[4] + matrixValues[5];
			float x3 = 0 * matrixValues[0] + height * matrixValues[1] + matrixValues[2];
			float y3 = 0 * matrixValues[3] + height * matrixValues[4] + matrixValues[5];
			float x4 = width * matrixValues[0] + height * matrixValues[1] + matrixValues[2];
			float y4 = width * matrixValues[3] + height * matrixValues[4] + matrixValues[5];

			// Corners are reordered to x1, x2, x4, x3 so neighbouring entries are adjacent corners
			// around the perimeter, as isPointInQuad expects.
			float[] xArr = new float[]{x1, x2, x4, x3};
			float[] yArr = new float[]{y1, y2, y4, y3};

			if (isPointInQuad(xArr, yArr, event.getX(0), event.getY(0))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Pivot is the item's x/y plus half its width and height. The width and height are ints, so
	 * their halves are truncated, e.g. width 101 gives 50.
	 */
	private void updateCenter(OverlayItem sticker, Matrix matrix) {
		float[] center = new float[] {
				sticker.getX() + sticker.getWidth() / 2, sticker.getY() + sticker.getHeight() / 2
		};
		rotationCenter.set(center[0], center[1]);
	}

	/**
	 * 判断点是否在矩形中
	 * @param rect
	 * @param event
	 * @return
	 */
	private boolean isTouchInRect(MotionEvent event, Rect rect){
		int left = rect.left;
		int right = rect.right;
		int top = rect.top;
		int bottom = rect.bottom;
		if (event.getX(0) >= left && event.getX(0) <= right &&
				event.getY(0) >= top && event.getY(0) <= bottom) {
			return true;
		} else{
			return false;
		}
	}

	/**
	 * Splits the quad into four triangles from the point to each side and sums their areas with
	 * Heron's formula. The sum equals the side product a*b only when the point is inside; outside,
	 * it is larger. Example: a 10×10 square with the point at its centre gives four triangles of
	 * area 25, summing to 100. The tolerance is 0.5 square pixels.
	 */
	private boolean isPointInQuad(float[] xArr, float[] yArr, float x, float y) {
		double a, b, c, d, area1, area2, area3, area4;
		a = Math.hypot(xArr[0] - xArr[1], yArr[0] - yArr[1]);
		b = Math.hypot(xArr[1] - xArr[2], yArr[1] - yArr[2]);
		c = Math.hypot(xArr[3] - xArr[2], yArr[3] - yArr[2]);
		d = Math.hypot(xArr[0] - xArr[3], yArr[0] - yArr[3]);
		double s = a * b;//矩形的面积
		double m = Math.hypot(x - xArr[0], y - yArr[0]);
		double n = Math.hypot(x - xArr[1], y - yArr[1]);
		double p = Math.hypot(x - xArr[2], y - yArr[2]);
		double q = Math.hypot(x - xArr[3], y - yArr[3]);
		area1 = (a + m + n) / 2;
		area1 = Math.sqrt((area1 - a) * area1 * (area1 - m) * (area1 - n));
		area2 = (b + n + p) / 2;
		area2 = Math.sqrt((area2 - b) * area2 * (area2 - n) * (area2 - p));
		area3 = (c + p + q) / 2;
		area3 = Math.sqrt((area3 - c) * area3 * (area3 - p) * (area3 - q));
		area4 = (d + q + m) / 2;
		area4 = Math.sqrt((area4 - d) * area4 * (area4 - q) * (area4 - m));
		double S = area1 + area2 + area3 + area4;
		return Math.abs(S - s) < 0.5;
	}

	/**
	 * 计算距离
	 */
	private float getSpacing(MotionEvent event) {
		float x = event.getX() - event.getX(1);
		float y = event.getY() - event.getY(1);
		return (float) Math.hypot(x, y);
	}
	/**
	 * 计算两指间的距离.
	 *
	 * @param event the event
	 * @return the spacing
	 */
	private float getPointerSpacing(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}
		return 0;
	}

	/**
	 * Animated items carry their own bitmap. GIF items take the frame at their page index from the
	 * shared decoder, and the result is null when no decoder is loaded.
	 */
	public Bitmap getStickerBitmap(OverlayItem sticker) {
		boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
		if (animated) {
			return ((AnimatedOverlayItem) sticker).getBitmap();
		} else {
			if (null != gifDecoders && 0 != gifDecoders.size()) {
				GifDecoder decoder = gifDecoders.get(sticker.getName());
				return decoder.getFrame(sticker.getPageIndex());
			}
		}
		return null;
	}

	/**
	 * Works on copies so setting page indices never disturbs the live list. GIF items take their
	 * frame index from the decoder for `timePoint`. Animated items use ((timePoint - startTime)
	 * mod cycle) / interval; e.g. startTime 1000, timePoint 3500, cycle 1000 and interval 100 give
	 * 2500, then 500, then frame 5. Returns null when there are no stickers.
	 */
	public List<OverlayItem> getFramesAt(long timePoint) {
		List<OverlayItem> frames = null;
		if (null != stickers && 0 != stickers.size()) {
			frames = new ArrayList<OverlayItem>(stickers.size());
			for (int i = 0, len = stickers.size(); i < len; i++) {
				OverlayItem sticker = stickers.get(i).copy();
				boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
				if (!animated) {
					GifDecoder decoder = gifDecoders.get(sticker.getName());
					int frameOffset = decoder.getFrameIndex(timePoint);
					sticker.setPageIndex(frameOffset);
				} else {
					AnimatedOverlayItem animSticker = ((AnimatedOverlayItem)sticker);
					long timeOffset = (timePoint - startTime);
					long timePass = timeOffset % animSticker.getCycleDuration();
					int frameOffset = (int) timePass / animSticker.getFrameInterval();
					animSticker.setPageIndex(frameOffset);
				}
				frames.add(sticker);
			}
		}

		return frames;
	}

	/**
	 * Shared by all three constructors. It prepares the maps, the pink stroke paint for the
	 * selection border, the scaled delete-icon size and the system touch slop.
	 */
	void init() {
		this.context = getContext();

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// StickerLoadTask fills both maps on its worker thread while the UI thread reads them.
		gifDecoders = Collections.synchronizedMap(new HashMap<String, GifDecoder>());
		stickerCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
		stickers = new ArrayList<OverlayItem>();

		this.borderWidth = CommonUtils.dpToPx(context, 2);

		// Init paint
		paint = new Paint();
		paint.setColor(Color.parseColor("#ff4081"));
		paint.setAntiAlias(true);
		paint.setDither(true);// 防抖动
		paint.setStyle(Paint.Style.STROKE);// 空心
		paint.setStrokeWidth(borderWidth);// 边框宽度

		deleteRect = new Rect();
		deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_delete);
		deleteIconWidth = (int) (deleteIcon.getWidth() * deleteIconScale);
		deleteIconHeight = (int) (deleteIcon.getHeight() * deleteIconScale);

		touchSlop = configuration.getScaledTouchSlop();

	}
	/**
	 * When not editing, a null bitmap or empty text shows a toast and stops. When editing, empty
	 * input removes the double-tapped last sticker; otherwise that sticker is updated if its name
	 * equals `id`, and editing is cleared either way. When not editing and the last sticker
	 * already has `id`, it is updated in place. Otherwise a new animated sticker is created,
	 * placed, and appended as the selection.
	 */
	public void updateSticker(Bitmap bitmap, String content, int textColor, int fontType, boolean italic, boolean stroke, boolean animated, Interpolator interpolator, String id){
		if (!editing && (null == bitmap || TextUtils.isEmpty(content))) {
			Toast.makeText(context, "请检查图片或者文本内容!!!", Toast.LENGTH_LONG).show();
			return;
		}
		if (editing) {
			if (null == bitmap || TextUtils.isEmpty(content)) {
				// The last element is the double-tapped item, because ACTION_DOWN moved it to the
				// end. The double-tap branch sets editing only for AnimatedOverlayItem, which
				// makes the cast hold.
				AnimatedOverlayItem sticker = (AnimatedOverlayItem) stickers.remove(stickers.size() - 1);
				sticker.setBitmap(null);
				hasSelection = false;
			} else {
				AnimatedOverlayItem sticker = (AnimatedOverlayItem) stickers.get(stickers.size() - 1);
				if (sticker.getName().equals(id)) {
					sticker.setBitmap(bitmap);
					sticker.setText(content);
					sticker.setTextColor(textColor);
					sticker.setFontType(fontType);
					sticker.setItalic(italic);
					sticker.setStroke(stroke);
					sticker.setAnimated(animated);
					sticker.setInterpolator(interpolator);
				} else {
					Toast.makeText(context, "id不同", Toast.LENGTH_SHORT).show();
				}
			}
			editing = false;
		} else{
			if (stickers.size() > 0 && stickers.get(stickers.size() - 1).getName().equals(id)) {
				AnimatedOverlayItem sticker = (AnimatedOverlayItem) stickers.get(stickers.size() - 1);
				sticker.setBitmap(bitmap);
				sticker.setText(content);
				sticker.setTextColor(textColor);
				sticker.setFontType(fontType);
				sticker.setItalic(italic);
				sticker.setStroke(stroke);
				sticker.setAnimated(animated);
				sticker.setInterpolator(interpolator);
			} else {
				AnimatedOverlayItem sticker = new AnimatedOverlayItem();
				sticker.setName(id);
				sticker.setBitmap(bitmap);
				sticker.setText(content);
				sticker.setTextColor(textColor);
				sticker.setFontType(fontType);
				sticker.setItalic(italic);
				sticker.setStroke(stroke);
				sticker.setAnimated(animated);
				sticker.setInterpolator(interpolator);

				// Centred horizontally and placed above the vertical centre. Example: view height
				// 1000, 36dp = 108 px and h = 200 give y = 500 - 54 - 200 + 20 = 266.
				int w = sticker.getWidth(), h = sticker.getHeight();
				sticker.translate(getWidth() / 2 - w / 2,
						getHeight() / 2 - CommonUtils.dpToPx(context, 36) / 2 - h + (int) ( h * 0.1f));

				// Seeds the shared animation origin if no frame has been drawn yet, so all
				// animated stickers count from the same start.
				if (startTime == -1) {
					startTime  = System.currentTimeMillis();
				}
				sticker.setAnimationStart(startTime);
				stickers.add(sticker);
			}
			hasSelection = true;
		}
		postInvalidate();
	}

	/**
	 * Requires the context to be an Activity for the display metrics. A cached decoder yields a
	 * new item synchronously with a count increment. Otherwise a StickerLoadTask decodes the asset
	 * on the parallel executor. Both paths use the screen width as the random range on both axes.
	 */
	public void addSticker(String assetPath) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (gifDecoders.containsKey(assetPath)) { // 支持多张相同图片同时显示
			GifDecoder decoder = gifDecoders.get(assetPath);

			OverlayItem sticker = new OverlayItem();
			sticker.setName(assetPath);

			sticker.setWidth(decoder.getWidth());
			sticker.setHeight(decoder.getHeight());
			sticker.setTransform(decoder.getTransform());

			Random rng = new Random();
			sticker.translate(rng.nextInt(dm.widthPixels - decoder.getWidth()),
			rng.nextInt(dm.widthPixels - decoder.getHeight()));
			sticker.updateDiagonal();
			stickers.add(sticker);

			// The count entry is put and removed together with the decoder entry, so it exists
			// whenever containsKey succeeded above.
			int count = stickerCounts.get(assetPath);
			count++;
			stickerCounts.put(assetPath, count);
			hasSelection = true;
			postInvalidate();
		} else {
			AsyncTask<String, Integer, OverlayItem> task = new StickerLoadTask(assetPath, dm.widthPixels, dm.widthPixels);
			AsyncTaskCompat.executeParallel(task);
		}
	}

	/**
	 * onDraw returns early while hidden, and the view is also set to GONE.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		postInvalidate();// 重新绘制

		setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	/**
	 * Cancels handler messages with what 0 and then walks the stickers. An animated item with a
	 * live bitmap has that bitmap recycled. One whose bitmap is null or already recycled instead
	 * has any decoder and count under its name removed. Finally the list and the decoder map are
	 * emptied.
	 */
	public void release() {
		handler.removeMessages(0);
		for (int i = 0, len = stickers.size(); i < len; i++) {
			OverlayItem sticker = stickers.get(i);
			boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
			if (animated) {
				AnimatedOverlayItem animatedSticker = (AnimatedOverlayItem) sticker;
				if (null == animatedSticker.getBitmap() || animatedSticker.getBitmap().isRecycled()) { // 可能其他地方已经回收了哦
					GifDecoder decoder = gifDecoders.remove(sticker.getName());
					if (null != decoder) { // 文字贴纸没有解码器
						decoder.recycle(); // 释放资源
					}
					stickerCounts.remove(sticker.getName());
				} else {
					animatedSticker.getBitmap().recycle();
				}
			}
		}
		stickers.clear();
		gifDecoders.clear();
	}

	public boolean isFull() {
		return stickers.size() >= maxStickers;
	}

	/**
	 * Snapshot copies in which GIF items carry the decoder's current frame index and animated
	 * items are copied unchanged. Returns null when empty.
	 */
	public List<OverlayItem> getCurrGifFrames() {
		List<OverlayItem> frames = null;
		if (null != stickers && 0 != stickers.size()) {
			frames = new ArrayList<OverlayItem>(stickers.size());
			for (int i = 0, len = stickers.size(); i < len; i++) {
				OverlayItem sticker = stickers.get(i).copy();
				boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
				if (!animated) {
					GifDecoder decoder = gifDecoders.get(sticker.getName());
					int pageIndex = decoder.getCurrentFrameIndex();

					sticker.setPageIndex(pageIndex);
				}
				frames.add(sticker);
			}
		}

		return frames;
	}

	/**
	 * Returns the largest getZOrder() value among the stickers, or 0 when there are none.
	 */
	public int getMaxDuration() {
		int duration = 0;
		if (null != stickers && 0 != stickers.size()) {
			for (int i = 0, len = stickers.size(); i < len; i++) {
				duration = Math.max(stickers.get(i).getZOrder(), duration);
			}
		}
		return duration;
	}

	/**
	 * Returns the last element only while a selection is active.
	 */
	public OverlayItem getSelectFloatImage() {
		if (hasSelection && stickers.size() > 0) {
			return stickers.get(stickers.size() - 1);
		}
		return null;
	}
	public int getStickerCount() {
		if (stickers != null && stickers.size() > 0) {
			return stickers.size();
		}
		return 0;
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);

		//在第一帧绘制的时候记录开始的时间
		if (startTime == -1) {
			startTime  = System.currentTimeMillis();
		}

		if (hidden) return;

		int size = stickers.size();
		if (size <= 0) return;
		for (int i = 0; i < size; i++) {
			// editing 状态情况下只绘制非选中图片
			if (hasSelection && editing && i == size - 1) continue;

			canvas.save();

			OverlayItem sticker = stickers.get(i);

			Bitmap bitmap;
			boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
			if (animated) {
				AnimatedOverlayItem animatedSticker = (AnimatedOverlayItem)sticker;
				bitmap = animatedSticker.getBitmap();

				// 画图片
				canvas.drawBitmap(bitmap, animatedSticker.getTransform(), null);
			} else {
				// Reads the decoder's current frame, so all items sharing one asset show the same
				// frame.
				bitmap = gifDecoders.get(sticker.getName()).getCurrentFrame();

				// 画图片
				canvas.drawBitmap(bitmap, sticker.getTransform(), null);
			}

			// 画边框和删除图标
			if (hasSelection && i == size - 1 && isEnabled()) {
				// 取得贴图对应的变换矩阵
				float[] matrixValues = new float[9];
				sticker.getTransform().getValues(matrixValues);

				// 根据变换矩阵计算变换之后的四个角点坐标
				float x1 = 0 * matrixValues[0] + 0 * matrixValues[1] + matrixValues[2];
				float y1 = 0 * matrixValues[3] + 0 * matrixValues[4] + matrixValues[5];
				// Corners here use the drawn bitmap's size rather than the stored width and height
				// used by hit testing.
				float x2 = bitmap.getWidth() * matrixValues[0] + 0 * matrixValues[1] + matrixValues[2];
				float y2 = bitmap.getWidth() * matrixValues[3] + 0 * matrixValues[4] + matrixValues[5];
				float x3 = 0 * matrixValues[0] + bitmap.getHeight() * matrixValues[1] + matrixValues[2];
				float y3 = 0 * matrixValues[3] + bitmap.getHeight() * matrixValues[4] + matrixValues[5];
				float x4 = bitmap.getWidth() * matrixValues[0] + bitmap.getHeight() * matrixValues[1] + matrixValues[2];
				float y4 = bitmap.getWidth() * matrixValues[3] + bitmap.getHeight() * matrixValues[4] + matrixValues[5];

				// Centres the enlarged delete icon on the transformed top-right corner (x2,y2).
				// onTouchEvent hit-tests this same rect, so the delete target is wherever the last
				// draw put it.
				int half = deleteIconWidth / 2;
				deleteRect.left = (int) (x2 - half);
				deleteRect.right = (int) (x2 + half);
				half = deleteIconHeight / 2;
				deleteRect.top = (int) (y2 - half);
				deleteRect.bottom = (int) (y2 + half);

				// 画边框
				Path path = new Path();
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				path.lineTo(x4, y4);
				path.lineTo(x3, y3);
				path.lineTo(x1, y1);
				canvas.drawPath(path, paint);

				// 画删除图标
				canvas.drawBitmap(deleteIcon, null, deleteRect, null);
			}

			canvas.restore();
		}

		// Removing messages first keeps at most one pending redraw. The 20 ms delay gives about 50
		// redraws per second.
		handler.removeMessages(0);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				postInvalidate();
			}
		}, 20);
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// A disabled view falls back to default handling and none of the sticker state changes.
		if (!isEnabled()) {
			result = super.onTouchEvent(event);
		} else {
			int count = event.getPointerCount();
			float x = event.getX(0);//相对于组件左上方
			float y = event.getY(0);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN://设置模式为模式移动以及删除
					downPoint.set(event.getX(), event.getY());
					lastX = x;
					lastY = y;

					boolean deleteHit = false;
					if (hasSelection) {
						deleteHit = isTouchInRect(event, deleteRect);
					}

					// The hit test uses the rect from the last draw. The request stays pending
					// until ACTION_UP even if this down also lands on a sticker.
					if (deleteHit) {
						deleteRequested = true;
					}

					int touchedSticker = findTouchedSticker(event);
					if (touchedSticker > -1) {
						touchingSticker = true;
						hasSelection = true;

						// Moving the hit item to the end makes it both the topmost and the
						// selected sticker for the rest of the gesture.
						OverlayItem sticker = stickers.remove(touchedSticker);
						stickers.add(sticker);

						postInvalidate();
						if (null != floatImageListener) {
							floatImageListener.onStickerSelected(sticker);//设置选择图片
						}

					} else {
						touchingSticker = false;
					}

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (hasSelection) {
						if (deleteRequested) {
							OverlayItem sticker = stickers.remove(stickers.size() - 1); //移除最上边的
							boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
							// Only GIF items touch the maps. Example: two items from one asset
							// bring the count from 2 to 1 on the first delete, keeping the
							// decoder; the second delete reaches 0 and recycles it.
							if (!animated) {
								// 删除了，则下面GIF图层计数减1
								int layerCount = stickerCounts.get(sticker.getName());
								layerCount--;
								if (0 == layerCount) {
									stickerCounts.remove(sticker.getName());
									GifDecoder decoder = gifDecoders.remove(sticker.getName());
									decoder.recycle();
								} else {
									stickerCounts.put(sticker.getName(), layerCount);
								}
							}
							hasSelection = false;

						} else if (touchMode == 0 && !touchingSticker) {

							hasSelection = false;
							if (null != floatImageListener) {
								floatImageListener.onNoneSelected();
							}

						} else if (touchMode == 0 && touchingSticker) {

							// 处理双击
							OverlayItem sticker = stickers.get(stickers.size() - 1);

							// The item's start-time field doubles as the last-tap timestamp. A
							// second tap within 500 ms enters editing and resets the field to 0,
							// so a third tap starts a new pair.
							boolean animated = AnimatedOverlayItem.class.isInstance(sticker);
							if (animated) {
								AnimatedOverlayItem animSticker = (AnimatedOverlayItem) sticker;
								long prevTime = animSticker.getStartTime();
								long currTime = System.currentTimeMillis();
								//判断两次点击之间的时间在可接受范围内则认为是双击
								if (currTime - prevTime <= 500L) {
									// 双击动画时
									animSticker.setStartTime(0);//重置点击时间
									editing = true;
									if (null != doubleClickListener) {
										doubleClickListener.onStickerDoubleClick(animSticker);
									}
								} else {
									// 记录本次点击时间
									animSticker.setStartTime(currTime);
								}
							}
						}

						// Resetting the mode makes the next gesture start as a tap.
						touchMode = 0;
						postInvalidate();
					}

					// Cleared on every up or cancel, so a pending delete never carries over to a
					// later gesture.
					deleteRequested = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag starts only with one finger, once pointer 0 moves touchSlop or more
					// on either axis from downPoint. For example, with slop 24, moving 30 px right
					// starts a drag. Starting a drag also cancels a pending delete.
					if (hasSelection && this.touchMode == 0 && count == 1) {
						float dx = Math.abs(x - downPoint.x);
						float dy = Math.abs(y - downPoint.y);
						if (dx >= touchSlop || dy >= touchSlop) {//TouchSlop是系统所能识别的被认为是滑动的最小距离。即认为接收到了滑动指令
							this.touchMode = 2;
							this.deleteRequested = false;
						}
					}

					if (this.touchMode == 2) {// 执行移动进度

						OverlayItem sticker = stickers.get(stickers.size() - 1);
						//预定好的移动的距离
						sticker.translate(x - lastX, y - lastY);

						postInvalidate();
						result = true;
					} else if (this.touchMode == 3) {// 缩放和旋转
						OverlayItem sticker = stickers.get(stickers.size() - 1);

						// 旋转
						sticker.rotate((getTwoFingerAngle(event, sticker.getTransform()) - lastAngle) * 2,
								rotationCenter.x, rotationCenter.y);
						lastAngle = getTwoFingerAngle(event, sticker.getTransform());

						// 缩放
						float scale = getSpacing(event) / lastSpacing; // 两指距离比例
						if (sticker.getScale() * scale < minScale || sticker.getScale() * scale > maxScale) {
							// 如果达到最小或者最大界限不在缩放
							scale = 1;
						}

						// Updated even when the step was clamped, so the next ratio starts from
						// the current finger distance.
						lastSpacing = getSpacing(event);
						sticker.scale(scale, scale, rotationCenter.x, rotationCenter.y);

						postInvalidate();
						result = true;
					}

					lastX = x;
					lastY = y;

					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (hasSelection) {
						deleteRequested = false;
						// A pinch needs exactly two pointers at least 20 px apart. In either case
						// a pending delete is cancelled.
						if (getPointerSpacing(event) > 20f) {
							OverlayItem sticker = stickers.get(stickers.size() - 1);
							updateCenter(sticker, sticker.getTransform());
							lastAngle = getTwoFingerAngle(event, sticker.getTransform());
							lastSpacing = getSpacing(event);
							pinchDistance = getPointerSpacing(event);
							pinching = true;
							// 设置事件模式为缩放
							this.touchMode = 3;
						} else {
							pinching = false;
						}
					}

					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Carries the remaining finger's position into lastX and lastY so the next
					// drag delta does not jump. A pinch falls back to dragging.
					if (count == 2) {
						if (event.getActionIndex() == 0) {
							lastX = event.getX(1);
							lastY = event.getY(1);
						} else {
							lastX = event.getX();
							lastY = event.getY();
						}

						if (touchMode == 3) {
							touchMode = 2;
						}

						pinching = false;
					}
					break;
			}
		}
		return result;
	};

	/**
	 * Decodes an asset GIF on a worker thread, registers its decoder with a count of 1, and builds
	 * an item at a random spot within maxWidth×maxHeight. The UI-thread callback then appends and
	 * selects the item. Any exception yields null, and no item is added.
	 */
	class StickerLoadTask extends AsyncTask<String, Integer, OverlayItem> {
		String file;
		int maxWidth;
		int maxHeight;

		public StickerLoadTask(String file, int maxWidth, int maxHeight) {
			this.file = file;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		protected OverlayItem decodeSticker(String... params) {
			GifDecoder decoder = new GifDecoder();

			OverlayItem sticker = null;

			try {
				// The file is opened from the app's assets by the path given to addSticker.
				decoder.read(context.getAssets().open(this.file));
				gifDecoders.put(file, decoder);
				stickerCounts.put(file, 1);

				Bitmap bitmap = decoder.getFrame(0);
				sticker = new OverlayItem();
				sticker.setName(this.file);
				sticker.setTransform(decoder.getTransform());
				sticker.setWidth(decoder.getWidth());
				sticker.setHeight(decoder.getHeight());
				sticker.updateDiagonal();

				Random rng = new Random();
				sticker.translate(rng.nextInt(this.maxWidth - bitmap.getWidth()),
						rng.nextInt(this.maxHeight - bitmap.getHeight()));
			} catch (Exception e) {
				return null;
			}

			return sticker;
		}

		protected void onStickerLoaded(OverlayItem sticker) {
			super.onPostExecute(sticker);
			if (null != sticker) {
				hasSelection = true;
				stickers.add(sticker);
				postInvalidate();
			}
		}

		@Override
		protected OverlayItem doInBackground(String... params) {
			return decodeSticker(params);
		}

		@Override
		protected void onPostExecute(OverlayItem sticker) {
			onStickerLoaded(sticker);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public void setDoubleClickStickListener(OnDoubleClickStickListener listener) {
		this.doubleClickListener = listener;
	}

	public void setOnFloatImageSelectListener(OnFloatImageSelectListener listener) {
		this.floatImageListener = listener;
	}

	/**
	 * 双击动画贴图监听事件
	 */
	public interface OnDoubleClickStickListener {

		void onStickerDoubleClick(AnimatedOverlayItem sticker);
	}

	/**
	 * onStickerSelected fires on every ACTION_DOWN that hits a sticker. onNoneSelected fires at
	 * ACTION_UP after a tap on empty space while a selection existed.
	 */
	public interface OnFloatImageSelectListener {

		void onStickerSelected(OverlayItem sticker);
		void onNoneSelected();
	}
}

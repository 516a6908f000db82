/*
 * Shows a decoded image inside a padded frame and lets the user drag, resize or pinch a crop
 * rectangle over it, then converts that rectangle back to original-image pixels and stores it in
 * default shared preferences. The constructor reads size limits from preferences, decodes and
 * scales the bitmap, lays it out with the crop covering the whole image, and only then reads
 * rotation and original size, which getCropRect and setCropAspect rely on. Touch handling changes
 * the shared crop fields and calls drawShade to repaint an offscreen overlay, which onDraw
 * composes over the image with the frame, grid and corner circles. saveCropRect writes six
 * integers from getCropRect, and after release onDraw draws nothing because the source bitmap is
 * null.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Registers itself as its own touch listener in the constructor; all geometry is in view pixels,
 * where the image occupies the box from padding to padding plus scaledWidth or scaledHeight on
 * each axis.
 */
public class ImageCropView extends View implements View.OnTouchListener {

	// ----------定数群----------
	public final int ratioFree = 0;
	/**
	 * Mode codes accepted by setCropAspect; apart from ratioFree (0) and ratioOriginal (1), the
	 * digits of each code are the width and height terms, so 34 selects 3/4 and 916 selects 9/16.
	 */
	public final int ratioOriginal = 1;
	public final int ratio1x1 = 11;
	public final int ratio3x4 = 34;
	public final int ratio4x3 = 43;
	public final int ratio4x5 = 45;
	public final int ratio5x4 = 54;
	public final int ratio3x2 = 32;
	public final int ratio2x3 = 23;
	public final int ratio9x16 = 916;
	public final int ratio16x9 = 169;
	public final int ratio1x2 = 12;
	public final int ratio2x1 = 21;

	// トリミングの縦横比
	private int cropAspectMode = ratioFree;
	/**
	 * Drag modes picked on ACTION_DOWN; corners come from combining an edge hit on each axis,
	 * HANDLE_MOVE translates the whole rectangle and HANDLE_NONE means no drag is active.
	 */
	private final int HANDLE_LEFT = 10;
	private final int HANDLE_TOP = 11;
	private final int HANDLE_RIGHT = 12;
	private final int HANDLE_BOTTOM = 13;
	private final int HANDLE_TOP_LEFT = 14;
	private final int HANDLE_TOP_RIGHT = 15;
	private final int HANDLE_BOTTOM_RIGHT = 16;
	private final int HANDLE_BOTTOM_LEFT = 17;
	private final int HANDLE_NONE = -1;
	private final int HANDLE_MOVE = 20;
	// 縁（トリミング枠の周り）
	private float padding = 20;
	// Bitmapの実際の表示画面縦横サイズ
	private float scaledWidth;
	/**
	 * Together with scaledWidth this is the on-screen image size; padding plus these values is the
	 * right and bottom bound every clamp in this class uses.
	 */
	private float scaledHeight;
	// トリミングの縦横比（幅/高さ）
	private float aspectRatio;
	// トリミング枠の座標
	private float cropLeft;
	/**
	 * The rectangle is kept both as edges and as cropWidth and cropHeight; resize paths set edges
	 * and then recompute the size, while moveCrop and clampCropRect shift edges by the stored
	 * size, so the two must stay in step.
	 */
	private float cropTop;
	private float cropRight;
	private float cropBottom;
	// トリミングの幅高さ
	private float cropWidth;
	private float cropHeight;
	// コントロールポイントのタッチ判定の許容範囲
	private float handleTolerance = 50;
	// Bitmapの最小トリミング幅
	private float minCropSize = 60;
	// 画面タッチ時のオフセットX座標
	private float touchOffsetX = 0;
	// 画面タッチ時のオフセットY座標
	private float touchOffsetY = 0;
	// ドラッグモード
	private int dragMode = HANDLE_NONE;
	// ドラッグ中判定
	private boolean dragging = false;
	// 直前のタッチ座標
	private float downX;
	/**
	 * Last pointer position; ratio-locked corner drags update it on every move so dx is a
	 * per-event delta, while free mode sets it only on ACTION_DOWN.
	 */
	private float downY;

	// 元Bitmapのオリジナル縦横サイズ
	private float originalWidth;
	/**
	 * Filled by getOriginalSize, with the two preference keys swapping roles for 90 and 270
	 * rotation; getCropRect scales view coordinates up to this size.
	 */
	private float originalHeight;

	/**
	 * Non-null and ARGB_8888 after a successful setImage; null after a failed decode or release,
	 * which makes onDraw skip all drawing.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Same size as the padded view; drawShade blackens the image area on it and cuts out the crop
	 * rectangle, and onDraw draws it with shadePaint at half alpha.
	 */
	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;
	private Context context;
	private Paint bitmapPaint;
	/**
	 * Set when a second finger lands with either finger outside the crop rectangle; a two-finger
	 * move resizes only while it is true.
	 */
	boolean pinching = false;
	/**
	 * Finger distance at ACTION_POINTER_DOWN; each two-finger move divides the current distance by
	 * it.
	 */
	private float pinchStartDistance;
	float pinchCenterX;
	float pinchCenterY;

	private float[] pointArray;

	/**
	 * imageMatrix places the source bitmap; overlayMatrix is never changed from identity, so the
	 * overlay is drawn at the view origin.
	 */
	private Matrix imageMatrix, overlayMatrix;
	private Paint borderPaint, shadePaint, cornerPaint, clearPaint, blackPaint;
	/**
	 * Largest on-screen image size, computed in the constructor from preferences minus dimension
	 * resources, twice the padding and twice a pinch dimension.
	 */
	private float maxWidth, maxHeight;
	/**
	 * Factor from source-bitmap pixels to view pixels, set by layoutImage.
	 */
	private float scale = 1f;
	private float translateX = 0f, translateY = 0f;

	/**
	 * Scaled image size plus padding on both sides; onMeasure reports it, and getCropRect mirrors
	 * coordinates against it for rotated images.
	 */
	private float viewWidth;
	private float viewHeight;

	/**
	 * Rotation in degrees from preferences; getCropRect maps 0, 90, 180 and 270 and leaves any
	 * other value unmapped.
	 */
	private int rotation;

	private float bitmapWidth;
	private float bitmapHeight;

	/**
	 * Angle applied in updateImageMatrix about the scaled image centre; no code in this class
	 * changes it from 0.
	 */
	private float rotationAngle = 0;

	/**
	 * Limits are computed before setImage because layoutImage divides by maxWidth and maxHeight.
	 */
	public ImageCropView(Context context, Uri uri) {
		super(context);
		this.context = context;
		setOnTouchListener(this);

		Resources r = context.getResources();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		// Falls back to 300 when the preference is missing; the same default applies to the height
		// keys below.
		maxWidth = pref.getInt(
				r.getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead),
				300);
		maxHeight = pref
				.getInt(r.getString(com.facebook.R.style.TextAppearance_AppCompat_Small_Inverse),
						300);
		// 利用可能な高さから各種寸法を差し引く

		maxHeight = pref.getInt(
				r.getString(com.facebook.R.style.TextAppearance_AppCompat_Display1),
				300)
				- context.getResources()
						.getDimension(com.app.ail.main.R.dimen.cdts_f32sp)
				- context.getResources().getDimension(
						com.app.ail.main.R.dimen.cdts_f18sp)
				- context.getResources().getDimension(
						com.app.ail.main.R.dimen.activity_horizontal_margin);
		// Both limits lose twice this dimension and twice the padding; with a 300 preference,
		// padding 20 and a dimension resolving to 16 px, maxWidth becomes 300 - (32 + 40) = 228.
		float pinchCropSize = context.getResources().getDimension(
				com.app.ail.main.R.dimen.cdts_f16sp);
		maxWidth = maxWidth - (pinchCropSize * 2 + padding * 2);
		maxHeight = maxHeight - (pinchCropSize * 2 + padding * 2);

		// Paints and matrices must exist before setImage, because layoutImage draws the shade and
		// resets imageMatrix.
		initPaints();

		setImage(uri);

		// Runs after setImage, so layoutImage cannot use originalWidth, originalHeight or
		// aspectRatio; they are first available to setCropAspect and getCropRect.
		getOriginalSize();
	}

	/**
	 * Translates the rectangle so the finger keeps the offset recorded on ACTION_DOWN, then clamps
	 * it into the image area; with touchOffsetX -30 and x 100 the left edge goes to 70 and the
	 * right edge to 70 + cropWidth.
	 */
	private void moveCrop(float x, float y) {
		// 画面タッチ時に、トリミング枠をタッチ箇所にスライド

		float newCropX = x + touchOffsetX;
		float newCropRight = newCropX + cropWidth;
		float newCropY = y + touchOffsetY;
		float newCropBottom = newCropY + cropHeight;
		// 座標変更後の座標取得

		// 画面内判定
		if (0 < newCropX && newCropRight < viewWidth) {
			cropLeft = newCropX;
			cropRight = newCropRight;
		}
		if (0 < newCropY && newCropBottom < viewHeight) {
			cropTop = newCropY;
			cropBottom = newCropBottom;
		}
		clampCropRect();
	}

	/**
	 * Recycles only a non-null bitmap that is not yet recycled, but requests a garbage collection
	 * in every case.
	 */
	private void recycleBitmap(Bitmap bmp) {
		if (bmp == null || bmp.isRecycled()) {
		} else {
			bmp.recycle();
		}
		System.gc();
	}

	/**
	 * Blackens the whole image area and then erases the crop rectangle with the DST_OUT paint,
	 * leaving a transparent hole; the padding border of the overlay is never painted, and callers
	 * invalidate afterwards so the change appears.
	 */
	private void drawShade() {
		// シェード（トリミング外の周囲）を再描画
		overlayCanvas.drawRect(padding, padding, scaledWidth + padding,
				scaledHeight + padding, blackPaint);
		overlayCanvas.drawRect(cropLeft, cropTop, cropRight, cropBottom,
				clearPaint);
	}

	/**
	 * Shifts the rectangle back inside the image area without changing cropWidth or cropHeight;
	 * left and top are checked before right and bottom, so for a rectangle wider than the image
	 * the right-edge check decides last.
	 */
	private void clampCropRect() {
		// トリミング枠が画面内に収まっているか判定

		if (cropLeft < padding) {
			cropLeft = padding;
			cropRight = cropLeft + cropWidth;
		}
		if (cropTop < padding) {
			cropTop = padding;
			cropBottom = cropTop + cropHeight;
		}
		if (cropRight > scaledWidth + padding) {
			cropRight = scaledWidth + padding;
			cropLeft = cropRight - cropWidth;
		}
		if (cropBottom > scaledHeight + padding) {
			cropBottom = scaledHeight + padding;
			cropTop = cropBottom - cropHeight;
		}
	}

	/**
	 * Builds every paint onDraw and drawShade use; clearPaint erases where it draws, which makes
	 * the crop hole in the overlay, and shadePaint's alpha of 127 dims the overlay by half.
	 */
	private void initPaints() {
		imageMatrix = new Matrix();
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		bitmapPaint.setFilterBitmap(true);

		overlayMatrix = new Matrix();
		clearPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		blackPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		blackPaint.setColor(Color.BLACK);

		shadePaint = new Paint();
		shadePaint.setStyle(Paint.Style.FILL);
		shadePaint.setAlpha(127);

		borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3f);
		borderPaint.setColor(Color.GREEN);
		borderPaint.setAntiAlias(true);

		cornerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		cornerPaint.setStyle(Paint.Style.FILL);
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setAlpha(255);
		cornerPaint.setAntiAlias(true);
	}

	/**
	 * Produces translate times rotate times scale: the bitmap is scaled first, then rotated by
	 * rotationAngle about the scaled centre offset by padding, then moved by translateX and
	 * translateY; it invalidates even when the matrix is null.
	 */
	private void updateImageMatrix() {
		if (imageMatrix != null) {
			imageMatrix.reset();
			imageMatrix.preRotate(rotationAngle, bitmapWidth * scale / 2
					+ padding, bitmapHeight * scale / 2 + padding);
			imageMatrix.preScale(scale, scale);
			imageMatrix.postTranslate(translateX, translateY);
		}
		invalidate();
	}

	/**
	 * Reads rotation and the two original dimensions from preferences with defaults 0 and 100, and
	 * derives aspectRatio from them, so 4000 by 3000 gives about 1.333.
	 */
	private void getOriginalSize() {
		Resources r = context.getResources();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		rotation = pref.getInt(
				context.getResources().getString(
						com.facebook.R.style.TextAppearance_AppCompat_Medium_Inverse),
				0);
		if (rotation != 0 && rotation != 180) {
			originalWidth = pref.getInt(
					r.getString(com.facebook.R.style.TextAppearance_AppCompat_Medium),
					100);
			originalHeight = pref.getInt(
					r.getString(com.facebook.R.style.TextAppearance_AppCompat_Menu),
					100);
		} else {
			originalWidth = pref.getInt(
					r.getString(com.facebook.R.style.TextAppearance_AppCompat_Menu),
					100);
			originalHeight = pref.getInt(
					r.getString(com.facebook.R.style.TextAppearance_AppCompat_Medium),
					100);
		}
		aspectRatio = originalWidth / originalHeight;
	}

	/**
	 * Fits the bitmap into maxWidth by maxHeight with one uniform scale, sizes the view and
	 * overlay to the scaled image plus padding, and resets the crop to the whole image; a 1000 by
	 * 500 bitmap with limits 228 by 400 gets scale min(0.228, 0.8) = 0.228, a 228 by 114 image and
	 * a 268 by 154 view.
	 */
	private void layoutImage() {
		bitmapWidth = sourceBitmap.getWidth();
		bitmapHeight = sourceBitmap.getHeight();
		if (bitmapWidth > bitmapHeight) {
			// 横長
			scale = Math.min(maxWidth / bitmapWidth, maxHeight / bitmapHeight);
			scaledWidth = bitmapWidth * scale;
			scaledHeight = bitmapHeight * scale;
			// The centring term is zero here because scaledWidth equals bitmapWidth times scale,
			// so the image starts at the padding.
			translateX = padding
					+ (scaledWidth - (bitmapWidth * scale)) / 2.0f;
			translateY = padding
					+ (scaledHeight - (bitmapHeight * scale)) / 2.0f;
		} else {
			// 縦長
			scale = Math.min(maxWidth / bitmapWidth, maxHeight / bitmapHeight);
			scaledWidth = bitmapWidth * scale;
			scaledHeight = bitmapHeight * scale;
			translateX = padding
					+ (scaledWidth - (bitmapWidth * scale)) / 2.0f;
			translateY = padding
					+ (scaledHeight - (bitmapHeight * scale)) / 2.0f;
		}

		// When ImageUtils.isFitScale returns false the offset uses the squared scale; a 200 px
		// wide bitmap at scale 0.5 gives translateX = 20 + (100 - 50) / 2 = 45.
		if (!ImageUtils.isFitScale(context)) {
			translateX = padding
					+ (scaledWidth - (bitmapWidth * scale * scale)) / 2.0f;
			translateY = padding
					+ (scaledHeight - (bitmapHeight * scale * scale)) / 2.0f;
		}

		viewWidth = scaledWidth + (padding * 2);
		viewHeight = scaledHeight + (padding * 2);
		// The overlay covers the whole padded view so that its coordinates match the view's,
		// rounded to whole pixels.
		overlayBitmap = Bitmap.createBitmap(Math.round(viewWidth),
				Math.round(viewHeight), Bitmap.Config.ARGB_8888);

		overlayCanvas = null;
		overlayCanvas = new Canvas(overlayBitmap);
		invalidate();

		// トリミング枠の座標を初期化
		cropLeft = padding;
		cropTop = padding;
		cropRight = scaledWidth + padding;
		cropBottom = scaledHeight + padding;
		// These now equal scaledWidth and scaledHeight, the exact state isCropModified treats as
		// unmodified.
		cropWidth = cropRight - cropLeft;
		cropHeight = cropBottom - cropTop;

		// The shade is drawn after the crop is set so the hole spans the full image;
		// updateImageMatrix then invalidates.
		drawShade();
		updateImageMatrix();
	}

	/**
	 * Compares the stored size with the full image size exactly, so only a rectangle at full image
	 * size counts as unmodified.
	 */
	private boolean isCropModified() {
		if (cropWidth != scaledWidth || cropHeight != scaledHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Derives a size limit from the app memory class, decodes through BitmapDecoder within it,
	 * enlarges small results, converts to ARGB_8888 and lays out; on a null decode the context is
	 * told through onImageLoadFailed and no layout happens, so viewWidth and viewHeight stay 0.
	 */
	private void setImage(Uri uri) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 画像サイズ毎のメモリ使用率に基づいてサイズを計算
		float maxSize = 3000;
		int memClass = am.getMemoryClass();
		float limitSize = maxSize;
		// Cuts the limit by 10% until limit squared times 32 fits in 40% of the memory class in
		// bytes; a memory class of 64 gives a budget of 26,843,520 and the loop stops near 847.
		while (limitSize * limitSize * 4 * 8 > memClass * 1024 * 1024 / 100 * 40) {
			limitSize *= 0.9f;
		}
		maxSize = limitSize;

		if (pointArray != null) {
			pointArray = null;
		}
		pointArray = new float[] { 0, 0 };

		sourceBitmap = BitmapDecoder.loadScaledBitmap(context, uri, maxSize);

		// The cast requires the context to be an ACrop instance, otherwise a ClassCastException is
		// thrown here.
		if (sourceBitmap == null) {
			((ACrop) context).onImageLoadFailed();
		} else {
			// 画像縦横サイズを取得
			if (sourceBitmap != null) {
				bitmapWidth = sourceBitmap.getWidth();
				bitmapHeight = sourceBitmap.getHeight();
				// The enlargement target never exceeds 740, even when the memory limit is larger.
				if (maxSize > 740) {
					maxSize = 740;
				}
				// Only bitmaps whose longer side is under the target are enlarged, and the larger
				// ratio is the one for the shorter side, so that side reaches the target: 400 by
				// 300 becomes about 987 by 740.
				if (Math.max(bitmapWidth, bitmapHeight) < maxSize) {
					float ratio = Math.max(maxSize
							/ Math.max(bitmapWidth, bitmapHeight), maxSize
							/ Math.min(bitmapWidth, bitmapHeight));
					sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,
							Math.round(bitmapWidth * ratio),
							Math.round(bitmapHeight * ratio), true);
				}

				// ARGB_8888以外のBitmapはコピーする
				if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
					sourceBitmap = sourceBitmap.copy(
							Bitmap.Config.ARGB_8888, true);
				}
			}

			// layoutImage reads the final bitmap size, so it must follow any enlargement or copy.
			layoutImage();
		}
	}

	/**
	 * Replaces the crop with the largest rectangle of the given ratio that fits the image, centred
	 * in the view, or with the full image in ratioOriginal mode; a 300 by 200 image at ratio 1
	 * takes the height branch and gets a 200 by 200 square starting 50 px right of the image edge.
	 */
	private void setInitAspect(float aspectRatio) {
		/*
		 * トリミング枠の表示サイズを初期化
		 */
		// 元サイズのトリミング枠初期化
		// Bitmapの縦横の大きさで場合分け

		if (cropAspectMode == ratioOriginal) {
			cropLeft = padding;
			cropTop = padding;
			cropRight = scaledWidth + padding;
			cropBottom = scaledHeight + padding;
			cropWidth = cropRight - cropLeft;
			cropHeight = cropBottom - cropTop;
		} else {

			// Height limits when the full height times the ratio is narrower than the image;
			// otherwise width limits and height becomes width divided by the ratio.
			if (scaledHeight * aspectRatio < scaledWidth) {
				cropHeight = scaledHeight;
				cropWidth = cropHeight * aspectRatio;
			} else {
				cropWidth = scaledWidth;
				cropHeight = cropWidth / aspectRatio;
			}

			// Centring on the padded view also centres on the image, since the padding is equal on
			// both sides.
			cropLeft = (viewWidth / 2) - cropWidth / 2;
			cropRight = cropLeft + cropWidth;
			cropTop = (viewHeight / 2) - (cropHeight / 2);
			cropBottom = cropTop + cropHeight;
		}

		drawShade();
		invalidate();
	}

	/**
	 * Maps the crop from view pixels to original-image pixels and returns left, top, right,
	 * bottom, then an output width and height; rotated cases are mapped into the unrotated frame,
	 * an unmodified crop returns the whole image, and cropWidth and cropHeight are refreshed from
	 * the edges as a side effect.
	 */
	public int[] getCropRect() {
		// トリミング枠の座標を保持（回転補正前）
		float fixedLeft = cropLeft;
		float fixedTop = cropTop;
		float fixedRight = cropRight;
		float fixedBottom = cropBottom;
		// トリミング枠のサイズを保持（回転補正前）
		cropWidth = cropRight - cropLeft;
		cropHeight = cropBottom - cropTop;
		// Bitmapのサイズを保持（回転補正前）
		float fixedOriginalWidth = originalWidth;
		float fixedOriginalHeight = originalHeight;

		// トリミング枠の座標取得
		if (isCropModified()) {
			// 座標をフリックやピンチ操作したときの処理
			// ----------回転に応じて処理を分ける----------
			switch (rotation) {
			case 0:
				// ----------回転なし時----------
				fixedLeft = cropLeft;
				fixedTop = cropTop;
				fixedRight = cropRight;
				fixedBottom = cropBottom;
				break;
			// For 90 the view top becomes the left and the distance from the view's right edge
			// becomes the top; both still carry one padding, since viewWidth holds padding on each
			// side, so the shared padding subtraction below works for every case.
			case 90:
				// ----------右回転時----------
				fixedLeft = cropTop;
				fixedTop = viewWidth - cropRight;
				fixedRight = fixedLeft + cropHeight;
				fixedBottom = fixedTop + cropWidth;
				// Bitmapの縦横サイズを入れ替える
				fixedOriginalWidth = originalHeight;
				fixedOriginalHeight = originalWidth;
				break;
			// Mirrors both axes against the padded view; with viewWidth 268 and cropRight 200 the
			// left becomes 68, still one padding past the image edge.
			case 180:
				// ----------180度回転時----------
				fixedLeft = viewWidth - cropRight;
				fixedTop = viewHeight - cropBottom;
				fixedRight = fixedLeft + cropWidth;
				fixedBottom = fixedTop + cropHeight;
				break;
			// Counterpart of the 90 case: the distance from the view's bottom becomes the left and
			// the view left becomes the top.
			case 270:
				// ----------左回転時----------
				fixedLeft = viewHeight - cropBottom;
				fixedTop = cropLeft;
				fixedRight = fixedLeft + cropHeight;
				fixedBottom = fixedTop + cropWidth;
				// Bitmapの縦横サイズを入れ替える
				fixedOriginalWidth = originalHeight;
				fixedOriginalHeight = originalWidth;
				break;
			default:
				break;
			}

			// 表示サイズと元サイズとの比率を計算
			float ratio = originalWidth / scaledWidth;
			// マイナス時は0にする
			if ((fixedLeft - padding) * ratio > 0)
				fixedLeft = (fixedLeft - padding) * ratio;
			else
				fixedLeft = 0;
			// Each edge loses the padding and is multiplied by the single ratio originalWidth /
			// scaledWidth on both axes, with left and top floored at 0; for a ratio of 4000 / 228
			// ≈ 17.54, a top of 50 maps to (50 - 20) × 17.54 ≈ 526.
			if ((fixedTop - padding) * ratio > 0)
				fixedTop = (fixedTop - padding) * ratio;
			else
				fixedTop = 0;
			// Right and bottom are capped at the bounds, which were swapped for 90 and 270, so
			// they never exceed the rotated image size.
			if ((fixedRight - padding) * ratio < fixedOriginalWidth)
				fixedRight = (fixedRight - padding) * ratio;
			else
				fixedRight = fixedOriginalWidth;
			if ((fixedBottom - padding) * ratio < fixedOriginalHeight)
				fixedBottom = (fixedBottom - padding) * ratio;
			else
				fixedBottom = fixedOriginalHeight;

		} else {
			// 大きさを変更せず保存した場合の処理
			// ----------回転に応じて処理を分ける----------
			switch (rotation) {
			// An unmodified crop skips scaling and returns 0, 0 and the original size, with width
			// and height swapped for 90 and 270.
			case 0:
			case 180:
				// ----------0度・180度回転時----------
				// 座標を全体に設定
				fixedLeft = 0;
				fixedTop = 0;
				fixedRight = originalWidth;
				fixedBottom = originalHeight;
				break;
			case 90:
			case 270:
				// ----------90度・270度回転時----------
				fixedRight = originalHeight;
				fixedBottom = originalWidth;
				// Bitmapの縦横サイズを入れ替える
				fixedOriginalWidth = originalHeight;
				fixedOriginalHeight = originalWidth;
				// 座標を全体に設定
				fixedLeft = 0;
				fixedTop = 0;
				break;
			default:
				break;
			}
		}

		// The output width and height start as the spans of the mapped edges and become the last
		// two returned values.
		float outWidth = fixedRight - fixedLeft;
		float outHeight = fixedBottom - fixedTop;
		// はみ出さないようにBitmapの大きさ分だけ変更する--元サイズをこえたら-----------------------------
		// 出力サイズはfixedOriginalWidth/Heightに格納（はみ出して0に補正した場合は元サイズのまま）
		if (fixedLeft + outWidth > fixedOriginalWidth) {
			fixedLeft -= (fixedLeft + outWidth - fixedOriginalWidth);
			if (fixedLeft < 0) {
				fixedLeft = 0;
			} else {
				fixedOriginalWidth = outWidth;
			}
		} else {
			fixedOriginalWidth = outWidth;
		}
		if (fixedTop + outHeight > fixedOriginalHeight) {
			fixedTop -= (fixedTop + outHeight - fixedOriginalHeight);
			if (fixedTop < 0) {
				fixedTop = 0;
			} else {
				fixedOriginalHeight = outHeight;
			}
		} else {
			fixedOriginalHeight = outHeight;
		}

		// ----------------------------------------------------------------------------

		return new int[] { Math.round(fixedLeft), Math.round(fixedTop),
				Math.round(fixedRight), Math.round(fixedBottom),
				Math.round(fixedOriginalWidth), Math.round(fixedOriginalHeight) };
	}

	/**
	 * Writes the six values from getCropRect under six string-resource keys with apply and returns
	 * 1, or -1 if anything throws; apply writes asynchronously, so a later disk failure is not
	 * reported here.
	 */
	public int saveCropRect() {
		int[] data = getCropRect();

		int trueOrError = -1;
		try {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(
					context.getResources().getString(
							com.facebook.R.style.TextAppearance_AppCompat_Body1),
					data[0]);
			editor.putInt(
					context.getResources().getString(
							com.facebook.R.style.TextAppearance_AppCompat_Button),
					data[1]);
			editor.putInt(
					context.getResources().getString(
							com.facebook.R.style.TextAppearance_AppCompat_Body2),
					data[2]);
			editor.putInt(
					context.getResources().getString(
							com.app.ail.main.R.style.SingleActivityStyle), data[3]);
			editor.putInt(
					context.getResources().getString(
							com.facebook.R.style.TextAppearance_AppCompat_Caption),
					data[4]);
			editor.putInt(
					context.getResources().getString(
							com.facebook.R.style.TextAppearance_AppCompat),
					data[5]);
			editor.apply();

			trueOrError = 1;
		} catch (Exception e) {
			e.printStackTrace();
			trueOrError = -1;
		}
		return trueOrError;
	}

	/**
	 * Drops the context, both bitmaps, the overlay canvas, paints and matrices; it must be the
	 * last call on the view, since later touches reach drawShade with a null canvas.
	 */
	public void release() {
		context = null;
		recycleBitmap(overlayBitmap);
		overlayBitmap = null;
		recycleBitmap(sourceBitmap);
		sourceBitmap = null;
		overlayCanvas = null;
		borderPaint = null;
		clearPaint = null;
		borderPaint = null;
		cornerPaint = null;
		shadePaint = null;
		blackPaint = null;
		overlayMatrix = null;
		imageMatrix = null;
		context = null;
	}

	/**
	 * Draws the image through imageMatrix, the overlay at half alpha, then the frame, a thirds
	 * grid and four corner circles; borderPaint is recoloured on every call, a colour resource
	 * while dragging and white otherwise.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
			canvas.drawBitmap(overlayBitmap, overlayMatrix, shadePaint);

			if (dragging) {
				borderPaint.setColor(getResources().getColor(
						com.facebook.R.color.com_facebook_button_login_silver_background_color_pressed));
				borderPaint.setStrokeWidth(2f);
				cornerPaint.setColor(getResources().getColor(
						com.facebook.R.color.com_facebook_button_login_silver_background_color_pressed));
			} else {
				borderPaint.setColor(Color.WHITE);
				borderPaint.setStrokeWidth(2f);
				cornerPaint.setColor(Color.WHITE);
			}

			// トリミング枠の描画
			borderPaint.setAlpha(255);
			canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom,
					borderPaint);
			// トリミング枠のグリッドを描画
			borderPaint.setAlpha(175);
			// 縦線
			canvas.drawLine(cropLeft + cropWidth / 3f, cropTop, cropLeft
					+ cropWidth / 3f, cropBottom, borderPaint);
			canvas.drawLine(cropLeft + cropWidth / 3f * 2f, cropTop, cropLeft
					+ cropWidth / 3f * 2f, cropBottom, borderPaint);
			// 横線
			canvas.drawLine(cropLeft, cropTop + cropHeight / 3f, cropRight,
					cropTop + cropHeight / 3f, borderPaint);
			canvas.drawLine(cropLeft, cropTop + cropHeight / 3f * 2f,
					cropRight, cropTop + cropHeight / 3f * 2f, borderPaint);
			// コーナーを丸で描画
			canvas.drawCircle(cropLeft, cropTop, padding - 2f, cornerPaint);
			canvas.drawCircle(cropRight, cropTop, padding - 2f, cornerPaint);
			canvas.drawCircle(cropLeft, cropBottom, padding - 2f, cornerPaint);
			canvas.drawCircle(cropRight, cropBottom, padding - 2f, cornerPaint);
			// コーナーの外周リングを描画
			borderPaint.setStrokeWidth(4f);
			// The rings reuse borderPaint at 4 px and full alpha; the next call resets its width
			// and colour before the frame is drawn.
			borderPaint
					.setColor(getResources()
							.getColor(
									com.facebook.R.color.com_facebook_button_login_silver_background_color_pressed));
			borderPaint.setAlpha(255);
			canvas.drawCircle(cropLeft, cropTop, padding - 2f, borderPaint);
			canvas.drawCircle(cropRight, cropTop, padding - 2f, borderPaint);
			canvas.drawCircle(cropLeft, cropBottom, padding - 2f, borderPaint);
			canvas.drawCircle(cropRight, cropBottom, padding - 2f, borderPaint);
		}
	}

	/**
	 * Replaces the measured size with the padded image size truncated to int, whatever the parent
	 * allows; it is 0 by 0 when no layout has happened.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int) viewWidth, (int) viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * One finger drives edge, corner or move drags and two fingers drive a pinch resize;
	 * single-finger events switch on getAction, which for one pointer equals the masked action.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		int pointCnt = event.getPointerCount();
		int rawAction = event.getAction();

		if (pointCnt == 1) {
			// 1点タッチ時（シングルタッチ）
			float x = event.getX();
			float y = event.getY();
			switch (rawAction) {
			case MotionEvent.ACTION_DOWN:

				downX = event.getX();
				downY = event.getY();

				// Touches more than twice the tolerance, 100 px, outside the frame start nothing
				// and leave dragMode as it was.
				if (!(cropLeft - handleTolerance * 2 < x && x < cropRight
						+ handleTolerance * 2 && cropTop - handleTolerance * 2 < y && y < cropBottom
						+ handleTolerance * 2)) {
					break;
				}

				// トリミング枠付近をタッチ時
				dragging = true;
				// A frame under 100 px on both sides, touched more than the padding inside its
				// edges, can only be moved.
				if (cropWidth < handleTolerance * 2
						&& cropHeight < handleTolerance * 2
						&& cropLeft + padding < x && x < cropRight - padding
						&& cropTop + padding < y && y < cropBottom - padding) {
					// トリミング枠範囲が小さい場合、枠内をタッチでドラッグ移動にする
					dragMode = HANDLE_MOVE;
				} else {
					// トリミング枠範囲が十分にあるときは四辺と頂点の処理にする
					if (cropLeft - handleTolerance <= x
							&& x <= cropLeft
									+ ((cropLeft == padding) ? handleTolerance * 2
											: handleTolerance)) {
						// The left band runs one tolerance outside to one inside the edge, doubled
						// inward when the edge lies on the image bound.
						dragMode = HANDLE_LEFT;
					}
					// A right-band hit wins only when the touch is nearer the right edge than the
					// left, so on narrow frames where both bands overlap the closer edge is
					// chosen.
					if (cropRight
							- ((cropRight == scaledWidth + padding) ? handleTolerance * 2
									: handleTolerance) <= x
							&& x <= cropRight + handleTolerance) {
						if (cropRight - x < x - cropLeft) {
							dragMode = HANDLE_RIGHT;
						}
					}
					// A top-band hit turns a left or right choice into the matching top corner.
					if (cropTop - handleTolerance <= y
							&& y <= cropTop
									+ ((cropTop == padding) ? handleTolerance * 2
											: handleTolerance)) {

						if (dragMode == HANDLE_LEFT) {
							dragMode = HANDLE_TOP_LEFT;
						} else if (dragMode == HANDLE_RIGHT) {
							dragMode = HANDLE_TOP_RIGHT;
						} else {
							dragMode = HANDLE_TOP;
						}
					}
					// The bottom band reaches four tolerances inward when the edge lies on the
					// image bound; a hit nearer the bottom than the top turns top choices into
					// bottom ones and side choices into bottom corners.
					if (cropBottom
							- ((cropBottom == scaledHeight + padding) ? handleTolerance * 4
									: handleTolerance) <= y
							&& y <= cropBottom + handleTolerance) {
						if (cropBottom - y < y - cropTop) {
							if (dragMode == HANDLE_TOP) {
								dragMode = HANDLE_BOTTOM;
							} else if (dragMode == HANDLE_TOP_LEFT) {
								dragMode = HANDLE_BOTTOM_LEFT;
							} else if (dragMode == HANDLE_TOP_RIGHT) {
								dragMode = HANDLE_BOTTOM_RIGHT;
							} else if (dragMode == HANDLE_LEFT) {
								dragMode = HANDLE_BOTTOM_LEFT;
							} else if (dragMode == HANDLE_RIGHT) {
								dragMode = HANDLE_BOTTOM_RIGHT;
							} else {
								dragMode = HANDLE_BOTTOM;
							}
						}
					}
					// 各条件に一致しない
					if (dragMode == HANDLE_NONE) {
						// A touch inside the outer band but in no edge band moves the frame.
						dragMode = HANDLE_MOVE;
					}
				}
				// 中央のグリッドをタッチしたときはドラッグ移動にする
				if (cropLeft + cropWidth / 3f <= x
						&& x <= cropLeft + cropWidth / 3f * 2f
						&& cropTop + cropHeight / 3f < y
						&& y <= cropTop + cropHeight / 3f * 2f) {
					// The centre cell of the grid always moves, overriding any edge choice; a 300
					// px wide frame at left 20 moves for x from 120 to 220.
					dragMode = HANDLE_MOVE;
				}
				// 枠幅が小さい時は縦のどの線をタッチしてもリサイズにする
				if (cropWidth < handleTolerance * 2
						&& cropLeft + (cropWidth / 3f) <= x
						&& x <= cropLeft + (cropWidth / 3f) * 2f) {
					if (dragMode == HANDLE_TOP_LEFT
							|| dragMode == HANDLE_TOP_RIGHT) {
						dragMode = HANDLE_TOP;
					} else if (dragMode == HANDLE_BOTTOM_RIGHT
							|| dragMode == HANDLE_BOTTOM_LEFT) {
						dragMode = HANDLE_BOTTOM;
					} else {
						dragMode = HANDLE_MOVE;
					}
				}
				// 枠の高さが小さい時は横のどの線をタッチしてもリサイズにする
				if (cropHeight < handleTolerance * 2
						&& cropTop + cropHeight / 3f < y
						&& y <= cropTop + cropHeight / 3f * 2f) {
					if (dragMode == HANDLE_TOP_LEFT
							|| dragMode == HANDLE_BOTTOM_LEFT) {
						dragMode = HANDLE_LEFT;
					} else if (dragMode == HANDLE_TOP_RIGHT
							|| dragMode == HANDLE_BOTTOM_RIGHT) {
						dragMode = HANDLE_RIGHT;
					} else {
						dragMode = HANDLE_MOVE;
					}
				}
				// タッチオフセットをセット
				touchOffsetX = cropLeft - x;
				touchOffsetY = cropTop - y;

				break;
			// Resized frames get their size refreshed and moved frames are clamped into the image,
			// then the mode is reset so the next touch starts fresh.
			case MotionEvent.ACTION_UP:
				// 離したとき
				dragging = false;
				if (dragMode != HANDLE_MOVE) {
					cropWidth = cropRight - cropLeft;
					cropHeight = cropBottom - cropTop;
				}
				if (dragMode == HANDLE_MOVE) {
					clampCropRect();
				}
				dragMode = HANDLE_NONE;

				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// タッチし続けている時
				if (cropAspectMode != ratioFree) {
					float dx = x - downX;
					float dy = y - downY;
					switch (dragMode) {
					case HANDLE_LEFT:
					case HANDLE_TOP:
					case HANDLE_RIGHT:
					case HANDLE_BOTTOM:
					case HANDLE_MOVE:
						moveCrop(x, y);
						break;
					case HANDLE_TOP_LEFT:
						// 左上を移動
						float nl = cropRight - cropWidth + dx;
						// The top moves by dx divided by the ratio, so the ratio holds: with ratio
						// 1.5 and dx 15 the left moves 15 and the top 10.
						float nt = cropBottom - cropHeight + dx / aspectRatio;
						// The new corner must lie inside the view and leave at least minCropSize,
						// 60 px, to the opposite edges, otherwise the event is ignored.
						if (0 < nl && nl < cropRight - minCropSize) {
							if (0 < nt && nt < cropBottom - minCropSize) {
								// Crossing the image bound pins that edge to it and rederives the
								// other dimension from the ratio, keeping both edges consistent.
								if (nl < padding) {
									cropLeft = padding;
									cropWidth = cropRight - cropLeft;
									cropHeight = cropWidth / aspectRatio;
									nt = cropBottom - cropHeight;
								} else {
									cropLeft = nl;
								}
								if (nt < padding) {
									cropTop = padding;
									cropHeight = cropBottom - cropTop;
									cropWidth = cropHeight * aspectRatio;
									cropLeft = cropRight - cropWidth;
								} else {
									cropTop = nt;
								}
							}
						}
						break;
					case HANDLE_TOP_RIGHT:
						// 右上を移動
						float nr = cropLeft + cropWidth + dx;
						// The top moves opposite to dx, so dragging right grows the frame upward
						// as well.
						float nt2 = cropBottom - cropHeight - dx / aspectRatio;
						if (cropLeft + minCropSize < nr && nr < viewWidth) {
							if (0 < nt2 && nt2 < cropBottom - minCropSize) {
								if (nr > scaledWidth + padding) {
									cropRight = scaledWidth + padding;
									cropWidth = cropRight - cropLeft;
									cropHeight = cropWidth / aspectRatio;
									nt2 = cropBottom - cropHeight;
								} else {
									cropRight = nr;
								}
								if (nt2 < padding) {
									cropTop = padding;
									cropHeight = cropBottom - cropTop;
									cropWidth = cropHeight * aspectRatio;
									cropRight = cropLeft + cropWidth;
								} else {
									cropTop = nt2;
								}
							}
						}
						break;
					case HANDLE_BOTTOM_LEFT:
						// 左下を移動
						float nl2 = cropRight - cropWidth + dx;
						// The bottom moves opposite to dx, so dragging left grows the frame
						// downward by dx divided by the ratio.
						float nb = cropTop + cropHeight - dx / aspectRatio;
						if (0 < nl2 && nl2 < cropRight - minCropSize) {
							if (cropTop + minCropSize < nb && nb < viewHeight) {
								if (nl2 < padding) {
									cropLeft = padding;
									cropWidth = cropRight - cropLeft;
									cropHeight = cropWidth / aspectRatio;
									nb = cropTop + cropHeight;
								} else {
									cropLeft = nl2;
								}
								if (nb > scaledHeight + padding) {
									cropBottom = scaledHeight + padding;
									cropHeight = cropBottom - cropTop;
									cropWidth = cropHeight * aspectRatio;
									cropLeft = cropRight - cropWidth;
								} else {
									cropBottom = nb;
								}
							}
						}
						break;
					case HANDLE_BOTTOM_RIGHT:
						// 右下を移動
						float nr2 = cropLeft + cropWidth + dx;
						// Both edges grow together with positive dx.
						float nb2 = cropTop + cropHeight + dx / aspectRatio;
						if (cropLeft + minCropSize < nr2 && nr2 < viewWidth) {
							if (cropTop + minCropSize < nb2 && nb2 < viewHeight) {
								if (nr2 > scaledWidth + padding) {
									cropRight = scaledWidth + padding;
									cropWidth = cropRight - cropLeft;
									cropHeight = cropWidth / aspectRatio;
									nb2 = cropTop + cropHeight;
								} else {
									cropRight = nr2;
								}
								if (nb2 > scaledHeight + padding) {
									cropBottom = scaledHeight + padding;
									cropHeight = cropBottom - cropTop;
									cropWidth = cropHeight * aspectRatio;
									cropRight = cropLeft + cropWidth;
								} else {
									cropBottom = nb2;
								}

							}
						}
						break;
					default:
						break;
					}
					// タッチし続けたときの座標を保持
					downX = x;
					downY = y;
				} else {
					// アスペクト比を維持しないとき
					switch (dragMode) {
					case HANDLE_LEFT:
						// Free mode puts edges straight at the finger, rejecting positions outside
						// the view or closer than minCropSize to the opposite edge.
						if (0 <= x && x < cropRight - minCropSize) {
							cropLeft = x;
						}
						break;
					case HANDLE_TOP:
						if (0 <= y && y < cropBottom - minCropSize) {
							cropTop = y;
						}
						break;
					case HANDLE_RIGHT:
						if (cropLeft + minCropSize < x && x <= viewWidth) {
							cropRight = x;
						}
						break;
					case HANDLE_BOTTOM:
						if (cropTop + minCropSize < y && y <= viewHeight) {
							cropBottom = y;
						}
						break;
					case HANDLE_TOP_LEFT:
						if (0 <= x && x < cropRight - minCropSize) {
							cropLeft = x;
						}
						if (0 <= y && y < cropBottom - minCropSize) {
							cropTop = y;
						}

						break;
					case HANDLE_TOP_RIGHT:
						if (cropLeft + minCropSize < x && x <= viewWidth) {
							cropRight = x;
						}
						if (0 <= y && y < cropBottom - minCropSize) {
							cropTop = y;
						}
						break;
					case HANDLE_BOTTOM_RIGHT:
						if (cropLeft + minCropSize < x && x <= viewWidth) {
							cropRight = x;
						}
						if (cropTop + minCropSize < y && y <= viewHeight) {
							cropBottom = y;
						}
						break;
					case HANDLE_BOTTOM_LEFT:
						if (0 <= x && x < cropRight - minCropSize) {
							cropLeft = x;
						}
						if (cropTop + minCropSize < y && y <= viewHeight) {
							cropBottom = y;
						}
						break;
					case HANDLE_MOVE:
						moveCrop(x, y);
						break;
					default:
						break;
					}
					// Resized edges are clamped to the image area here; a move was already clamped
					// inside moveCrop.
					if (dragMode != HANDLE_MOVE) {
						if (cropLeft < padding) {
							cropLeft = padding;
						}
						if (cropRight > scaledWidth + padding) {
							cropRight = scaledWidth + padding;
						}
						if (cropTop < padding) {
							cropTop = padding;
						}
						if (cropBottom > scaledHeight + padding) {
							cropBottom = scaledHeight + padding;
						}
					}
				}
				// The size is refreshed after every move so the grid and the next gesture read the
				// current rectangle, and the overlay hole is redrawn.
				cropWidth = cropRight - cropLeft;
				cropHeight = cropBottom - cropTop;
				drawShade();

				break;
			}
		} else if (pointCnt == 2) {
			// ピンチ処理を行う
			int pointerIndex1 = 0;
			int pointerIndex2 = 1;
			float fx = event.getX(pointerIndex1) - event.getX(pointerIndex2);
			float fy = event.getY(pointerIndex1) - event.getY(pointerIndex2);
			// Current finger distance, compared against pinchStartDistance on each move.
			float pinchDistance = (float) Math.sqrt(fx * fx + fy * fy);
			// The inside-frame test reads both fingers' X against the sides and their Y against
			// the top and bottom.
			float firstX = event.getX(0);
			float secondX = event.getX(1);
			float firstY = event.getY(0);
			float secondY = event.getY(1);
			switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// 2点目以降の指が触れた

				pinchStartDistance = pinchDistance;
				// With both fingers inside the frame, pinching stays off and two-finger moves
				// change nothing; at least one finger must be outside to resize.
				if (cropLeft < firstX && firstX < cropRight
						&& cropLeft < secondX
						&& secondX < cropRight
						&& cropTop < firstY && firstY < cropBottom
						&& cropTop < secondY && secondY < cropBottom) {
					pinching = false;
				} else {
					pinching = true;
				}
				// The pinch centre is the frame's centre, not the midpoint of the fingers.
				pinchCenterX = cropRight - cropWidth / 2.0f;
				pinchCenterY = cropBottom - cropHeight / 2.0f;
				break;
			case MotionEvent.ACTION_MOVE:

				if (pinching) {
					// The ratio only chooses the direction: growth adds ratio/50 of the size per
					// event and shrinking removes ratio/30, so ratio 1.2 takes a 200 px width to
					// 204.8 and ratio 0.8 to about 194.7.
					float ratio = pinchDistance / pinchStartDistance;
					float nw = cropWidth * ratio;
					float nh = cropHeight * ratio;
					if (ratio > 1) {
						// 指を広げていく
						nw = (cropWidth + cropWidth * ratio / 50);
						nh = (cropHeight + cropHeight * ratio / 50);
					} else if (ratio < 1) {
						// 狭めていく
						nw = (cropWidth - cropWidth * ratio / 30);
						nh = (cropHeight - cropHeight * ratio / 30);
					}
					// The new size must stay below the full image and above minCropSize on both
					// axes, otherwise the event is ignored.
					if (nw < scaledWidth && nh < scaledHeight) {
						if (nw > minCropSize && nh > minCropSize) {
							dragging = true;
							// A frame in a corner of the image grows from that corner with its
							// touching edges fixed; otherwise it scales about the centre and is
							// applied only if it stays within the image.
							if (cropLeft == padding && cropTop == padding) {
								cropRight = cropLeft + nw;
								cropBottom = cropTop + nh;
							} else if (cropRight == padding + scaledWidth
									&& cropTop == padding) {
								cropLeft = cropRight - nw;
								cropBottom = cropTop + nh;
							} else if (cropRight == padding + scaledWidth
									&& cropBottom == scaledHeight + padding) {
								cropLeft = cropRight - nw;
								cropTop = cropBottom - nh;
							} else if (cropLeft == padding
									&& cropBottom == scaledHeight + padding) {
								cropRight = cropLeft + nw;
								cropTop = cropBottom - nh;
							} else {
								float newLeft = pinchCenterX - nw / 2;
								float newRight = pinchCenterX + nw / 2;
								float newTop = pinchCenterY - nh / 2;
								float newBottom = pinchCenterY + nh / 2;
								if (newLeft >= padding
										&& newRight <= scaledWidth + padding
										&& newTop >= padding
										&& newBottom <= scaledHeight + padding) {
									cropLeft = newLeft;
									cropRight = newRight;
									cropTop = newTop;
									cropBottom = newBottom;
								}
							}
							cropWidth = cropRight - cropLeft;
							cropHeight = cropBottom - cropTop;
							drawShade();
						}
					}
				}
				break;
			// Lifting a finger clears the drag state, while pinching keeps its value until the
			// next second finger lands.
			case MotionEvent.ACTION_POINTER_UP:
				// 2点目の指が離れた
				dragging = false;
				dragMode = HANDLE_NONE;
				break;
			default:
				break;
			}
		}

		// Every event redraws and is consumed, including events with three or more fingers, which
		// change nothing.
		invalidate();
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	/**
	 * Stores the mode and, for each known ratio, recentres the crop through setInitAspect;
	 * ratioFree keeps the current rectangle and sets aspectRatio to 0, and an unknown code changes
	 * the mode but leaves aspectRatio as it was.
	 */
	public void setCropAspect(int mode) {
		cropAspectMode = mode;
		switch (cropAspectMode) {
		case ratioFree:
			aspectRatio = 0;
			break;
		case ratioOriginal:
			// setInitAspect ignores this ratio in ratioOriginal mode and restores the full image,
			// so the value only matters to later ratio-locked drags.
			aspectRatio = originalWidth / originalHeight;
			setInitAspect(aspectRatio);
			break;
		case ratio1x1:
			aspectRatio = 1.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio3x4:
			aspectRatio = 3.0f / 4.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio4x3:
			aspectRatio = 4.0f / 3.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio4x5:
			aspectRatio = 4.0f / 5.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio5x4:
			aspectRatio = 5.0f / 4.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio3x2:
			aspectRatio = 3.0f / 2.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio2x3:
			aspectRatio = 2.0f / 3.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio9x16:
			aspectRatio = 9.0f / 16.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio16x9:
			aspectRatio = 16.0f / 9.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio1x2:
			aspectRatio = 1.0f / 2.0f;
			setInitAspect(aspectRatio);
			break;
		case ratio2x1:
			aspectRatio = 2.0f / 1.0f;
			setInitAspect(aspectRatio);
			break;
		default:
			break;
		}
	}
}

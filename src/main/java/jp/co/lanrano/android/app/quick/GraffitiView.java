/*
 * Loads one image into a custom View, shows it through a pan, zoom and rotate matrix with a
 * color-matrix filter, and lets the user paint strokes that act as masks for blur, mosaic and
 * eraser effects done by native methods. A one-finger stroke is mapped by TouchMapper into image
 * pixels and drawn into baseBitmap through drawCanvas. On lift it becomes a DrawOp in actions, and
 * applyAction sends it to applyBlur, applyMosaic or applyMosaicShape, which write the result into
 * displayBitmap. Two fingers change zoom, offset and rotation instead. backSize counts trailing
 * history entries that are hidden, and replaying the rest from sourceBitmap rebuilds the image.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.R;

import java.util.ArrayList;

import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.AEdit;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.BitmapDecoder;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.ImageUtils;

public class GraffitiView extends View implements View.OnTouchListener {

    /**
     * Edit type codes carried by DrawOp.type and the option arguments. The E_BG_ variants copy
     * displayBitmap into baseBitmap before the native call, so the native code gets the current
     * image as its mask argument rather than a painted stroke.
     */
    private static final int E_BLUR = 0x00000020;
    private static final int E_MOSAIC_RECT = 0x00000021;
    private static final int E_MOSAIC_2 = 0x00000024;
    private static final int E_MOSAIC_TRI = 0x00000022;
    private static final int E_MOSAIC_HON = 0x00000025;
    private static final int E_ERASER = 0x00000027;
    private static final int E_BG_BLUR = 0x0000002a;
    private static final int E_BG_MOSAIC_RECT = 0x0000002b;
    private static final int E_BG_MOSAIC_2 = 0x0000002e;
    private static final int E_BG_MOSAIC_TRI = 0x0000002c;
    private static final int E_BG_MOSAIC_HON = 0x0000002f;
    static {
        // Runs once when the class loads, before any instance can call one of the native methods
        // declared below.
        System.loadLibrary("LanraNoNDK");
    }

    // fields
    public Matrix displayMatrix;
    /**
     * Written by setScall just before each blur or mosaic and read by applyBlur, so they only hold
     * the values for the most recent strength.
     */
    int sampleSize;
    int blurRadius;
    /**
     * Event time of the last two-finger lift; a one-finger move resumes painting only once more
     * than 100 ms have passed since this time.
     */
    public long lastTouchTime;
    public final int defaultBlur = 5;
    public final int defaultMosaic = 10;

    // private variables
    private Path strokePath;
    /**
     * Edit history in apply order; the last backSize entries are hidden and are dropped as soon as
     * a new entry is added.
     */
    private ArrayList<DrawOp> actions;
    /**
     * Brush width in image pixels, strokeSize / baseScale, so it looks strokeSize wide at the
     * fitted zoom; e.g. strokeSize 50 at baseScale 0.5 gives 100 image pixels, shown as 50 screen
     * pixels.
     */
    private float strokeWidth;
    private float baseScale;
    /**
     * Draws the image with no color filter; onDraw uses it only while seeOriginal is set.
     */
    private Paint bitmapPaint;
    /**
     * The loaded image that every replay starts from; it changes only when it is converted to
     * ARGB_8888 or shrunk by downscaleBitmaps.
     */
    private Bitmap sourceBitmap;
    /**
     * Same size as displayBitmap and transparent after each reset; strokes are painted into it and
     * it is passed to the native code as the mask.
     */
    private Bitmap baseBitmap;
    /**
     * The edited image that onDraw shows and getSaveImg exports.
     */
    private Bitmap displayBitmap;
    /**
     * Always wraps the current baseBitmap and is rebuilt whenever baseBitmap is replaced, so
     * strokes land in the live mask.
     */
    private Canvas drawCanvas;
    private Paint strokePaint;
    /**
     * Rebuilt from the current image size whenever that size changes, because it uses the size to
     * find the rotation center.
     */
    private TouchMapper touchMapper;
    private Paint guidePaint;
    private int penColor;
    /**
     * True from finger down to finger up; onDraw lays the stroke layer over the image only during
     * that time.
     */
    private boolean drawing;

    private Matrix inverseMatrix;
    private float[] mapPoints;
    /**
     * Pointer angle in whole degrees from the previous two-finger move; 0 means no gesture is in
     * progress, so the next move only seeds it.
     */
    private float lastAngle;
    private Context context;
    private Paint filterPaint;

    /**
     * Anchors for panning and pinching: down holds the first touch or the pinch midpoint, and
     * touch offset holds the image offset relative to that anchor.
     */
    private float downX, downY;
    private float touchX, touchY;
    /**
     * Zoom and finger distance when the second finger went down; the pinch zoom is pinchStartScale
     * times the current distance over pinchStartDistance.
     */
    private float pinchStartScale, pinchStartDistance;
    private float touchOffsetX, touchOffsetY;
    private float startX, startY;
    /**
     * Target preview size read from preferences (default 300); fitImageToView and rotateByAspect
     * size the view against it.
     */
    private float prefWidth;
    private float prefHeight;
    private float imageWidth;
    private float imageHeight;
    /**
     * Measured size that onMeasure reports; fitImageToView and rotateByAspect change it when
     * keepAspect sizes the view to the image.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * Number of hidden trailing entries in actions, from 0 to actions.size().
     */
    private int backSize;
    private float strokeSize = 50;
    /**
     * Last finger position in view coordinates; the brush guide is drawn relative to it.
     */
    private float touchPosX;
    private float touchPosY;
    private boolean keepAspect;
    private boolean monoEnabled = false;
    private boolean fitEnabled = true;
    private boolean saving = false;
    private int blurSize = 1;
    /**
     * Set when applying an effect runs out of memory; while set, onDraw draws nothing and onTouch
     * ignores input, until downscaleBitmaps clears it.
     */
    private boolean outOfMemory = false;
    private boolean noRotateTwoFinger;
    /**
     * Starts as E_BLUR's value, so strokes blur until setPointEdit or setPointEdtTypeNo changes
     * it.
     */
    private int pointEditType = 0x00000020;

    /**
     * Cleared by any two-finger event so a lingering single finger does not paint; set again on
     * finger down or 100 ms after the gesture ends.
     */
    private boolean touchActive = true;
    private boolean colorSelected = false;

    /**
     * The brush is drawn away from the finger: offsetValue is the vertical shift in image pixels,
     * and offsetDelta is the horizontal shift, which is 0, +offsetValue or -offsetValue for
     * offsetType 0, 1 or any other value.
     */
    private int offsetType;
    private float offsetValue = 0;
    private float offsetDelta = 0;
    private boolean flagGuide = true;
    private boolean seeOriginal = false;
    private boolean straightLine = false;
    /**
     * When set, one finger pans the image instead of painting, and the guide is hidden.
     */
    private boolean touchMove = false;
    private boolean adjustMenu = false;
    private float rotation;

    /**
     * Baseline transform taken after fitting or aspect rotation; restoreTransform and resetToSaved
     * return to it, and isTransformed compares against it.
     */
    private float savedRotation = 0;

    private float savedOffsetX = 0, savedOffsetY = 0, savedZoom = 1;
    private float zoom = 1.0f;
    private float offsetX = 0, offsetY = 0;
    /**
     * Drawing-cache capture and its rotated copy made by getViewSS; both are recycled before the
     * next capture.
     */
    private Bitmap viewCache;
    private Bitmap viewSnapshot;
    private boolean inSnapshot = false;
    /**
     * While set, each accepted touch first asks the activity to hide its offset menu.
     */
    private boolean offsetMenuTime = false;

    // filters
    private float brightness = 0;
    /**
     * Written into entry 18 of the color matrix by updateColorFilter, the alpha row's alpha
     * coefficient.
     */
    private float alphaValue =  0;
    private int filterType = 1;
    private float saturation = 1;
    private float hue;
    private float contrast = 1;

    private float warmthR = 0;
    private float warmthG = 0;
    private float warmthB = 0;
    private ColorMatrixColorFilter colorFilter;
    private ColorMatrix colorMatrix;

    /**
     * Reads preferences, builds paints, then loads and fits the image. Preferences are keyed by
     * resource strings, and the preview width and height keys fill both the pref and view sizes.
     */
    public GraffitiView(Context context, Uri uri) {
        super(context);
        this.context = context;
        Resources resources = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.prefWidth = prefs.getInt(resources.getString(R.style.TextAppearance_AppCompat_Subhead), 300);
        this.prefHeight = prefs.getInt(resources.getString(R.style.TextAppearance_AppCompat_Small_Inverse), 300);
        this.viewWidth = prefs.getInt(resources.getString(R.style.TextAppearance_AppCompat_Subhead), 300);
        this.viewHeight = prefs.getInt(resources.getString(R.style.TextAppearance_AppCompat_Small_Inverse), 300);
        // keepAspect defaults to true, which makes fitImageToView size the view to the whole image
        // rather than fill it.
        this.keepAspect = prefs.getBoolean(resources.getString(R.style.Base_Widget_AppCompat_AutoCompleteTextView), true);
        this.noRotateTwoFinger = prefs.getBoolean(resources.getString(
                R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), false);
        // initPaints has to run first: it creates displayMatrix, which setImage's fitImageToView
        // configures, and the actions list that touches use.
        initPaints();
        setImage(uri);

        // Puts the first guide at the horizontal center and one third down the scaled image; e.g.
        // a 1000x800 image at zoom 0.3 gives (150, 80). savedRotation is 0 here after a fresh fit.
        touchPosX = (savedRotation == 0? imageWidth : imageHeight) * zoom / 2;
        touchPosY = (savedRotation == 0? imageHeight : imageWidth) * zoom / 3;
        setOnTouchListener(this);
    }

    // methods
    private float computeAngle(MotionEvent event) {
        // Returns the change in the angle of the line from pointer 0 to pointer 1, rounded to
        // whole degrees and wrapped into -180..180. E.g. going from 170 to -175 gives -345, which
        // is wrapped to +15. The rounding keeps the summed rotation on whole degrees, so
        // isRightAngle can match exact values.
        float x1 = event.getX(0), y1 = event.getY(0);
        float x2 = event.getX(1), y2 = event.getY(1);
        float newAngle = (float)Math.round(Math.toDegrees(Math.atan2((y2 - y1), (x2 - x1))));
        // Treats 0 as "no previous angle", so the first move of a gesture returns a delta of 0.
        if (lastAngle == 0)
            lastAngle = newAngle;
        float delta = newAngle - lastAngle;
        if (delta < -180)
            delta += 360;
        else if (delta > 180)
            delta -= 360;

        lastAngle = newAngle;
        return delta;
    }

    /**
     * Recycles a bitmap that is present and not yet recycled, and swallows any exception the
     * recycle throws.
     */
    private void recycleBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Applies one history entry to displayBitmap. Every effect except the eraser reads
     * displayBitmap, baseBitmap and sourceBitmap from fields; source and mask are used only for
     * the null check and by the eraser.
     */
    private void applyAction(Bitmap source, Bitmap mask, DrawOp op) {
        int actionType = op.type;
        // Does nothing when either bitmap is missing, e.g. after releaseBitmaps.
        if (source == null || mask == null)
            return;
        switch (actionType) {
            // point edit mode
            case E_BLUR:
                applyBlur(false, op.size, false);
                break;
            // Each whole-image variant follows the same three steps: snapshot the image into
            // baseBitmap, run the effect, then give drawCanvas a fresh empty layer for later
            // strokes.
            case E_BG_BLUR: {
                copyDisplayToBase();
                applyBlur(false, op.size, true);
                resetDrawingLayer();
            } break;
            case E_BG_MOSAIC_RECT: {
                copyDisplayToBase();
                applyMosaic(actionType, op.size);
                resetDrawingLayer();
            } break;
            case E_MOSAIC_RECT: {
                applyMosaic(actionType, op.size);
            } break;
            case E_BG_MOSAIC_2: {
                copyDisplayToBase();
                applyMosaic(actionType, op.size);
                resetDrawingLayer();
            } break;
            case E_MOSAIC_2: {
                applyMosaic(actionType, op.size);
            } break;
            case E_BG_MOSAIC_TRI: {
                copyDisplayToBase();
                applyMosaicShape(actionType, op.size);
                resetDrawingLayer();
            } break;
            case E_MOSAIC_TRI: {
                applyMosaicShape(actionType, op.size);
            } break;
            case E_BG_MOSAIC_HON: {
                copyDisplayToBase();
                applyMosaicShape(actionType, op.size);
                resetDrawingLayer();
            } break;
            case E_MOSAIC_HON: {
                applyMosaicShape(actionType, op.size);
            } break;
            case E_ERASER: {
                // The eraser gives the native code the displayed image, the painted mask and the
                // unedited source image.
                nativePointEraser(source, mask, sourceBitmap);
            } break;
        }
    }

    /**
     * Draws the whole path again on each move. A new Paint is made each time, so the Paint a
     * DrawOp stores is never changed by later strokes. SRC mode replaces pixels, so overlapping
     * segments keep one alpha of 77 (about 30%) instead of building up.
     */
    private void drawStroke(Canvas target, Path path) {
        strokePaint = new Paint();
        strokePaint.setColor(penColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        if (straightLine) {
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        }
        strokePaint.setAlpha(77);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint.setStrokeWidth(strokeWidth);
        target.drawPath(path, strokePaint);
    }

    /**
     * Blurs through the native code. With a strength of 0 it copies baseBitmap back into
     * displayBitmap. Otherwise it shrinks both bitmaps by sampleSize, blurs the small copies,
     * scales the result back up and puts it into displayBitmap. Strength 4 adds a pass of strength
     * 2. Strength 5 or more adds a pass of 3 on the first call, or 2 on a repeat call. Added
     * passes make no further passes, because their strength is under 4.
     */
    private void applyBlur(boolean blurAgain, int iBlurSize, boolean blurFG) {
        if (iBlurSize != 0) {
            int displayWidth = displayBitmap.getWidth();
            int displayHeight = displayBitmap.getHeight();
            Bitmap blurImg;
            // Sets sampleSize and blurRadius for this strength and the current image size.
            setScall(iBlurSize);
            if (sampleSize == 1) {
                blurImg = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                // On the first pass of a whole-image blur, baseBitmap goes first and displayBitmap
                // second; every other pass passes them the other way round.
                if (blurFG && !blurAgain)
                    nativeLanraNo(baseBitmap, displayBitmap, blurImg,
                            blurRadius);
                else
                    nativeLanraNo(displayBitmap, baseBitmap, blurImg,
                            blurRadius);
            } else {
                // Both inputs are shrunk by the same factor and forced to ARGB_8888, so the native
                // call gets bitmaps of equal size and config.
                Bitmap scallDisp = Bitmap.createScaledBitmap(displayBitmap, displayWidth
                        / sampleSize, displayHeight / sampleSize, true);
                if (scallDisp.getConfig() != Bitmap.Config.ARGB_8888)
                    scallDisp = scallDisp.copy(Bitmap.Config.ARGB_8888, true);
                Bitmap scallBase = Bitmap.createScaledBitmap(baseBitmap, displayWidth
                        / sampleSize, displayHeight / sampleSize, true);
                if (scallBase.getConfig() != Bitmap.Config.ARGB_8888)
                    scallBase = scallBase.copy(Bitmap.Config.ARGB_8888, true);
                Bitmap blurSmallImg = Bitmap.createBitmap(scallDisp.getWidth(),
                        scallDisp
                                .getHeight(), Bitmap.Config.ARGB_8888);
                // ネイティブのブラー処理
                if (blurFG && !blurAgain)
                    nativeLanraNo(scallBase, scallDisp, blurSmallImg,
                            blurRadius);
                else
                    nativeLanraNo(scallDisp, scallBase, blurSmallImg,
                            blurRadius);
                // 大きい画像なら拡大
                if (scallDisp.getWidth() != displayWidth)
                    blurImg = Bitmap.createScaledBitmap(blurSmallImg, displayWidth,
                            displayHeight, true);
                else
                    blurImg = blurSmallImg
                            .copy(Bitmap.Config.ARGB_8888, true);

            }

            // ネイティブでブラー画像を表示画像に複写
            nativePutBlurImg(blurImg, displayBitmap);
            // Strong blurs run more, smaller passes instead of one large radius; e.g. strength 6
            // runs one pass at the radius setScall gives for 6, then one at 3.
            if (iBlurSize >= 5) {
                if (blurAgain)
                    applyBlur(true, 2, blurFG);
                else
                    applyBlur(true, 3, blurFG);
            }
            if (iBlurSize == 4)
                applyBlur(true, 2, blurFG);
        } else {
            // Strength 0 undoes the blur by copying the mask layer's bitmap back into the display
            // image.
            displayBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Builds the combined color matrix from saturation (with brightness and warmth as per-channel
     * offsets), contrast and hue. postConcat applies them in that order. Offsets are in 0-255
     * channel units.
     */
    private ColorMatrix buildColorMatrix(int filterIndex, float bright, float contrastVal, float warmR, float warmG, float warmB, float sat, float tint) {

        ColorMatrix result = new ColorMatrix();

        // saturation, with brightness and warmth as offsets
        float inverseSat = 1 - sat;
        // These luminance weights (the Rec. 709 coefficients) are scaled by 1 - sat. sat 1 leaves
        // colors as they are, and sat 0 makes all three channels equal to the luminance.
        float lumR = 0.212671f * inverseSat;
        float lumG = 0.71516f * inverseSat;
        float lumB = 0.072169f * inverseSat;
        ColorMatrix saturationMat = new ColorMatrix(new float[] {
                lumR + sat, lumG, lumB, 0, bright + warmR,
                lumR, lumG + sat, lumB, 0, bright + warmG,
                lumR, lumG, lumB + sat, 0, bright + warmB,
                0, 0, 0, 1, 0 });

        // hue
        float r = Math.max(0f, (float) Math.cos((tint) / 360f * 2 * Math.PI));
        // Each weight is a cosine of the tint, 120 degrees apart, clamped at 0. The largest of the
        // three is at least cos 60 = 0.5, so sum is never 0. At tint 0 the weights are 1, 0, 0 and
        // the matrix is the identity; at tint 120 red output takes green input.
        float g = Math.max(0f, (float) Math.cos((tint - 120f) / 360f * 2 * Math.PI));
        float b = Math.max(0f, (float) Math.cos((tint - 240f) / 360f * 2 * Math.PI));
        float sum = r + g + b;
        float[] mat = { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0,
                0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };
        // Rows are cyclic shifts of the normalized weights: red row [r g b], green row [b r g],
        // blue row [g b r]. Each row sums to 1, so grays stay gray.
        float rWeight = r / sum;
        mat[12] = rWeight;
        mat[6] = rWeight;
        mat[0] = rWeight;
        float gWeight = g / sum;
        mat[10] = gWeight;
        mat[7] = gWeight;
        mat[1] = gWeight;
        float bWeight = b / sum;
        mat[11] = bWeight;
        mat[5] = bWeight;
        mat[2] = bWeight;
        ColorMatrix hueMat = new ColorMatrix(mat);

        // Scales each channel around 127.5; e.g. contrast 1.5 gives an offset of -63.75, so 127.5
        // stays put and 255 rises to 318.75, which is clamped.
        float offset =  ((-0.5f * contrastVal + 0.5f) * 255f);
        ColorMatrix contrastMat = new ColorMatrix(new float[] { contrastVal,
                0, 0, 0, offset, 0, contrastVal, 0, 0, offset, 0, 0,
                contrastVal, 0, offset, 0, 0, 0, 1, 0 });
        result.reset();
        result.postConcat(saturationMat);
        result.postConcat(contrastMat);
        result.postConcat(hueMat);
        return result;
    }

    /**
     * Pixelates through the native code with a cell size of strength times a factor that grows
     * with the pixel count. E.g. 800x600 = 480000 pixels gives factor 8, so strength 3 gives
     * 24-pixel cells. A strength of 0 restores displayBitmap from baseBitmap instead. Pixel counts
     * stay within int range, because setImage limits the longer side to at most 3000 before any
     * smaller image is scaled up.
     */
    private void applyMosaic(int actionType, int iMosaicSize) {
        if (iMosaicSize == 0)
            restoreFromBase();
        else {
            int displayWidth = displayBitmap.getWidth();
            int displayHeight = displayBitmap.getHeight();
            setScall(iMosaicSize);
            int magnify = 2;
            if (displayWidth * displayHeight > 80000) {
                magnify = 3;
            }
            if (displayWidth * displayHeight > 200000) {
                magnify = 4;
            }
            if (displayWidth * displayHeight > 400000) {
                magnify = 8;
            }
            if (displayWidth * displayHeight > 1000000) {
                magnify = 16;
            }
            Bitmap mosaicImg = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Both bitmaps the native mosaic reads are converted to ARGB_8888 first; the converted
            // copies replace the fields.
            if (baseBitmap.getConfig() != Bitmap.Config.ARGB_8888)
                baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
                sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            switch (actionType) {
                case E_MOSAIC_RECT:
                case E_BG_MOSAIC_RECT:
                    nativePointMosaic(sourceBitmap, baseBitmap, mosaicImg, iMosaicSize * magnify);
                    break;
                case E_MOSAIC_2:
                case E_BG_MOSAIC_2:
                    nativePointMosaic2(sourceBitmap, baseBitmap, mosaicImg, iMosaicSize * magnify);
                    break;
            }
            nativePutBlurImg(mosaicImg, displayBitmap);
        }
    }

    /**
     * Same as applyMosaic but for triangle and honeycomb cells. Its factor is 6 rather than 4
     * above 200000 pixels, and the honeycomb size is 1.5 times larger and rounded. E.g. strength 2
     * on 300000 pixels gives 12 for triangles and 18 for honeycomb.
     */
    private void applyMosaicShape(int actionType, int iMosaicSize) {
        if (iMosaicSize == 0) {
            restoreFromBase();
        } else {
            int displayWidth = displayBitmap.getWidth();
            int displayHeight = displayBitmap.getHeight();
            setScall(iMosaicSize);

            int magnify = 2;
            if (displayWidth * displayHeight > 80000) {
                magnify = 3;
            }
            if (displayWidth * displayHeight > 200000) {
                magnify = 6;
            }
            if (displayWidth * displayHeight > 400000) {
                magnify = 8;
            }
            if (displayWidth * displayHeight > 1000000) {
                magnify = 16;
            }
            Bitmap mosaicImg = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (baseBitmap.getConfig() != Bitmap.Config.ARGB_8888)
                baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
                sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            switch (actionType) {
                case E_MOSAIC_TRI:
                case E_BG_MOSAIC_TRI:
                    nativePointMosaicTriangle(sourceBitmap, baseBitmap, mosaicImg, iMosaicSize * magnify);
                    break;
                case E_MOSAIC_HON:
                case E_BG_MOSAIC_HON:
                    nativePointMosaicHoneycomb(sourceBitmap, baseBitmap, mosaicImg, Math.round(iMosaicSize * magnify * 1.5f));
                    break;
            }
            nativePutBlurImg(mosaicImg, displayBitmap);
        }
    }

    /**
     * Grabs what the view currently shows through its drawing cache and returns it, or null if no
     * cache could be made. inSnapshot hides the brush guide while the cache renders. The cache is
     * copied at its own size so that caching can be turned off again, and a savedRotation of 90 is
     * undone with a 270 degree turn.
     */
    private Bitmap getViewSS() {
        inSnapshot = true;
        invalidate();
        recycleBitmap(viewCache);
        recycleBitmap(viewSnapshot);
        // View全体の取得
        System.gc();
        setDrawingCacheEnabled(true);
        viewCache = getDrawingCache();
        if (viewCache == null) {
            setDrawingCacheEnabled(false);
            inSnapshot = false;
            return null;
        }

        Matrix rotationMat = new Matrix();
        rotationMat.setRotate(savedRotation == 90f? 270 : 0);
        viewSnapshot = Bitmap.createScaledBitmap(viewCache, viewCache.getWidth(), viewCache.getHeight(), true);
        viewSnapshot = Bitmap.createBitmap(viewSnapshot, 0, 0, viewSnapshot.getWidth(),
                viewSnapshot.getHeight(), rotationMat, true);
        // キャッシュは無効化（メモリ対策
        setDrawingCacheEnabled(false);
        inSnapshot = false;
        return viewSnapshot;
    }

    /**
     * Creates the matrix, history, pen color and the three paints, then resets warmth, brightness
     * and contrast and applies the filter type. The order matters: updateColorFilter needs
     * filterPaint to exist.
     */
    private void initPaints() {
        displayMatrix = new Matrix();
        actions = new ArrayList<DrawOp>();
        penColor = getResources().getColor(R.color.material_grey_800);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);

        guidePaint = new Paint();
        guidePaint.setColor(Color.WHITE);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setAlpha(255);
        guidePaint.setAntiAlias(true);

        filterPaint = new Paint();
        filterPaint.setDither(true);
        filterPaint.setFilterBitmap(true);
        filterPaint.setAntiAlias(true);
        resetWarmthTint();
        resetBrightness();
        resetContrast();
        setFilter(filterType);
    }

    /**
     * Rebuilds the image after backSize grows. It starts from a fresh copy of sourceBitmap and
     * reapplies the first actions.size() - backSize entries, redrawing each entry's stroke as the
     * mask first. E.g. 4 entries with backSize 1 replays entries 0 to 2. When every entry is
     * hidden, only the source copy is left.
     */
    private void redoActions() {
        if (backSize == actions.size())
            displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (int i = 0; i < actions.size() - backSize; i++){
            DrawOp op = actions.get(i);
            setCanvaseDraw(op);
            // The copy is made after the first mask is drawn but before any effect, so the replay
            // never builds on older edits.
            if (i == 0)
                displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            applyAction(displayBitmap, baseBitmap, op);
        }
    }

    /**
     * Reapplies only the entry that has just been made visible again, on top of the current image.
     * E.g. with 4 entries and backSize going from 2 to 1, entry 2 is applied.
     */
    private void undoAction() {
        DrawOp op = actions.get(actions.size() - backSize - 1);
        setCanvaseDraw(op);
        applyAction(displayBitmap, baseBitmap, op);
    }

    /**
     * Replaces the mask layer with an empty transparent bitmap of the display size and points
     * drawCanvas at it, recycling the old layer.
     */
    private void resetDrawingLayer() {
        recycleBitmap(baseBitmap);
        baseBitmap = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        drawCanvas = null;
        drawCanvas = new Canvas(baseBitmap);
    }

    /**
     * Redraws a history entry's mask into drawCanvas. Entries from addAction have no path and no
     * paint, and drawing TRANSPARENT with the default source-over mode leaves the layer as it was.
     * Stroke entries clear the layer first so that only their own path is in the mask.
     */
    private void setCanvaseDraw(DrawOp op) {
        if (op.path == null) {
            if (op.paint == null) {
                drawCanvas.drawColor(Color.TRANSPARENT);
            } else {
                drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawCanvas.drawPaint(op.paint);
            }
        } else {
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // A first touch that never moved stored no paint and drew nothing.
            if (op.paint != null)
                drawCanvas.drawPath(op.path, op.paint);
        }
    }

    /**
     * Loads the image at a size limited by the app's memory class, scales small images up, and
     * then fits the view to the result.
     */
    private void setImage(Uri uri) {
        float maxSize = 3000;
        int memSize = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Shrinks maxSize by 10% until maxSize² × 32 fits within 40% of the memory class in bytes.
        // E.g. a memory class of 128 gives a budget of 53687080 bytes, and after 8 steps maxSize
        // is about 1291.
        while ((maxSize * maxSize) * 4 * 8 > memSize * 1024 * 1024 / 100 * 40) {
            maxSize *= 0.9f;
        }

        recycleBitmap(displayBitmap);
        displayBitmap = null;
        lastAngle = rotation;
        if (mapPoints != null)
            mapPoints = null;
        mapPoints = new float[2];
        mapPoints[0] = 0;
        mapPoints[1] = 0;
        inverseMatrix = null;
        inverseMatrix = new Matrix();
        // The activity's fromCrop flag decides whether the selected crop or the uri is decoded.
        if (((AEdit)context).fromCrop)
            sourceBitmap = BitmapDecoder.loadSelectedImage(context, maxSize);
        else
            sourceBitmap = BitmapDecoder.loadScaledBitmap(context, uri, maxSize);
        // If decoding fails, the activity is asked to finish, and displayBitmap is left null so
        // drawing and touches do nothing.
        if (sourceBitmap == null) {

            ((AEdit) context).finishIfNotLoaded();
            return;
        }
        if (sourceBitmap != null) {
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            // 小さい画像なら大きくする
            float magnify = maxSize > 740f? 740f : maxSize;
            if(Math.max(imageWidth, imageHeight) < magnify) {
                float magnification =
                        Math.max(magnify/ Math.max(imageWidth, imageHeight), magnify/Math.min(imageWidth, imageHeight));
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,(int)(imageWidth * magnification),(int)(imageHeight * magnification), true);
            }
            if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
                sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        fitImageToView();
    }

    /**
     * Picks the downscale factor and blur radius. The factor grows above 200000 and 1000000
     * pixels, and again for strengths 4 and 5 or more; the radius is adjusted at the same steps.
     * E.g. 1000x800 with strength 5 gives sampleSize 4 and radius 8. The loop then lowers
     * sampleSize while either shrunk side would be no more than radius²; e.g. 300x300 with
     * strength 3 stays at sampleSize 1 and radius 3.
     */
    private void setScall(int iBlurSize) {
        sampleSize = 1;
        blurRadius = iBlurSize;
        int displayWidht = displayBitmap.getWidth();
        int displayHeight = displayBitmap.getHeight();
        // スケーリング
        if (displayWidht * displayHeight > 200000) {
            sampleSize++;
        }
        if (displayWidht * displayHeight > 1000000) {
            sampleSize++;
        }
        // ブラー強度設定
        if (iBlurSize >= 4 && displayWidht * displayHeight > 200000) {
            sampleSize++;
            blurRadius = iBlurSize - 1;
        }
        if (iBlurSize >= 5 && displayWidht * displayHeight > 200000) {
            sampleSize++;
            blurRadius = iBlurSize + 3;
        }
        while (sampleSize > 1
                && (displayWidht / sampleSize <= blurRadius * blurRadius || displayHeight
                / sampleSize <= blurRadius * blurRadius)) {
            sampleSize--;
        }
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        if (blurRadius < 0) {
            blurRadius = 0;
        }

    }

    /**
     * Exact comparison only; two-finger rotation adds whole-degree steps, so gesture angles can
     * land exactly on these values.
     */
    private boolean isRightAngle() {
        return rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270;
    }

    /**
     * Scales the image, rotates it about the center of the scaled image, then moves it by the
     * offset. TouchMapper.mapTouch undoes the same steps for touches.
     */
    private void updateMatrix() {
        if (displayMatrix != null) {
            displayMatrix.reset();
            displayMatrix.preRotate(rotation, imageWidth * zoom / 2, imageHeight * zoom / 2);
            displayMatrix.preScale(zoom, zoom);
            displayMatrix.postTranslate(offsetX, offsetY);
        }
    }

    /**
     * Clears the view transform and the mono and pan modes before a new image is loaded.
     */
    private void resetTransform() {
        zoom = 1;
        rotation = 0;
        offsetX = 0;
        offsetY = 0;
        monoEnabled = false;
        touchMove = false;
    }

    /**
     * Recovers from running out of memory. It shrinks the source and display images to 80% per
     * side (64% of the pixels), fits the view again with a fresh mask layer, and clears the
     * outOfMemory flag. History entries keep their old-size paths.
     */
    private void downscaleBitmaps() {
        float width = displayBitmap.getWidth();
        float height = displayBitmap.getHeight();
        sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(width * 0.8f), (int)(height * 0.8f), true);
        if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        displayBitmap = Bitmap.createScaledBitmap(displayBitmap, (int)(width * 0.8f), (int)(height * 0.8f), true);
        if (displayBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            displayBitmap = displayBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        System.gc();
        fitImageToView();
        outOfMemory = false;
    }

    /**
     * Sets zoom and offset so the image fits the preview size, then saves that state as the
     * baseline. With keepAspect, the zoom fits the whole image and the view takes the scaled
     * image's size; e.g. a 1200x800 image at a 300x300 preview gives zoom 0.25 and a 300x200 view.
     * Otherwise the zoom fills the view and the image is centered; the same image gives zoom 0.375
     * and offsetX -75.
     */
    private void fitImageToView() {
        imageWidth = displayBitmap.getWidth();
        imageHeight = displayBitmap.getHeight();
        touchMapper = new TouchMapper(imageWidth, imageHeight);
        if (imageWidth > imageHeight) {
            if (keepAspect) {   // landscape image - fit the whole image and size the view to it
                zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
                viewWidth = imageWidth * zoom;
                viewHeight = imageHeight * zoom;
                offsetX = (viewWidth - (imageWidth * zoom)) / 2;
                offsetY = (viewHeight - (imageHeight * zoom)) / 2;
            } else {    // landscape image - fill the view and center it
                zoom = Math.max(prefWidth / imageWidth, prefHeight / imageHeight);
                offsetX = (viewWidth - (imageWidth * zoom)) / 2;
                offsetY = (viewHeight - (imageHeight * zoom)) / 2;
            }
        } else {
            if (keepAspect) {   // portrait image - fit the whole image and size the view to it
                zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
                viewWidth = imageWidth * zoom;
                viewHeight = imageHeight * zoom;
                offsetX = (viewWidth - (imageWidth * zoom)) / 2;
                offsetY = (viewHeight - (imageHeight * zoom)) / 2;
            } else {    // portrait image - fill the view and center it
                zoom = Math.max(prefWidth / imageWidth, prefHeight / imageHeight);
                offsetX = (viewWidth - (imageWidth * zoom)) / 2;
                offsetY = (viewHeight - (imageHeight * zoom)) / 2;
            }
        }
        // When the activity reports no fit scale, the centering is recomputed using zoom squared.
        if (!ImageUtils.isFitScale(context)) {
            offsetX = (viewWidth - (imageWidth * zoom * zoom)) / 2;
            offsetY = (viewHeight - (imageHeight * zoom * zoom)) / 2;
        }
        savedRotation = rotation;
        savedZoom = zoom;
        savedOffsetX = offsetX;
        savedOffsetY = offsetY;
        updateMatrix();
        // Brush width is given in image pixels relative to this fitted zoom, so it looks the same
        // on screen at the baseline zoom.
        baseScale = zoom;
        if (baseScale != 0) {
            strokeWidth = strokeSize / baseScale;
        } else {
            strokeWidth = strokeSize;
        }
        recycleBitmap(baseBitmap);
        baseBitmap = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        drawCanvas = null;
        drawCanvas = new Canvas(baseBitmap);
        drawCanvas.drawColor(Color.argb(0, 0, 0, 0));
        invalidate();
    }

    /**
     * Stores the filter type, rebuilds the color filter and returns the contrast as a slider
     * value; e.g. contrast 1 returns 0.
     */
    public int setFilter(int index) {
        filterType = index;
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();
        return (int)((contrast - 1f) * 255f);
    }

    /**
     * Copies the current edited image into baseBitmap so a whole-image effect can use it as its
     * mask input.
     */
    public void copyDisplayToBase() {
        baseBitmap = Bitmap.createBitmap(displayBitmap);
        if (baseBitmap.getConfig() != Bitmap.Config.ARGB_8888)
            baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Rebuilds the color matrix from the given values and installs it on filterPaint, which onDraw
     * and getSaveImg draw through.
     */
    public void updateColorFilter(int index, float bright, float contrastVal, float warmR, float warmG, float warmB, float sat, float tint) {
        if (colorMatrix != null)
            colorMatrix.reset();
        colorMatrix = buildColorMatrix(index, bright, contrastVal, warmR, warmG, warmB, sat, tint);
        colorFilter =  new ColorMatrixColorFilter(colorMatrix);
        filterPaint.setColorFilter(colorFilter);
        float[] matrix = colorMatrix.getArray();
        matrix[18] = alphaValue;
        colorMatrix.set(matrix);
        colorFilter =  new ColorMatrixColorFilter(colorMatrix);

    }

    /**
     * Runs a whole-image effect at the given strength straight on displayBitmap without adding it
     * to history; addAction is what records it. Codes other than the five E_BG_ types only trigger
     * a redraw.
     */
    public void applyEditAction(int maxStrength, int option) {
        switch (option) {
            case E_BG_BLUR: {
                applyBlur(false, maxStrength, true);
            } break;
            case E_BG_MOSAIC_RECT: {
                applyMosaic(option, maxStrength);
            } break;
            case E_BG_MOSAIC_2: {
                applyMosaic(option, maxStrength);
            } break;
            case E_BG_MOSAIC_TRI: {
                applyMosaicShape(option, maxStrength);
            } break;
            case E_BG_MOSAIC_HON: {
                applyMosaicShape(option, maxStrength);
            } break;
        }
        invalidate();
    }

    /**
     * Releases all bitmaps and history, resets the transform and loads a new image in their place.
     */
    public void reloadImage(Uri uri) {
        recycleBitmap(sourceBitmap);
        recycleBitmap(baseBitmap);
        recycleBitmap(displayBitmap);
        recycleBitmap(viewSnapshot);
        recycleBitmap(viewCache);
        actions.clear();
        backSize = 0;
        drawCanvas = null;
        System.gc();
        resetTransform();
        setImage(uri);
        invalidate();
    }

    /**
     * Switches the stroke effect type and picks the pen color from the selected flag.
     */
    public void setPointEdit(boolean selected, int editType) {
        colorSelected = selected;
        pointEditType = editType;
        if (!colorSelected)
            penColor = getResources().getColor(R.color.material_grey_800);
        else
            penColor = getResources().getColor(com.app.res.signin.R.color.common_google_signin_btn_text_light_pressed);
        invalidate();
    }

    /**
     * Makes displayBitmap a copy of baseBitmap, which a strength of 0 uses to undo a mosaic.
     */
    public void restoreFromBase() {
        displayBitmap = Bitmap.createBitmap(baseBitmap);
        if (displayBitmap.getConfig() != Bitmap.Config.ARGB_8888)
            displayBitmap = displayBitmap.copy(Bitmap.Config.ARGB_8888, true);
        invalidate();
    }

    /**
     * Records a whole-image edit. A strength of 0 clears the edits instead. Otherwise hidden
     * trailing entries are dropped first, so history stays a single line; e.g. 5 entries with
     * backSize 2 keep 3, and this one becomes the 4th. The new entry has no path or paint, so a
     * replay leaves the mask layer as it is.
     */
    public void addAction(int actionType, int maxStrength) {
        if (maxStrength == 0) {
            clearEdits();
        } else {
            resetDrawingLayer();
            if (backSize != 0) {
                int delBuff = actions.size();
                while (actions.size() > delBuff - backSize &&
                        actions.size() != 0) {
                    actions.remove(actions.size() - 1);
                }
                backSize = 0;
            }
            actions.add(new DrawOp(actionType, null, null, maxStrength));
            ((AEdit)context).setExpandedMenuVisible(false);
        }
    }

    /**
     * Copies the mask layer into the display image and starts a fresh empty layer.
     */
    public void clearEdits() {
        displayBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        resetDrawingLayer();
        invalidate();
    }

    /**
     * True when rotation, zoom or offset differs from the saved baseline.
     */
    public boolean isTransformed() {
        if (rotation != savedRotation || zoom != savedZoom || offsetX != savedOffsetX
                || offsetY != savedOffsetY)
            return true;
        return false;
    }

    /**
     * Adds a quarter turn when the angle is exactly a right angle; otherwise it returns to the
     * saved angle.
     */
    public void rotateImage() {
        if (isRightAngle()) rotation = rotation + 90; else
            rotation = savedRotation;
        // Keeps rotation within 0-270, so a full turn is still a right angle.
        if (rotation == 360) rotation = 0;

        updateMatrix();
        invalidate();
    }

    /**
     * Turns the image a quarter turn clockwise. When keepAspect is set it also resizes the preview
     * so the turned image fits, and saves the new state as the baseline. Non-keepAspect and square
     * images only turn.
     */
    public void rotateByAspect() {
        if (!keepAspect) {
            rotateImage();
        } else {
            imageWidth = displayBitmap.getWidth();
            imageHeight = displayBitmap.getHeight();
            if (imageWidth == imageHeight) {
                rotateImage();
                updateMatrix();
                invalidate();
            } else {
                touchMapper = new TouchMapper(imageWidth, imageHeight);
                // With rotation equal to savedRotation, this branch is for turns that end at 180
                // or 0 and uses the normal fit. The other branch is for turns that end at 90 or
                // 270 and swaps the preview sides.
                if (savedRotation != 0 && rotation != 180) {
                    rotation = savedRotation + 90;
                    if (rotation == 360) rotation = 0;
                    zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
                    viewWidth = imageWidth * zoom;
                    viewHeight = imageHeight * zoom;
                    offsetX = (viewWidth - (imageWidth * zoom)) / 2;
                    offsetY = (viewHeight - (imageHeight * zoom)) / 2;
                    ((AEdit)context).
                            setPreviewSize((int) viewWidth, (int) viewHeight);

                } else {
                    rotation = savedRotation + 90;
                    if (rotation == 360) rotation = 0;
                    // E.g. a 1200x800 image at a 300x300 preview: zoom 0.25, view 200x300, offset
                    // (-50, 50). That puts the 300x200 scaled image's center at (100, 150), the
                    // middle of the view, once it turns about that center.
                    zoom = Math.min(prefHeight / imageWidth, prefWidth / imageHeight);
                    viewHeight = imageWidth * zoom;
                    viewWidth = imageHeight * zoom;
                    offsetX = (viewWidth - (imageWidth * zoom)) / 2;
                    offsetY = (viewHeight - (imageHeight * zoom)) / 2;
                    ((AEdit)context).
                            setPreviewSize((int) viewWidth, (int) viewHeight);
                }
                ((AEdit)context).
                        setPreviewSize((int) viewWidth, (int) viewHeight);
                // The turned layout becomes the new baseline for restore and isTransformed.
                savedRotation = rotation;
                savedZoom = zoom;
                savedOffsetX = offsetX;
                savedOffsetY = offsetY;
                updateMatrix();
            }
        }
    }

    /**
     * The quarter turn counter-clockwise: three clockwise turns, with the same resizing.
     */
    public void rotateLeft() {
        for (int i = 0; i < 3; i++) {
            rotateByAspect();
        }
    }

    /**
     * Returns zoom and offset to the baseline, and the rotation too unless the gesture left it at
     * an exact right angle.
     */
    public void restoreTransform() {
        if (!isRightAngle()) {
            rotation = savedRotation;
        }
        zoom = savedZoom;
        offsetX = savedOffsetX;
        offsetY = savedOffsetY;
        updateMatrix();
        invalidate();
    }

    public int getListSize() {
        return actions.size();
    }

    /**
     * Produces the image to save. If the image is smaller than the view, it returns the view
     * capture from getViewSS. Otherwise it renders displayBitmap through filterPaint at the size
     * the view has at the saved zoom, using the live transform divided by savedZoom. E.g. a
     * 300x200 view at savedZoom 0.25 gives 1200x800. If memory runs out, it falls back to the view
     * capture, which may be null.
     */
    public Bitmap getSaveImg() {
        Bitmap cache;
        System.gc();
        try {
            if (Math.max(imageWidth, imageHeight) < Math.max(viewWidth, viewHeight)) {
                cache = getViewSS();
            } else {
                int bitmapWidth = Math.round(viewWidth / savedZoom);
                int bitmapHeight = Math.round(viewHeight / savedZoom);
                cache = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cache);
                Matrix mapping = new Matrix();

                float scale = zoom / savedZoom;
                mapping.preRotate(rotation, imageWidth * scale / 2, imageHeight * scale / 2);
                mapping.preScale(scale, scale);
                mapping.postTranslate( offsetX / savedZoom, offsetY / savedZoom);

                canvas.drawBitmap(displayBitmap, mapping, filterPaint);
            }
            return cache;
        } catch (java.lang.OutOfMemoryError e) {
            cache = getViewSS();
            return cache;
        }
    }

    public float getViewH() {
        return viewHeight;
    }

    public float getViewW() {
        return  viewWidth;
    }

    public int getbackSize() {
        return backSize;
    }

    /**
     * Discards all edits and history, restores the image from the source and goes back to the
     * baseline transform.
     */
    public void resetToSource() {
        displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        actions.clear();
        backSize = 0;
        resetToSaved();
        invalidate();
    }

    /**
     * Recycles every bitmap and drops history and context; the view must not be used after this,
     * since actions and context are then null.
     */
    public void releaseBitmaps() {
        recycleBitmap(baseBitmap);
        baseBitmap = null;
        recycleBitmap(displayBitmap);
        displayBitmap = null;
        recycleBitmap(viewSnapshot);
        viewSnapshot = null;
        recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        recycleBitmap(viewCache);
        viewCache = null;
        actions.clear();
        actions = null;
        drawCanvas = null;
        context = null;
    }

    /**
     * Hides one more trailing entry and rebuilds the image from the source. Returns 21 when every
     * entry is now hidden, 10 when some still show, and 20 when nothing was left to hide.
     */
    public int redo() {
        int result = 10;
        if (backSize <  actions.size()) {
            backSize++;
            redoActions();
            result = backSize == actions.size()? 21 : 10;
        } else
            result = 20;
        return result;
    }

    /**
     * Shows the last hidden entry again by reapplying it. Returns 30 while hidden entries remain
     * and 40 when none do or there was nothing to show.
     */
    public int undo() {
        int result = 40;
        if (backSize > 0) {
            backSize--;
            undoAction();
            result = backSize != 0? 30 : 40;
        }
        return result;
    }

    /**
     * Puts rotation, zoom and offset back to the saved baseline.
     */
    public void resetToSaved() {
        rotation = savedRotation;
        zoom = savedZoom;
        offsetX = savedOffsetX;
        offsetY = savedOffsetY;
        updateMatrix();
        invalidate();
    }

    public void resetWarmthTint() {
        warmthR = 0;
        warmthG = 0;
        warmthB = 0;
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
    }

    public void resetBrightness() {
        brightness = 0f;
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();
    }

    /**
     * Native entry points from the library loaded in the static block; each writes its result into
     * one of the bitmaps passed in, which the callers then read.
     */
    public native void nativeLanraNo(Bitmap srcBmp, Bitmap maskBmp, Bitmap blurredBmp, int blurSize);

    public native void nativePointMosaic(Bitmap srcBmp, Bitmap maskBmp, Bitmap mozaicBmp, int mozaikSize);

    public native void nativePointMosaic2(Bitmap srcBmp, Bitmap maskBmp, Bitmap mozaicBmp, int mozaikSize);

    public native void nativePointMosaicHoneycomb(Bitmap srcBmp, Bitmap maskBmp, Bitmap mozaicBmp, int mozaikSize);

    public native void nativePointMosaicTriangle(Bitmap srcBmp, Bitmap maskBmp, Bitmap mozaicBmp, int mozaikSize);

    public native void nativePointEraser(Bitmap source, Bitmap mask, Bitmap answer);

    public native void nativePutBlurImg(Bitmap blrImgBmp, Bitmap dstBmp);

    /**
     * Sets contrast back to neutral and returns its slider value, which is 0 for contrast 1.
     */
    public int resetContrast() {
        contrast = 1.0f;
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();
        return (int)((contrast - 1f) * 255f);
    }

    /**
     * Draws nothing while outOfMemory is set. Otherwise it draws the image filtered (or unfiltered
     * while seeOriginal is set) and, during a stroke, the stroke layer on top. Then it draws the
     * brush guide, except in snapshots, pan mode and the adjust menu.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!outOfMemory) {
            if (displayBitmap != null) {
                if (seeOriginal) {
                    canvas.drawBitmap(displayBitmap, displayMatrix, bitmapPaint);
                } else {
                    canvas.drawBitmap(displayBitmap, displayMatrix, filterPaint);
                    if (baseBitmap != null && drawing) {
                        canvas.drawBitmap(baseBitmap, displayMatrix, null);
                    }
                }
            }
            if (!inSnapshot && !touchMove) {
                if (flagGuide) {
                    if (!adjustMenu) {
                        guidePaint.setStyle(Paint.Style.STROKE);
                        guidePaint.setColor(Color.WHITE);
                        guidePaint.setAlpha(130);
                        guidePaint.setStrokeWidth(2);
                        if (straightLine) {
                            // The guide marks the brush and not the finger: it is shifted by the
                            // offsets times zoom and sized to the brush width on screen, square
                            // for straight lines and round otherwise.
                            canvas.drawRect(touchPosX - offsetDelta * zoom - (strokeWidth / 2f) * zoom,
                                    touchPosY - offsetValue * zoom - (strokeWidth / 2f) * zoom,
                                    touchPosX - offsetDelta * zoom + (strokeWidth / 2f) * zoom,
                                    touchPosY - offsetValue * zoom + (strokeWidth / 2f) * zoom,
                                    guidePaint);
                        } else {
                            canvas.drawCircle(touchPosX - offsetDelta * zoom, touchPosY - offsetValue * zoom,
                                    (strokeWidth / 2f) * zoom, guidePaint);
                        }
                        // With a vertical offset, a dot and ring at the finger and a line to the
                        // brush show where the brush is. Their radius is 20 pixels at the baseline
                        // zoom and scales with zoom.
                        if (offsetValue != 0) {
                            guidePaint.setStyle(Paint.Style.STROKE);
                            guidePaint.setAlpha(100);
                            guidePaint.setStrokeWidth(3);
                            canvas.drawCircle(touchPosX,
                                    touchPosY,
                                    (10f / savedZoom) * zoom * 2, guidePaint);
                            guidePaint.setStyle(Paint.Style.STROKE);
                            guidePaint.setColor(penColor);
                            guidePaint.setAlpha(80);
                            canvas.drawLine(touchPosX, touchPosY,
                                    touchPosX - offsetDelta * zoom,
                                    touchPosY - offsetValue * zoom, guidePaint);
                            guidePaint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(touchPosX,
                                    touchPosY,
                                    (10f / savedZoom) * zoom * 2, guidePaint);
                        }
                    }
                }
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Reports the fitted view size, truncated to whole pixels, whatever the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = (int) viewWidth;
        int height = (int) viewHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Handles all input once every bitmap exists and no save or memory failure is in progress.
     * Pending tab or filter states and the adjust menu turn touches down. One finger pans in pan
     * mode and paints otherwise; two fingers zoom and rotate. Returns true for every event it
     * handles, so the gesture keeps coming here.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(displayBitmap != null && baseBitmap != null && sourceBitmap != null) {
            if (!saving && !outOfMemory) {
                if (((AEdit)context).tabPending) {
                    ((AEdit) context).resetTabMode();
                    return false;
                } else if (((AEdit) context).filterPending ) {
                    return false;
                } else if (adjustMenu) {
                    return false;
                }
                if (offsetMenuTime) ((AEdit)context).setOffsetMenuShown(false);
                int action = event.getActionMasked();
                int count = event.getPointerCount();
                int index = event.getActionIndex();
                if (count == 1) {
                    int pointerAction = event.getAction();
                    if (touchMove) {
                        touchX = event.getX();
                        touchY = event.getY();
                        switch(pointerAction) {
                            case MotionEvent.ACTION_MOVE:
                                if (touchActive) {
                                    // Simplifies to touchX + touchOffsetX, which keeps the grab
                                    // point under the finger; e.g. a down at 100 with offset 20
                                    // and a move to 130 gives offset 50.
                                    offsetX = downX - (downX - touchX) + touchOffsetX;
                                    offsetY = downY - (downY - touchY) + touchOffsetY;
                                    updateMatrix();
                                    invalidate();
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (touchActive) {
                                    downX = event.getX() - offsetX;
                                    downY = event.getY() - offsetY;
                                }
                                break;
                            case MotionEvent.ACTION_DOWN:
                                touchActive = true;
                                downX = event.getX();
                                downY = event.getY();
                                touchOffsetX = offsetX - downX;
                                touchOffsetY = offsetY - downY;
                                return true;
                            default:
                                break;
                        }
                    } else {
                        touchPosX = event.getX();
                        touchPosY = event.getY();

                        switch (pointerAction) {
                            case MotionEvent.ACTION_MOVE:
                                // resume drawing once 100 ms have passed since a two-finger gesture ended
                                if (!touchActive && event.getEventTime() - lastTouchTime > 100)
                                    touchActive = true;
                                if (touchActive) {
                                    // Removes the view offset and the brush shift, then undoes
                                    // rotation and zoom, to get image-pixel coordinates for the
                                    // stroke.
                                    touchMapper.mapTouch(rotation,
                                            (touchPosX - offsetX - (offsetDelta * (zoom))),
                                            (touchPosY - offsetY - (offsetValue * (zoom))),
                                            zoom);
                                    // A straight line clears the layer and draws only start to
                                    // current point; freehand appends to the path, and drawStroke
                                    // redraws the whole path.
                                    if (straightLine) {
                                        strokePath.reset();
                                        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                        strokePath.moveTo(startX, startY);
                                        strokePath.lineTo(touchMapper.mappedX, touchMapper.mappedY);
                                    } else {
                                        strokePath.lineTo(touchMapper.mappedX, touchMapper.mappedY);
                                    }
                                    drawStroke(drawCanvas, strokePath);
                                }
                                invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                                drawing = false;
                                DrawOp dop;
                                if (touchActive) {
                                    touchMapper.mapTouch(rotation, (touchPosX - offsetX - (offsetDelta * (zoom))),
                                            (touchPosY - offsetY - (offsetValue * (zoom))), zoom);
                                    // The end point is rounded to whole pixels like the start, and
                                    // hidden entries are dropped before the new one is added.
                                    strokePath.lineTo((int) touchMapper.mappedX, (int) touchMapper.mappedY);
                                    if (backSize != 0) {
                                        int delBuff = actions.size();
                                        while (actions.size() > delBuff - backSize &&
                                                actions.size() != 0) {
                                            actions.remove(actions.size() - 1);
                                        }
                                        backSize = 0;
                                    }
                                    // The recorded paint is the last one drawStroke made.
                                    dop = new DrawOp(pointEditType, strokePath,
                                            strokePaint, blurSize);

                                    actions.add(dop);
                                    ((AEdit)context).setExpandedMenuVisible(false);

                                    // If running out of memory interrupts the effect, the images
                                    // are shrunk and the view is fitted again instead of failing.
                                    try {

                                        applyAction(displayBitmap, baseBitmap, actions.get(actions.size() - 1));
                                    } catch (OutOfMemoryError ex) {
                                        outOfMemory = true;
                                        downscaleBitmaps();
                                    }
                                } else {
                                    strokePath.reset();
                                }
                                invalidate();
                                break;
                            case MotionEvent.ACTION_DOWN:
                                touchActive = true;
                                drawing = true;
                                // Each stroke starts on an empty layer, so the mask holds only
                                // this stroke.
                                drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                strokePath = new Path();
                                touchMapper.mapTouch(rotation,
                                        (touchPosX - offsetX - (offsetDelta * (zoom))),
                                        (touchPosY - offsetY - (offsetValue * (zoom))),
                                        zoom);
                                startX = (int) touchMapper.mappedX;
                                startY = (int) touchMapper.mappedY;
                                strokePath.moveTo(startX, startY);
                                return true;
                            default:
                                 break;
                        }
                    }
                } else if (count == 2) {
                    // Any two-finger event stops painting until a new down or the 100 ms delay
                    // after the lift.
                    touchActive = false;
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    float distance = (float)Math.sqrt(x * x + y * y);
                    touchX = (event.getX(0) + event.getX(1)) / 2;
                    touchY = (event.getY(0) + event.getY(1)) / 2;
                    switch (action) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            downX = (event.getX(0) + event.getX(1)) / 2;
                            downY = (event.getY(0) + event.getY(1)) / 2;
                            pinchStartScale = zoom;
                            pinchStartDistance = distance;
                            touchOffsetX = offsetX - downX;
                            touchOffsetY = offsetY - downY;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (distance > 0 && (pinchStartDistance > 0)) {
                                float factor = distance / pinchStartDistance;
                                zoom = pinchStartScale * factor;
                                // Keeps the image point under the pinch midpoint fixed. E.g.
                                // offset 0, midpoint 100 and factor 2 give offset -100, which
                                // places image point 50 (screen 100 at zoom 1) at -100 + 2 × 50 =
                                // 100.
                                offsetX = downX - (downX - touchX) + (touchOffsetX * factor);
                                offsetY = downY - (downY - touchY) + (touchOffsetY * factor);
                            }
                            if (!noRotateTwoFinger) {
                                float angleDelta =
                                    computeAngle(event);
                                    rotation = rotation + angleDelta;
                            }
                            updateMatrix();
                            invalidate();
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // Zooming out below the baseline snaps back to it. Otherwise the new
                            // view is kept, and the pan anchor moves to the remaining finger,
                            // whose index is 1 - index. Either way lastAngle goes back to 0 so the
                            // next gesture starts fresh.
                            if (zoom < savedZoom) {
                                lastAngle = 0;
                                displayMatrix.invert(inverseMatrix);
                                inverseMatrix.mapPoints(mapPoints);
                                restoreTransform();
                            } else {
                                downX = event.getX(1-index) - offsetX;
                                downY = event.getY(1-index) - offsetY;
                                lastAngle = 0;
                                displayMatrix.invert(inverseMatrix);
                                inverseMatrix.mapPoints(mapPoints);
                                invalidate();
                            }
                            lastTouchTime = event.getEventTime();
                            break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    // setter methods
    public void setAdjustMenu(boolean enabled) {
        // While the adjust menu is open, touches are refused and the guide is hidden.
        adjustMenu = enabled;
        invalidate();
    }

    /**
     * Strength stored in each new stroke entry.
     */
    public void setBlurSize(int blurSize) {
        this.blurSize = blurSize;
    }

    /**
     * Brightness is added to every color channel at twice the slider difference, in 0-255 channel
     * units.
     */
    @SuppressLint("NewApi")
    public void setBrightPaint(float diff) {
        brightness = 2f * diff;

        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();
    }

    /**
     * Maps a 0 to 100 slider onto contrast 0.5 to 1.5, with 50 giving 1.
     */
    public void setContrast(float diff) {
        if (diff == 50f)
            contrast = 1f;
        else
            contrast = 0.5f + ( diff / 100f);
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);

        invalidate();

    }

    /**
     * Shows or hides the brush guide.
     */
    public void setFlagGuide(boolean flag) {
        this.flagGuide = flag;
        invalidate();
    }

    public void setFlagStraightLine(boolean straightLine) {
        this.straightLine = straightLine;
        invalidate();
    }

    public void setFlag_seeOriginal(boolean flag) {
        seeOriginal = flag;
        invalidate();
    }

    public void setHue(float diff) {
        this.hue = diff;
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();
    }

    public void setMono(boolean enabled) {
        monoEnabled = enabled;
        invalidate();
    }

    /**
     * Fits the image to the preview size, then scales it by relScale about the center of the
     * fitted image, keeping any right-angle rotation.
     */
    public void setMoveMarign(float relScale) {
        if (!isRightAngle()) rotation = savedRotation;
        zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
        offsetX = (viewWidth - imageWidth * zoom) / 2;
        offsetY = (viewHeight - imageHeight * zoom) / 2;

        float offsetDeltaX = imageWidth * zoom;
        float offsetDeltaY = imageHeight * zoom;
        zoom *= relScale;
        offsetX -= (imageWidth * zoom - offsetDeltaX) / 2;
        offsetY -= (imageHeight * zoom - offsetDeltaY) / 2;
        updateMatrix();
        invalidate();
    }

    /**
     * Scales by relScale while keeping the center of the scaled image in place; e.g. a
     * 1000-pixel-wide image at zoom 0.3 with relScale 2 moves offsetX left by 150.
     */
    public void setMoveZoom(float relScale) {
        float offsetDeltaX = imageWidth * zoom;
        float offsetDeltaY = imageHeight * zoom;
        zoom *= relScale;
        offsetX -= (imageWidth * zoom - offsetDeltaX) / 2;
        offsetY -= (imageHeight * zoom - offsetDeltaY) / 2;
        updateMatrix();
        invalidate();
    }

    /**
     * Stores the brush shift in image pixels, so it is the given screen distance at the baseline
     * zoom, then derives the horizontal part from offsetType.
     */
    public void setOffset(int value) {
        offsetValue = value / savedZoom;
        offsetDelta = offsetType == 0? 0 : offsetType == 1? offsetValue : offsetValue * (-1);
        invalidate();
    }

    public void setOffsetMenuTime(boolean flag) {
        offsetMenuTime = flag;
    }

    /**
     * Type 0 gives no horizontal shift, 1 shifts by offsetValue, and any other value shifts by
     * -offsetValue.
     */
    public void setOffsetType(int type) {
        offsetType = type;
        offsetDelta = offsetType == 0? 0 : offsetType == 1? offsetValue : offsetValue * (-1);
        invalidate();
    }

    /**
     * Converts a brush size given at the fitted zoom into image pixels.
     */
    public void setPathSize(int size) {
        strokeWidth = size / baseScale;
        invalidate();
    }

    public void setPointEdtTypeNo(int editType) {
        pointEditType = editType;
    }

    /**
     * Maps a slider onto saturation. 0 gives gray, 50 gives 1, and above 1.1 the curve gets
     * steeper; e.g. 60 gives 1.4 and 100 gives 3.
     */
    public void setSaturation(float diff) {
        if (diff == 0f)
            saturation = diff;
        else
            saturation = 2f * diff / 100f;
        if (saturation > 1.1f)
            saturation = saturation + (diff - 50f) / 50f;
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();

    }

    public void setSaveTime(boolean saving) {
        this.saving = saving;
    }

    public void setTouchMove(boolean bool) {
        touchMove = bool;
    }

    /**
     * The slider is centered at 128. Warmer values add red and a little green and remove blue;
     * cooler values do the reverse. E.g. 255 gives +40, +10, -40 and 0 gives about -40.3, +10.1,
     * +40.3.
     */
    public void setWarmth(float diff) {
        diff = diff - 128f;
        if (diff == 0f) {
            warmthR = 0;
            warmthG = 0;
            warmthB = 0;
        } else if (diff > 0f) {
            warmthR = diff / 127f * 40f;
            warmthG = diff/ 127f * 10f;
            warmthB = diff/ 127f * -40f;
        } else {
            warmthR = Math.abs(diff/ 127f * 40f) * -1;
            warmthG = Math.abs(diff / 127f * 10f);
            warmthB = Math.abs(diff / 127f * 40f );
        }
        updateColorFilter(filterType, brightness, contrast, warmthR, warmthG, warmthB, saturation, hue);
        invalidate();
    }

    /**
     * One history entry: the effect type and its strength, plus the stroke path and paint for
     * painted strokes; both are null for entries from addAction.
     */
    class DrawOp {
        // fields
        public Path path;
        public Paint paint;
        public int size;
        public int type;
        // constructor
        public DrawOp(int type, Path path, Paint paint, int size) {
            this.path = path;
            this.paint = paint;
            this.size = size;
            this.type = type;
        }
    }

    /**
     * Turns view touches back into image pixels using the image size; the result is left in
     * mappedX and mappedY for the caller to read.
     */
    class TouchMapper {
        float width, height;
        float mappedX, mappedY;
        float cX, cY;

        TouchMapper(float width, float height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Undoes updateMatrix. It takes the point relative to the scaled image's center, rotates
         * it by minus rotDeg (wrapped into -180..180), moves it back and divides by scale,
         * rounding to whole pixels. E.g. a 200x100 image at scale 1 with rotation 90 and a tap at
         * (100, 80) maps to (130, 50).
         */
        void mapTouch(double rotDeg, float tapX, float tapY, float scale) {
            cX = width * scale / 2;
            cY = height * scale / 2;
            double tX = tapX - cX;
            double tY = tapY - cY;
            rotDeg = rotDeg == 0? rotDeg : 360.0f - rotDeg; // rotate counter

            if (rotDeg < -180f) {
                rotDeg += 360;
            } else if (rotDeg > 180) {
                rotDeg -= 360.0f;
            }

            mappedX = Math.round((tX * Math.cos(Math.toRadians(rotDeg)) - tY *
                    Math.sin(Math.toRadians(rotDeg)) + cX) / scale);
            mappedY = Math.round((tX * Math.sin(Math.toRadians(rotDeg)) + tY *
                    Math.cos(Math.toRadians(rotDeg)) + cY) / scale);
        }
    }
}

/*
 * Decodes a picked image into a rotated Bitmap whose size is kept within set limits.
 * decodeSampledUri copies the picked content into a private file. It records the copy's EXIF
 * rotation and source Uri in static fields and its pixel size in default shared preferences, then
 * decodes the copy with a power-of-two sample size. loadScaledBitmap wraps that call, applies and
 * stores the rotation, and retries at half size on OutOfMemoryError. loadSelectedImage later reads
 * the same private file, plus stored size, rotation and crop values, and decodes just a cropped
 * region. The statics and the file are shared by every caller, so each new pick replaces the
 * previous one.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

public class BitmapDecoder {

    /**
     * Name of the private app file that receives the copied image; decodeSampledUri writes it and
     * loadSelectedImage reads it back.
     */
    private static String savedFileName = "selected.image";

    private static String savedPath;

    /**
     * EXIF angle of the last copied image (0, 90, 180 or 270), set by decodeSampledUri and read by
     * loadScaledBitmap.
     */
    private static int rotation;

    /**
     * Uri of the last fully copied pick, compared by isSelectedImage.
     */
    private static Uri selectedUri;

    /**
     * Rounds size, then snaps it to a multiple of 36: up when the remainder is under 4% of the
     * value, down otherwise. 1000 has remainder 28, which is under 40, so it gives 1008. 500 has
     * remainder 32, which is not under 20, so it gives 468. Anything below 36 gives 0, and an
     * exact multiple such as 72 moves up to 108 because a remainder of 0 is under 4%.
     */
    private static float snapSize(float size) {
        int fraction = Math.round(size) % 36;
        float value = Math.round(size);

        if (fraction < value * 0.04f) {
            value = value + (36 - fraction);
        } else {
            value = value - fraction;
        }

        return value;
    }

    /**
     * Returns the largest power of two not above the smaller source-to-target ratio, and at least
     * 1. Using the smaller ratio keeps both decoded sides at or above the target. For 4000x3000 to
     * 1344x1008 the ratios are about 2.98, giving 2; for 500x375 the result is 8.
     */
    static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        final double widthRatio = (double) srcWidth / dstWidth;
        final double heightRatio = (double) srcHeight / dstHeight;
        final double bestRatio = Math.min(widthRatio, heightRatio);
        float n = 1.0f;

        while ((n * 2) <= bestRatio) {
            n *= 2;
        }

        return (int) n;
    }

    /**
     * An unreadable file, a missing tag or any orientation other than the three rotations yields
     * 0.
     */
    public static int readExifRotation(String filePath) {
        ExifInterface exifInterface = null;
        int rotationAngle = 0;

        try {
            exifInterface = new ExifInterface(filePath);
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }

        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }
            }
        }

        return rotationAngle;
    }

    /**
     * Decodes only the cropped region of the saved copy, using the crop origin and extent, the
     * source size and the rotation from shared preferences. The size and rotation keys match those
     * written by saveImageSize and saveRotation, so they hold this image's values only after
     * decodeSampledUri and loadScaledBitmap have run. If the region decoder cannot be opened, the
     * result is null.
     */
    public static Bitmap loadSelectedImage(Context context, float maxSize) {
        final float absoluteSize = snapSize(maxSize);

        BitmapRegionDecoder regionDecoder = null;
        Bitmap images = null;

        try {
            Resources res = context.getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            float croppedWidth;
            float croppedHeight;
            float regionWidth = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Menu), 100);
            float regionHeight = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Medium), 100);
            final int savedRotation = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Medium_Inverse), 0);

            // Check it's rotated
            if (savedRotation == 90 || savedRotation == 270) {
                croppedWidth = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Medium), 100);
                croppedHeight = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Menu), 100);
            } else {
                croppedWidth = regionWidth;
                croppedHeight = regionHeight;
            }

            final int regionX = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Body1), 0);
            final int regionY = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Button), 0);
            int cropX = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat_Caption), 0);
            int cropY = prefs.getInt(res.getString(R.style.TextAppearance_AppCompat), 0);
            // regionX and regionY are the top-left corner and cropX and cropY are the extents, so
            // the default of 0 by 0 makes an empty rect.
            final Rect cropRect = new Rect(regionX, regionY, regionX + cropX, regionY + cropY);
            final float cropWidth = cropRect.width();
            final float cropHeight = cropRect.height();
            // The same call with the crop's sides swapped gives the target height.
            float targetWidth = computeTargetSize(Math.round(absoluteSize), Math.round(absoluteSize), Math.round(cropWidth), Math.round(cropHeight));
            float targetHeight = computeTargetSize(Math.round(absoluteSize), Math.round(absoluteSize), Math.round(cropHeight), Math.round(cropWidth));
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;

            // Sampling is only considered when the crop holds more pixels than a square with sides
            // of absoluteSize; otherwise the region is decoded at full resolution.
            if ((cropWidth * cropHeight) > (absoluteSize * absoluteSize)) {
                sampleSize = calculateSampleSize(Math.round(croppedWidth), Math.round(croppedHeight), Math.round(targetWidth), Math.round(targetHeight));
            }
            // For a request above 320, a source whose longer side is under 3400 is sampled by at
            // most 2, so a computed 4 or 8 becomes 2.
            if (absoluteSize > 320) {
                if ((Math.max(croppedWidth, croppedHeight) < 3400) && (sampleSize >= 4)) {
                    sampleSize = 2;
                }
            }

            options.inSampleSize = sampleSize;
            final String sourceFilePath = context.getFileStreamPath(BitmapDecoder.savedFileName).getAbsolutePath();

            regionDecoder = BitmapRegionDecoder.newInstance(sourceFilePath, false);
            images = regionDecoder.decodeRegion(cropRect, options);
            // Rotation runs before size limiting, so for 90 or 270 degrees the target sides are
            // passed swapped to match the turned bitmap.
            images = rotateBitmap(images, savedRotation);

            if ((savedRotation == 0) || (savedRotation == 180)) {
                images = limitBitmapSize(images, Math.round(targetWidth), Math.round(targetHeight));
            } else {
                images = limitBitmapSize(images, Math.round(targetHeight), Math.round(targetWidth));
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        } finally {
            // The region decoder is recycled in finally, so it is released even when decoding
            // throws.
            if (regionDecoder != null) {
                regionDecoder.recycle();
            }
        }
        return images;
    }

    /**
     * Decodes the pick to roughly maxSize, then applies and stores the rotation that
     * decodeSampledUri has just placed in the static field, which is why that field is read only
     * after the call. Any exception other than OutOfMemoryError yields null.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri selectedImage, float maxSize) {
        Bitmap decodedBitmap = null;
        final float absoluteSize = snapSize(maxSize);

        try {
            decodedBitmap = decodeSampledUri(context, selectedImage, Math.round(absoluteSize), Math.round(absoluteSize));
            decodedBitmap = rotateBitmap(decodedBitmap, rotation);
            saveRotation(context, rotation);
            return decodedBitmap;
        } catch (java.lang.OutOfMemoryError ex) {
            ex.printStackTrace();

            // The partly built bitmap is freed before the retry. For example, 1008 halves to 504,
            // which snaps up to 540; 540 halves to 270, which snaps to 252.
            if (decodedBitmap != null) {
                if (!decodedBitmap.isRecycled()) {
                    decodedBitmap.recycle();
                }
            }

            // On out of memory, retries at half the size, snapped again, until the size snaps to 0.
            if (absoluteSize > 0)
                return BitmapDecoder.loadScaledBitmap(context, selectedImage, absoluteSize / 2.0f);
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Copies the content at uri into the private file, then decodes the copy twice: once for
     * bounds, once with a sample size. If the resolver returns no stream, the copy is skipped and
     * the previously saved file is decoded. SneakyThrows rethrows IOExceptions from opening and
     * closing undeclared; loadScaledBitmap's catch turns them into null.
     */
    @SneakyThrows
    public static Bitmap decodeSampledUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        // ここで画像ファイルを読み込んでサイズの測定
        InputStream stream = null;
        ContentResolver resolver = context.getContentResolver();
        stream = resolver.openInputStream(uri);

        if (stream != null) {
            FileOutputStream fos = null;

            try {
                // Save into storage...
                fos = context.openFileOutput(savedFileName, Context.MODE_PRIVATE);
                byte[] buf = new byte[4096];
                int bytesRead;
                while ((bytesRead = stream.read(buf)) != -1) {
                    fos.write(buf, 0, bytesRead);
                }
                fos.flush();
                fos.close();
                // These statics are set only after the copy is flushed and closed.
                savedPath = context.getFileStreamPath(savedFileName).getAbsolutePath();
                BitmapDecoder.rotation = readExifRotation(savedPath);
                BitmapDecoder.selectedUri = uri;
            } catch (Exception ex) {
                ex.printStackTrace();
                // On a failed copy, rotation resets to 0, selectedUri keeps its old value and
                // nothing is decoded.
                BitmapDecoder.rotation = 0;
                if (fos != null) {
                    fos.close();
                }
                stream.close();
                return null;
            }
            stream.close();
            stream = null;
        }
        // Now read file stream.
        // saveFile is stored.
        uri = Uri.fromFile(context.getFileStreamPath(savedFileName));

        try {
            stream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException ex) {

        }  catch (Exception ex) {

        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The bounds pass fills outWidth and outHeight without allocating pixels; these raw,
        // unrotated sizes go to preferences for loadSelectedImage.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        if (stream != null) {
            stream.close();
        }
        final int actualWidth = options.outWidth;
        final int actualHeight = options.outHeight;
        // 画像サイズを値保存
        saveImageSize(context, actualWidth, actualHeight);
        // The swapped calls make the result cover the requested box at the source's aspect:
        // requesting 1008x1008 on 4000x3000 gives 1344x1008.
        final int dstWidth = computeTargetSize(reqWidth, reqHeight, actualWidth, actualHeight);
        final int dstHeight = computeTargetSize(reqHeight, reqWidth, actualHeight, actualWidth);
        options.inJustDecodeBounds = false;

        // In that example the sample size is 2, so the decode comes out at 2000x1500.
        int sampleSize = calculateSampleSize(actualWidth, actualHeight, dstWidth, dstHeight);

        if (reqWidth > 320) {
            if ((Math.max(actualWidth, actualHeight) < 3400) &&
                    sampleSize >= 4) {
                sampleSize = 2;
            }
        }
        options.inSampleSize = sampleSize;

        try {
            stream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException ex) {

        }  catch (Exception ex) {

        }
        Bitmap images = BitmapFactory.decodeStream(stream, null, options);

        if (stream != null) {
            stream.close();
        }

        // The 2000x1500 decode has 3,000,000 pixels, which is over the first limit but not over
        // 6,000,000. The target has fewer than 1,440,000 pixels, so the bitmap is returned
        // unscaled.
        images = limitBitmapSize(images, dstWidth, dstHeight);

        return images;
    }

    /**
     * Rotates about the center, so for 90 or 270 degrees the result has its sides swapped. A
     * replaced source is recycled, so callers must use the returned reference. On OutOfMemoryError
     * the unrotated source is returned.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {

        if ((angle != 0) && (source != null)) {
            // 角度0度の場合や、nullの場合は回転不要
            Matrix matrix = new Matrix();
            matrix.setRotate(angle, ((float) source.getWidth()) / 2, ((float) source.getHeight()) / 2);
            // 中央を基準にrotate 画像の回転中心をsourceの中央点に
            try {
                Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

                // createBitmap may return the same instance, and recycling it then would destroy
                // the result.
                if (source != rotated) {
                    source.recycle();
                    source = rotated;
                }
            } catch (OutOfMemoryError ex) {

            }
        }
        return source;
    }

    /**
     * Shrinks the bitmap only when it exceeds the target on some side and has more than 1,587,600
     * pixels. A target above 1,440,000 pixels is then used as is. Otherwise only a source above
     * 6,000,000 pixels is scaled, to a target rescaled so that one side is 1200. A replaced source
     * is recycled.
     */
    public static Bitmap limitBitmapSize(Bitmap source, int dstWidth, int dstHeight) {
        // 適切なサイズのInputStreamを開いた後、この関数内でリサイズ実行
        if (source != null) {
            int actualWidth = source.getWidth();
            int actualHeight = source.getHeight();

            boolean imageSizeExceedsLimit = false;
            double diff = 1.0f;

            if ((actualWidth > dstWidth) ||
                    (actualHeight > dstHeight)) {
                if (((double) actualHeight * actualWidth) > 1587600.0) {
                    if ((double) dstWidth * dstHeight > 1440000.0) {
                        imageSizeExceedsLimit = true;//dstWidth dstHeightに両指定
                    } else {
                        if ((double) actualWidth * actualHeight > 6000000) {
                            // For a 1344x1008 target on a 4000x3000 source, diff is the larger of
                            // 0.89 and 1.19, so the target becomes 1600x1200. When the target's
                            // long side is over twice its short side, the smaller factor is used
                            // instead, so 1500x600 becomes 1200x480.
                            diff = Math.max(1200.0f / dstWidth, 1200.0f / dstHeight);

                            if ((float)Math.max(dstWidth, dstHeight) / Math.min(dstWidth, dstHeight) > 2.0f) {
                                diff = Math.min(1200.0f / dstWidth, 1200.0f / dstHeight);
                            }
                            // 6メガ画素を超えていれば1200pixelを片方の短辺とし長辺をそれに応じて変更
                            dstWidth = Math.round(dstWidth * (float) diff);
                            dstHeight = Math.round(dstHeight * (float) diff);
                            imageSizeExceedsLimit = true;
                        }
                    }
                }
            }

            if (imageSizeExceedsLimit) {
                // resize画像が望ましくない場合はリサイズ
                Bitmap newBitmap = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
                source.recycle();
                source = newBitmap;
            }
        }
        return source;
    }

    /**
     * Stores the raw decoded size under the keys that loadSelectedImage reads as regionWidth and
     * regionHeight.
     */
    private static void saveImageSize(Context context, int actualWidth, int actualHeight) {
        Resources res = context.getResources();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.putInt(res.getString(R.style.TextAppearance_AppCompat_Menu), actualWidth);
        edit.putInt(res.getString(R.style.TextAppearance_AppCompat_Medium), actualHeight);
        edit.apply();
    }

    /**
     * Stored under the key that loadSelectedImage reads as savedRotation.
     */
    public static void saveRotation(Context context, int angle) {
        // 現在の回転角度を保存()
        Resources res = context.getResources();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.putInt(res.getString(R.style.TextAppearance_AppCompat_Medium_Inverse), angle);
        edit.apply();
    }

    /**
     * 指定のUriが保存済み画像の元Uriと同一インスタンスかを判定する
     */
    public static boolean isSelectedImage(Uri requestedUri) {
        // A null on either side gives false, and so does a Uri that is equal but built separately.
        if ((selectedUri != null) && (requestedUri != null)) {
            return (requestedUri == selectedUri);
        }
        return false;
    }

    /**
     * 希望する幅と高さ、元画像の縦横比から出力する幅を求める
     */
    private static int computeTargetSize(int reqWidth, int reqHeight, int srcWidth, int srcHeight) {
        // calcurate aspect ratio

        if ((reqWidth == 0) && (reqHeight == 0)) {
            // With neither side requested, the source width is returned.
            reqWidth = srcWidth;
        } else if (reqWidth == 0) {
            //高さのみ指定された場合の処置
            // This scales reqHeight by width over height. 500 on a 4000x3000 source gives 666.
            double srcWidthD = srcWidth;
            double srcHeightD = srcHeight;

            reqWidth = (int) ((reqHeight / srcHeightD) * srcWidthD);
        } else if (reqHeight != 0) {
            //中に正常に高さも渡されている場合
            final double ratio = (double) srcHeight / srcWidth;
            // For 1008x1008 on 4000x3000 the ratio is 0.75, and 1008*0.75=756 is under 1008, so
            // the width becomes 1344. With the arguments swapped the ratio is 1.33, and 1008
            // stays. When only reqHeight is 0, reqWidth is returned unchanged.
            if ((reqWidth * ratio) < reqHeight) {
                // 新規に計算される高さ尺が希望値より低い
                reqWidth = Math.round(Math.round(reqHeight / ratio));
            }
        }
        return (int) reqWidth;
    }
}

package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads MediaStore thumbnails into ImageViews off the UI thread, through an {@link ImageCache}.
 * The data of loadImage is a MediaStore image id.
 */
public class ImageViewer {

    private final Context context;
    private int imageSize;
    private int loadingImage;
    private ImageCache imageCache;
    /**
     * Both flags are volatile because loads on pool threads read them after leaving the lock.
     */
    private volatile boolean pauseWork = false;
    private volatile boolean exitTasksEarly = false;
    private final Object pauseLock = new Object();

    public ImageViewer(Context context, int imageSize) {
        // The application context, so queued loads do not hold on to the screen.
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    /** Drawable shown while a thumbnail loads; 0 shows nothing. */
    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageSource source) {
        imageCache = ImageCache.find(fragmentManager, source);
    }

    /** While true, loads wait before decoding (set during a fling). */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                // Wakes loads waiting in doInBackground.
                pauseLock.notifyAll();
            }
        }
    }

    /** While true, loads skip their work and set nothing (set while the screen is paused). */
    public void setExitTasksEarly(boolean exit) {
        synchronized (pauseLock) {
            exitTasksEarly = exit;
            // Notified for both values, so waiting loads recheck and return early when exiting.
            pauseLock.notifyAll();
        }
    }

    /** Thumbnails are decoded at least this many pixels wide and high. */
    public void setImageSize(int size) {
        imageSize = size;
    }

    /**
     * Sets the cached thumbnail at once, or shows the loading image and loads it in the background.
     * A view reused for other data before its load ends does not get the old thumbnail.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        final Object pending = imageView.getTag();
        // The key is String.valueOf(data) here and in LoadTask; both must agree or the cache never
        // hits.
        final Bitmap cached = imageCache == null ? null : imageCache.get(String.valueOf(data));
        if (cached != null) {
            // A hit cancels the load still pending for this view and clears the tag, so that
            // load's result never replaces this bitmap.
            if (pending instanceof LoadTask) {
                ((LoadTask) pending).cancel(false);
            }
            imageView.setTag(null);
            imageView.setImageBitmap(cached);
            return;
        }
        if (pending instanceof LoadTask) {
            // This view is already loading the same data; starting again would only repeat the
            // work.
            if (((LoadTask) pending).data.equals(data)) {
                return;
            }
            ((LoadTask) pending).cancel(false);
        }
        imageView.setImageResource(loadingImage);
        final LoadTask task = new LoadTask(data, imageView);
        imageView.setTag(task);
        // THREAD_POOL_EXECUTOR runs loads side by side; plain execute runs them one at a time on
        // Android 3.0 and later.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    /** The cache is in memory only, so there is nothing to write out. */
    public void flushCache() {
    }

    /** Lets go of the cache; a screen recreated after a rotation finds it again. */
    public void closeCache() {
        // Only this viewer drops its reference; the cache stays in its retained fragment.
        imageCache = null;
    }

    /**
     * Decodes an image, halving it while both sides stay at least the requested size; null if it
     * cannot be read.
     */
    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the size; with inJustDecodeBounds set the decode returns
            // no bitmap.
            decode(resolver, uri, options);
            options.inSampleSize = 1;
            // Example: a 4000x3000 image at 1000x1000 stops at inSampleSize 2, since 3000 / 4 =
            // 750 is below 1000; it decodes at 2000x1500.
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(resolver, uri, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        final InputStream in = resolver.openInputStream(uri);
        // openInputStream can return null; this is treated as an unreadable image.
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Loads one thumbnail; the view's tag points at the task while the view still wants it.
     */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        final Object data;
        /**
         * Weak, so a queued load does not keep a view that has gone.
         */
        private final WeakReference<ImageView> viewRef;
        /**
         * Cache and size are taken when the task is made; a later closeCache or setImageSize does
         * not change a load already queued.
         */
        private final ImageCache cache = imageCache;
        private final int size = imageSize;

        LoadTask(Object data, ImageView imageView) {
            this.data = data;
            this.viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                // The loop rechecks after every wake-up, so a notify for another reason does not
                // end the wait early.
                while (pauseWork && !exitTasksEarly && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the load with no bitmap.
                        return null;
                    }
                }
            }
            // Skips the decode when exiting, when cancelled, or once the view has been collected.
            if (exitTasksEarly || isCancelled() || viewRef.get() == null) {
                return null;
            }
            // data must be a Number here, the MediaStore image id.
            final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ((Number) data).longValue());
            final Bitmap bitmap = decodeSampledBitmap(context.getContentResolver(), uri, size, size);
            if (bitmap != null && cache != null) {
                // Cached even if the view has moved on, so the next bind of this id hits the
                // cache.
                cache.put(String.valueOf(data), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = viewRef.get();
            // A reused view's tag points at a newer task or at none, so this result is dropped.
            if (imageView == null || imageView.getTag() != this) {
                return;
            }
            // Cleared so that a skipped or failed load is tried again on the next bind.
            imageView.setTag(null);
            // Not shown while tasks exit early.
            if (bitmap != null && !exitTasksEarly) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

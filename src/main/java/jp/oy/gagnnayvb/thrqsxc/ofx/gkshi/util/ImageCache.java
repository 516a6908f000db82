package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * Thumbnails kept in memory, in a cache sized as a share of the app's heap. The cache lives in a
 * retained fragment of the screen, so it outlives a rotation.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> memoryCache;

    private ImageCache(ImageSource source) {
        // Example: 0.1f of a 256 MB heap is 268435456 * 0.1 / 1024, about 26214 KB.
        final int kilobytes = Math.round(source.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        // LruCache rejects a max size of 0 or less, so a tiny share is raised to 1 KB.
        memoryCache = new LruCache<String, Bitmap>(Math.max(kilobytes, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB like the limit; a bitmap under 1 KB still counts as 1, so no entry
                // is free.
                return Math.max(bitmap.getByteCount() / 1024, 1);
            }
        };
    }

    /** The cache named by the source, found in the screen's fragments or made there. */
    static ImageCache find(FragmentManager fragmentManager, ImageSource source) {
        final String tag = "ImageCache." + source.uniqueName;
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run after the screen's state is saved without
            // throwing.
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        // A retained fragment keeps its cache across a rotation, so only a new fragment gets a new
        // cache.
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(source);
        }
        return fragment.cache;
    }

    Bitmap get(String key) {
        return memoryCache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    void clear() {
        memoryCache.evictAll();
    }

    /**
     * Name and size of a cache.
     */
    public static class ImageSource {

        final String uniqueName;
        float memCacheSizePercent = 0.1f;

        public ImageSource(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /** Share of the app's maximum heap the cache may fill, e.g. 0.25f. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    /**
     * Holds the cache across a rotation of the screen.
     */
    public static class RetainFragment extends Fragment {

        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, and with it the cache field, when the screen is recreated for a
            // configuration change.
            setRetainInstance(true);
        }
    }
}

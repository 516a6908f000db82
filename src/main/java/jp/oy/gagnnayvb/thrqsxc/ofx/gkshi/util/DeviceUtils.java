package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util;

import android.os.Build;

/**
 * Checks of the running Android release.
 */
public class DeviceUtils {

    /**
     * Static checks only; the private constructor keeps it from being instantiated.
     */
    private DeviceUtils() {
    }

    /** True from Android 3.0 (API 11) on. */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** True from Android 4.1 (API 16) on. */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}

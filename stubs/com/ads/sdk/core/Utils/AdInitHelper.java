package com.ads.sdk.core.Utils;

import android.app.Activity;

/**
 * Stand-in for the ad helper SDK's lifecycle hooks: no ad service is started, so each hook does
 * nothing.
 */
public class AdInitHelper {

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityPaused(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }
}

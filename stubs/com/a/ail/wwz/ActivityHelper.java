package com.a.ail.wwz;

import android.app.Activity;

/**
 * Stand-in for the ad helper SDK's activity registry: it keeps the activity last registered.
 */
public class ActivityHelper {

    private static final ActivityHelper INSTANCE = new ActivityHelper();

    private Activity activity;

    public static ActivityHelper getInstance() {
        return INSTANCE;
    }

    public void register(Activity activity) {
        this.activity = activity;
    }
}

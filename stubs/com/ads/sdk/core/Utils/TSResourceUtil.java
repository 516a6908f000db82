package com.ads.sdk.core.Utils;

import android.content.Context;

/**
 * Stand-in for the ad helper SDK's resource lookup: finds a view id of the app by its name.
 */
public class TSResourceUtil {

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}

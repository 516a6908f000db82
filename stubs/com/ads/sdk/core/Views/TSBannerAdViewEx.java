package com.ads.sdk.core.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad helper SDK's banner view: it takes its place in a layout and shows no ad.
 */
public class TSBannerAdViewEx extends View {

    public TSBannerAdViewEx(Context context) {
        super(context);
    }

    public TSBannerAdViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}

package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Google's ad banner view: no ad service is reached, so it keeps the last request and
 * shows nothing.
 */
public class AdView extends View {

    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the request; the real AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}

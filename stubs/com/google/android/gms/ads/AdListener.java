package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad listener: no ad is shown, so nothing calls it here.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}

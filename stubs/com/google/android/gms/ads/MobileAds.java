package com.google.android.gms.ads;

/**
 * Stand-in for Google's ads SDK entry point: it keeps the app volume it is given.
 */
public class MobileAds {

    private static float appVolume = 1.0f;

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }
}

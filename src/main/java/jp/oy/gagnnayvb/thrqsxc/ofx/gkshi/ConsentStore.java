package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The ad consent status, kept in the default preferences: 0 while nothing is stored (not asked
 * yet), 10 personalised, 11 non-personalised, -10 no ads.
 */
public class ConsentStore {

    private static final String KEY = "consent_status";

    public static int getConsentStatus(Context context) {
        // 0 is the default, so a removed or never written key reads as not asked yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 0);
    }

    public static void setConsentStatus(Context context, int status) {
        // apply writes to disk in the background; reads in this process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, status).apply();
    }

    public static void resetConsentStatus(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY).apply();
    }
}

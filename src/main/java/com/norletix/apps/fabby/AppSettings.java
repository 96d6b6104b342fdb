/*
 * Static reads of the private pref-app-settings file, each falling back to a fixed default when
 * its key was never written; only the privacy flag has a setter here.
 */
package com.norletix.apps.fabby;

import android.content.Context;
import android.content.SharedPreferences;

/** User and device settings read at launch and by analytics. */
public final class AppSettings {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pref-app-settings", Context.MODE_PRIVATE);
    }

    /** 1 photo; 2 to 4 live where supported. */
    public static int getLaunchMode(Context context) {
        return prefs(context).getInt("pref-launch-mode", 1);
    }

    public static boolean isPrivacyAccepted(Context context) {
        // Stays false until setPrivacyAccepted runs; nothing here sets it back.
        return prefs(context).getBoolean("pref-privacy-accepted", false);
    }

    public static void setPrivacyAccepted(Context context) {
        prefs(context).edit().putBoolean("pref-privacy-accepted", true).apply();
    }

    public static boolean isCountryAllowed(Context context) {
        // A missing key counts as allowed; logUploadConsent reports the inverse as
        // blacklisted_country.
        return prefs(context).getBoolean("pref-country-allowed", true);
    }

    public static boolean isUploadCheckboxOff(Context context) {
        return prefs(context).getBoolean("pref-upload-checkbox-off", false);
    }
}

/*
 * Static accessors over the private pref-app-config file; ShareControlsFragment raises the share
 * counter by writing its key directly, and the rated flag is only ever set to true.
 */
package com.norletix.apps.fabby;

import android.content.Context;
import android.content.SharedPreferences;

/** Share count and rated flag, kept in the pref-app-config preferences. */
public final class AppConfig {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE);
    }

    public static int getSharesCount(Context context) {
        return prefs(context).getInt("pref-shares-count", 0);
    }

    public static void markRatedOrReviewed(Context context) {
        prefs(context).edit().putBoolean("pref-user-rated-or-reviewed", true).apply();
    }
}

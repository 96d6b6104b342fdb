/*
 * Two static entry points: register starts the shared Google Analytics tracker from any Activity,
 * and forFile builds an immutable holder whose mediaName tags shared files in
 * AnalyticsTracker.trackShare.
 */
package com.norletix.apps.fabby.analytic;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.auth.FirebaseUser;

/**
 * Starts Google Analytics for a screen and names uploaded media per user.
 */
public final class AnalyticTracker {
    public final String mediaName;

    private AnalyticTracker(String mediaName) {
        this.mediaName = mediaName;
    }

    public static void register(Activity activity) {
        AnalyticsTracker.getInstance().initGoogleAnalytics(activity.getApplicationContext());
    }

    /** The media name is the file name under the user's folder: the email, or "anonymous". */
    public static AnalyticTracker forFile(Context context, FirebaseUser user, String fileName) {
        // A signed-in user with a null email also gives anonymous, so the name never starts with
        // null.
        String owner = user.isAnonymous() || user.getEmail() == null ? "anonymous" : user.getEmail();
        return new AnalyticTracker(owner + "/" + fileName);
    }
}

package com.norletix.apps.fabby.analytic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.norletix.apps.fabby.AppSettings;
import com.google.android.gms.c.dm;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.k;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class Analytic {

    @Keep public enum NbgCaptureFormat { PHOTO, VIDEO, UNDEFINED }
    @Keep public enum NbgCaptureSource { CAMERA, GALLERY, UNDEFINED }
    @Keep public enum NbgCameraPosition { FRONT, BACK, UNDEFINED }

    public static final class ShareTarget {
        public final static int FACEBOOK = 1;
        public final static int INSTAGRAM = 2;
        public final static int MESSENGER = 3;
        public final static int SNAPCHAT = 4;
        public final static int COMMON = 5;
        public final static int SAVE = 6;
        public final static int NONE = 7;
        private final static int ALL_IDS[] = {FACEBOOK, INSTAGRAM, MESSENGER, SNAPCHAT, COMMON, SAVE, NONE};
        /**
         * A copy is returned so callers cannot change the shared table.
         */
        public static int[] getAllIds() { return ALL_IDS.clone(); }
    }

    public static final class ActionType {
        public final static int SHARE = 1;
        public final static int SAVE = 2;
        private final static int ALL_IDS[] = {SHARE, SAVE};
        public static int[] getAllIds() { return ALL_IDS.clone(); }
    }

    public enum Result { SUCCESS, TIMEOUT, ERROR }

    public enum Target { ALL, FIREBASE }

    public final class Events {

        public final class Store {

            private Context context;

            private SharedPreferences prefs;

            private NbgCaptureSource captureSource;
            private NbgCaptureFormat captureFormat;
            private NbgCameraPosition cameraPosition;
            private int effectIndex;
            private String effectName;
            private String tabName;
            public File file;

            public Store(Context context) {
                // The application context is kept so the Store, which lives as long as Events,
                // does not hold an Activity.
                this.context = context.getApplicationContext();

                prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
                try {
                    // Enum.valueOf throws on a null name, so on first launch, or if any one key is
                    // missing or unreadable, every field falls back to the defaults below
                    // together.
                    captureSource = NbgCaptureSource.valueOf(prefs.getString("captureSource",null));
                    captureFormat = NbgCaptureFormat.valueOf(prefs.getString("captureFormat",null));
                    cameraPosition = NbgCameraPosition.valueOf(prefs.getString("cameraPosition",null));
                    effectIndex = prefs.getInt("effectIndex", 0);
                    effectName = prefs.getString("effectName", "undef");
                    tabName = prefs.getString("tabName", "undef");
                } catch (Exception e) {
                    captureSource = NbgCaptureSource.UNDEFINED;
                    captureFormat = NbgCaptureFormat.UNDEFINED;
                    cameraPosition = NbgCameraPosition.UNDEFINED;
                    effectIndex  = 0;
                    effectName  = "undef";
                    tabName  = "undef";
                }
            }

            public Store setEffectIndex(int effectIndex) {
                this.effectIndex = effectIndex;
                // apply() writes asynchronously. The in-memory field is updated first, so reads in
                // this process see the new value at once.
                prefs.edit().putInt("effectIndex", effectIndex).apply();
                return this;
            }

            public Store setEffectName(String effectName) {
                this.effectName = effectName;
                prefs.edit().putString("effectName", effectName).apply();
                return this;
            }

            public void setCameraPosition(NbgCameraPosition cameraPosition) {
                this.cameraPosition = cameraPosition;
                prefs.edit().putString("cameraPosition", cameraPosition.name()).apply();
            }

            public void setCaptureFormat(NbgCaptureFormat captureFormat) {
                this.captureFormat = captureFormat;
                prefs.edit().putString("captureFormat", captureFormat.name()).apply();
            }

            public void setCaptureSource(NbgCaptureSource captureSource) {
                this.captureSource = captureSource;
                prefs.edit().putString("captureSource", captureSource.name()).apply();
            }

            public void setTabName(String tabName) {
                this.tabName = tabName;
                prefs.edit().putString("tabName", tabName).apply();
            }
        }

        private volatile Store store;

        private Events() {
        }

        /**
         * Double-checked creation relies on the volatile field, so other threads see a fully built
         * Store. The context passed on later calls is ignored.
         */
        public Store getStore(Context context) {
            if (store == null) {
                synchronized (Store.class) {
                    if (store == null) {
                        store = new Store(context);
                    }
                }
            }
            return store;
        }

        public static String getShareTargetName(int shareTarget) {
            switch (shareTarget) {
                case ShareTarget.FACEBOOK: return "facebook";
                case ShareTarget.INSTAGRAM: return "instagram";
                case ShareTarget.MESSENGER: return "fbmsger";
                case ShareTarget.SNAPCHAT: return "snapchat";
                case ShareTarget.COMMON: return "common";
                case ShareTarget.SAVE: return "save";
                default: return "undef";
            }
        }

        public static String getAccountType(int accountType, k firebaseUser) {

            // All three checks must pass. A null user, or a non-empty b() while e() is true, both
            // count as no email.
            boolean emailExists = (firebaseUser != null && !firebaseUser.e() && !TextUtils.isEmpty(firebaseUser.b()));

            // Account type 3 ignores the user. Values other than 1 to 3 give "undef".
            switch (accountType) {
                case 1: return emailExists ? "google" : "google_no_email";
                case 2: return emailExists ? "fb" : "fb_no_email";
                case 3: return "no_acc";
                default: return "undef";
            }
        }

        /**
         * Null maps to "undef", so a missing answer stays distinct from "no".
         */
        public static String describeBoolean(Boolean value) {
            return value != null ? (value ? "yes" : "no") : "undef";
        }

        public void logAction(String action) {
            sendGaEvent(action, "", 1);
            logEvent(action, null);
        }

        public void logTabChange(String tabName, boolean byUser) {
            sendGaEvent("tab_change", tabName, 1);

            HashMap<String, String> params = new HashMap<>(2);
            params.put("tab_name", tabName);
            params.put("by_user", byUser ? "true" : "false");
            logEvent("tab_change", params);
        }

        /**
         * The screen-exit timer starts here, so logScreenExit reports the time spent since this
         * call.
         */
        public void logScreenView(String screenName) {
            if (gaTracker != null) {
                gaTracker.a("&cd", screenName);
                gaTracker.a(new com.google.android.gms.analytics.d.c().a());
            }

            String key = "screen_enter_" + screenName;
            logEvent(key, null);

            key = "screen_exit_" + screenName;
            startTimer(key);
        }

        public void logScreenExit(String screenName) {
            String key = "screen_exit_" + screenName;
            endTimer(key);
        }

        public void logMediaUpload(String description) {
            logAction("upload_media_" + description);
        }

        public void logFileUpload(String description) {
            logAction("upload_file_" + description);
        }

        public void logCameraPosition(NbgCameraPosition cameraPosition, boolean byUser) {
            String cameraPositionName;
            switch (cameraPosition) {
                case BACK:
                    cameraPositionName = "back";
                    break;
                case FRONT:
                    cameraPositionName = "front";
                    break;
                default:
                    cameraPositionName = "";
                    break;
            }

            // UNDEFINED and any other position give the bare event "cam_pos_".
            String event = "cam_pos_" + cameraPositionName;
            sendGaEvent(event, byUser ? "by_user" : "not_by_user", 1);

            HashMap<String, String> params = new HashMap<>(1);
            params.put("by_user", byUser ? "true" : "false");
            logEvent(event, params);
        }

        public void logEffectUse(String eventName, int index, String effectName, String tabName) {
            sendGaEvent(eventName, effectName, index);

            HashMap<String, String> params = new HashMap<>(3);
            params.put("effect_index", Integer.toString(index));
            params.put("effect_name", effectName);
            params.put("tabName", tabName);

            logEvent(eventName, params);
        }

        public void logEffectSelectCount(int count, String tabName) {
            sendGaEvent("effects_select_count", tabName, count);

            HashMap<String, String> params = new HashMap<>(2);
            params.put("count", Integer.toString(count));
            params.put("tab_name", tabName);

            // The event is sent as unique, so each count and tab pair is reported at most once per
            // process.
            sendEvent("effects_select_count", params, EnumSet.of(Target.ALL), true);
        }

        public void sendGaEvent(String action, String name, int value) {
            // This is a no-op until initGoogleAnalytics has created the tracker.
            if (Analytic.getGaTracker(Analytic.this) != null) {
                Analytic.getGaTracker(Analytic.this).a(new com.google.android.gms.analytics.d.a().a("Action").b(action).c(name).a(value).a());
            }
        }

        public void logUploadConsent(Context context, Boolean allowed, Boolean sourceCountryBlacklisted) {

            // With no context the country and checkbox settings cannot be read, so nothing is
            // logged.
            if (context == null) {
                return;
            }

            boolean targetCountryBlacklisted = !AppSettings.isCountryAllowed(context);
            boolean upload3rdPartyUnchecked = AppSettings.isUploadCheckboxOff(context);
            String key = "captured_data_upload";
            HashMap<String, String> params = new HashMap<>();
            params.put("allowed", describeBoolean(allowed));
            params.put("blacklisted_country", describeBoolean(targetCountryBlacklisted));
            params.put("blacklisted_country_on_upload", describeBoolean(sourceCountryBlacklisted));
            params.put("check_box_off", describeBoolean(upload3rdPartyUnchecked));
            // This value is always "undef" here.
            params.put("firebase_switch_off", "undef");

            logEvent(key, params);
        }

        public void logShare(int shareTarget, String filterName, Store store) {
            // Only SAVE counts as a save. Every other target, including NONE, is logged as a
            // share.
            int actionType = (ShareTarget.SAVE == shareTarget ? ActionType.SAVE : ActionType.SHARE);
            String key = "";

            switch (actionType) {
                case ActionType.SHARE: key = key + "share_"; break;
                case ActionType.SAVE: key = key + "save_"; break;
                default: key = key + "undef_"; break;
            }

            // These switches need non-null capture fields, because switching on a null enum
            // throws. Example keys are "share_photo_cam_front" and "save_video_glr".
            switch (store.captureFormat) {
                case PHOTO: key = key + "photo_"; break;
                case VIDEO: key = key + "video_"; break;
                default: key = key + "undef_"; break;
            }

            switch (store.captureSource) {
                case CAMERA:
                    key = key + "cam_";
                    switch (store.cameraPosition) {
                        case FRONT: key = key + "front"; break;
                        case BACK: key = key + "back"; break;
                        default: key = key + "undef"; break;
                    }
                    break;
                case GALLERY: key = key + "glr"; break;
                default: key = key + "undef"; break;
            }

            logEffectUse(key, store.effectIndex, store.effectName, store.tabName);

            // A second event follows, such as "shr_facebook". NONE and unknown targets give
            // "shr_undef" and the export action "share_undef".
            key = "shr_" + getShareTargetName(shareTarget);

            sendGaEvent(key, store.effectName, store.effectIndex);

            HashMap<String, String> params = new HashMap<>(4);
            params.put("result", filterName);
            params.put("effect_index", Integer.toString(store.effectIndex));
            params.put("effect_name", TextUtils.isEmpty(store.effectName) ? "empty" : store.effectName);
            params.put("tabName", TextUtils.isEmpty(store.tabName) ? "empty" : store.tabName);

            String exportAction;
            switch (shareTarget) {
                case ShareTarget.FACEBOOK: exportAction = "share_facebook"; break;
                case ShareTarget.MESSENGER: exportAction = "share_fb_messenger"; break;
                case ShareTarget.INSTAGRAM: exportAction = "share_instagram"; break;
                case ShareTarget.SNAPCHAT: exportAction = "share_snapchat"; break;
                case ShareTarget.COMMON: exportAction = "share_common"; break;
                case ShareTarget.SAVE: exportAction = "save"; break;
                default: exportAction = "share_undef"; break;
            }
            params.put("export_action", exportAction);

            String firebaseMediaName = null;
            k firebaseUser = FirebaseAuth.a().c_3;
            // The media name is added only when a user is signed in and a file has been set on the
            // store.
            if (firebaseUser != null && store.file != null) {
                firebaseMediaName = AnalyticTracker.forFile(store.context, firebaseUser, store.file.getName()).mediaName;
            }
            if (!TextUtils.isEmpty(firebaseMediaName)) {
                params.put("firebaseMediaName", firebaseMediaName);
            }

            logEvent(key, params);
        }

    }

    public final class Lock {

    }

    private static final Analytic INSTANCE = new Analytic();
    private static long lastTimestamp = 0;

    private ArrayList<String> sentEvents = new ArrayList<String>(5);
    private HashMap<String, Timer> timers = new HashMap<String, Timer>(5);

    private com.google.firebase.a.a firebaseAnalytics;
    private com.google.android.gms.analytics.f gaTracker;


    public Events events = new Events();
    public Lock lock = new Lock();

    public static Analytic getInstance() {
        return INSTANCE;
    }

    public static com.google.android.gms.analytics.f getGaTracker(Analytic analytics) {
        return analytics.gaTracker;
    }

    // Returns the current time in milliseconds, strictly greater than any value returned before.
    private static synchronized long nextUniqueTime() {
        long result = System.currentTimeMillis();
        // For example, if lastTimestamp is 1000 and the clock reads 1000 or 999, the result is
        // 1001.
        while (lastTimestamp >= result) {
            result++;
        }
        lastTimestamp =result;
        return result;
    }

    private Analytic() {
    }

    public synchronized void initFirebase(Activity activity) {
        firebaseAnalytics = dm.a(activity).g;
    }

    public synchronized void initGoogleAnalytics(Context context) {
        com.google.android.gms.analytics.c googleAnalytics = com.google.android.gms.analytics.c.a(context);
        // The tracker is created only once. Later calls leave the existing tracker in place.
        if (gaTracker == null) {
            gaTracker = googleAnalytics.a("UA-XXXXXXXX-X");
        }
    }

    /**
     * Starting a timer under a key that is already running replaces it, so the later start time
     * wins.
     */
    public synchronized void startTimer(String key) {
        Timer timer = new Timer();
        timer.key = key;
        timer.startTime = nextUniqueTime();
        timers.put(key, timer);
    }

    public void logEvent(String key, HashMap<String, String> params) {
        sendEvent(key, params, EnumSet.of(Target.ALL), false);
    }

    public synchronized void sendEvent(String key, HashMap<String, String> params, EnumSet<Target> targets, boolean unique) {

        // Unique events are sent only once per key and parameter values.
        if (unique) {
            String uniqueKey = key;
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    uniqueKey += "_" + param.getValue();
                }
            }
            if (sentEvents.contains(uniqueKey)) {
                return;
            }
            // The key is recorded before dispatch, so a unique event raised before initFirebase is
            // still marked as sent and is not sent again. The list lives only in memory, so the
            // once-only rule starts over with each process.
            sentEvents.add(uniqueKey);
        }

        // Only Firebase is dispatched here. Google Analytics hits go through sendGaEvent, which
        // callers invoke separately.
        if (targets.contains(Target.ALL) || targets.contains(Target.FIREBASE)) {
            if (firebaseAnalytics != null) {
                // A null params map is sent as a null bundle, not an empty one.
                Bundle bundle = null;

                if (params != null) {
                    bundle = new Bundle();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        bundle.putString(param.getKey(), param.getValue());
                    }
                }

                firebaseAnalytics.a(key, bundle);
            }
        }
    }

    public synchronized void noOp() {
    }

    /**
     * Without a matching startTimer, the key is logged as a plain event with no duration. A timer
     * is used at most once, because it is removed after reporting.
     */
    public synchronized void endTimer(String key) {
        float t = 0.0f;
        if (timers.containsKey(key)) {
            Timer timer = timers.get(key);
            long endTime = System.currentTimeMillis();
            t = (float) (endTime - timer.startTime);

            Bundle bundle = new Bundle();
            // The duration is reported in seconds. For example, 2500 ms becomes 2.5.
            bundle.putFloat("duration", t / 1000.0f);

            firebaseAnalytics.a(key, bundle);
            timers.remove(key);
        } else {
            logEvent(key, null);
        }
    }

    private final class Timer {
        String key;
        long startTime;
    }
}

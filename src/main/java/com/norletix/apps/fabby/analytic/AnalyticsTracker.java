/*
 * Process-wide analytics front end: each report goes to Google Analytics through sendAction and to
 * Firebase through track, and the Events inner object turns app actions into event names and
 * parameter maps. The singleton holds two lazily set backends, the GA tracker from
 * initGoogleAnalytics and the Firebase instance from onResume, and until each is set its reports
 * are silently dropped. EventParams persists the latest capture and effect choices in the
 * analytics preferences, so trackContent and trackShare can describe media after a restart. Unique
 * events and screen timers are kept in memory only, under the singleton's lock.
 */
package com.norletix.apps.fabby.analytic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.norletix.apps.fabby.AppSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Eagerly created singleton; the private constructor keeps getInstance the only way in, so
 * sentEvents and timers are shared by all callers.
 */
public final class AnalyticsTracker {

    /**
     * Constant names are written to preferences and read back with valueOf, so renaming one makes
     * stored values unreadable and resets all EventParams fields to their defaults.
     */
    @Keep public enum MediaType { PHOTO, VIDEO, UNDEFINED }
    @Keep public enum ContentSource { CAMERA, GALLERY, UNDEFINED }
    @Keep public enum CameraPosition { FRONT, BACK, UNDEFINED }
    @Keep public enum ContentAction { SAVE, SHARE }

    /**
     * Share targets as plain ints; getShareTargetName, trackShare and trackShareAvailable map them
     * to event names, and any number outside 1 to 6 falls to their undef branches.
     */
    public static final class ShareChannel {
        public final static int FACEBOOK = 1;
        public final static int INSTAGRAM = 2;
        public final static int FBMESSENGER = 3;
        public final static int SNAPCHAT = 4;
        public final static int COMMON = 5;
        public final static int SAVE = 6;
        public final static int NONE = 7;
        private final static int ALL_IDS[] = {FACEBOOK, INSTAGRAM, FBMESSENGER, SNAPCHAT, COMMON, SAVE, NONE};
        /**
         * A copy is returned so callers cannot change the shared table.
         */
        public static int[] getAllIds() { return ALL_IDS.clone(); }
    }

    /**
     * trackShare derives one of these from the share channel and picks the save_ or share_ key
     * prefix from it.
     */
    public static final class ActionType {
        public final static int SHARE = 1;
        public final static int SAVE = 2;
        private final static int ALL_IDS[] = {SHARE, SAVE};
        public static int[] getAllIds() { return ALL_IDS.clone(); }
    }

    public enum Result { SUCCESS, TIMEOUT, ERROR }

    /**
     * track dispatches to Firebase for either value, so the two targets behave the same there.
     */
    public enum Target { ALL, FIREBASE }

    /**
     * Non-static inner class, so its methods reach the outer tracker's backends and track; the
     * only instance is the events field.
     */
    public final class Events {

        /**
         * Last capture and effect choices, each mirrored in memory and in the analytics
         * preferences; trackContent and trackShare read the fields directly.
         */
        public final class EventParams {

            /**
             * Kept only to build the media name in trackShare.
             */
            private Context context;

            private SharedPreferences prefs;

            private ContentSource captureSource;
            private MediaType captureFormat;
            private CameraPosition cameraPosition;
            private int effectIndex;
            private String effectName;
            private String tabName;
            /**
             * Set by callers after a capture; while it is null, trackShare adds no
             * firebaseMediaName.
             */
            public File file;

            public EventParams(Context context) {
                // The application context is kept so the EventParams, which live as long as Events,
                // does not hold an Activity.
                this.context = context.getApplicationContext();

                // These values live in their own analytics preferences file, apart from the app
                // settings.
                prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
                try {
                    // Enum.valueOf throws on a null name, so on first launch, or if any one key is
                    // missing or unreadable, every field falls back to the defaults below
                    // together.
                    captureSource = ContentSource.valueOf(prefs.getString("captureSource",null));
                    captureFormat = MediaType.valueOf(prefs.getString("captureFormat",null));
                    cameraPosition = CameraPosition.valueOf(prefs.getString("cameraPosition",null));
                    effectIndex = prefs.getInt("effectIndex", 0);
                    effectName = prefs.getString("effectName", "undef");
                    tabName = prefs.getString("tabName", "undef");
                } catch (Exception e) {
                    // These match the defaults used when a key is absent, so a reset looks like a
                    // first launch.
                    captureSource = ContentSource.UNDEFINED;
                    captureFormat = MediaType.UNDEFINED;
                    cameraPosition = CameraPosition.UNDEFINED;
                    effectIndex  = 0;
                    effectName  = "undef";
                    tabName  = "undef";
                }
            }

            /**
             * Returns this so a caller can chain setEffectName; the other setters return nothing.
             */
            public EventParams setEffectIndex(int effectIndex) {
                this.effectIndex = effectIndex;
                // apply() writes asynchronously. The in-memory field is updated first, so reads in
                // this process see the new value at once.
                prefs.edit().putInt("effectIndex", effectIndex).apply();
                return this;
            }

            public EventParams setEffectName(String effectName) {
                this.effectName = effectName;
                prefs.edit().putString("effectName", effectName).apply();
                return this;
            }

            /**
             * The argument must not be null, since name() is called on it for the stored value.
             */
            public void setCameraPosition(CameraPosition cameraPosition) {
                this.cameraPosition = cameraPosition;
                prefs.edit().putString("cameraPosition", cameraPosition.name()).apply();
            }

            public void setCaptureFormat(MediaType captureFormat) {
                this.captureFormat = captureFormat;
                prefs.edit().putString("captureFormat", captureFormat.name()).apply();
            }

            public void setCaptureSource(ContentSource captureSource) {
                this.captureSource = captureSource;
                prefs.edit().putString("captureSource", captureSource.name()).apply();
            }

            public void setTabName(String tabName) {
                this.tabName = tabName;
                prefs.edit().putString("tabName", tabName).apply();
            }
        }

        /**
         * Created on the first getStore and then kept for the life of the process, since INSTANCE
         * is never replaced.
         */
        private volatile EventParams store;

        private Events() {
        }

        /**
         * Double-checked creation relies on the volatile field, so other threads see a fully built
         * EventParams. The context passed on later calls is ignored.
         */
        public EventParams getStore(Context context) {
            if (store == null) {
                // The lock is the EventParams class object, not this Events instance.
                synchronized (EventParams.class) {
                    if (store == null) {
                        store = new EventParams(context);
                    }
                }
            }
            return store;
        }

        /**
         * For example, 2 gives instagram, and 7 (NONE) gives undef, the same as an unknown id.
         */
        public String getShareTargetName(int shareTarget) {
            switch (shareTarget) {
                case ShareChannel.FACEBOOK: return "facebook";
                case ShareChannel.INSTAGRAM: return "instagram";
                case ShareChannel.FBMESSENGER: return "fbmsger";
                case ShareChannel.SNAPCHAT: return "snapchat";
                case ShareChannel.COMMON: return "common";
                case ShareChannel.SAVE: return "save";
                default: return "undef";
            }
        }

        /**
         * Example: 1 with a signed-in user that has an email gives google; 2 with a null user
         * gives fb_no_email.
         */
        public String getAccountType(int accountType, FirebaseUser firebaseUser) {

            // All three checks must pass. A null user, or a non-empty email on an anonymous user, both
            // count as no email.
            boolean emailExists = (firebaseUser != null && !firebaseUser.isAnonymous() && !TextUtils.isEmpty(firebaseUser.getEmail()));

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
        public String describeBoolean(Boolean value) {
            return value != null ? (value ? "yes" : "no") : "undef";
        }

        /**
         * The GA hit has an empty label and value 1, and the Firebase event carries no parameters.
         */
        public void trackEvent(String action) {
            sendAction(action, "", 1);
            logEvent(action, null);
        }

        /**
         * The tab name is the GA label and also a Firebase parameter, with byUser sent as the
         * strings true or false.
         */
        public void trackTabChange(String tabName, boolean byUser) {
            sendAction("tab_change", tabName, 1);

            HashMap<String, String> params = new HashMap<>(2);
            params.put("tab_name", tabName);
            params.put("by_user", byUser ? "true" : "false");
            logEvent("tab_change", params);
        }

        /**
         * The screen-exit timer starts here, so trackScreenExit reports the time spent since this
         * call.
         */
        public void trackScreenView(String screenName) {
            if (gaTracker != null) {
                // The screen name is set on the tracker itself, so it also stays attached to later
                // hits from that tracker.
                gaTracker.set("&cd", screenName);
                gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            String key = "screen_enter_" + screenName;
            // Example: screen main gives screen_enter_main now and a timed screen_exit_main later.
            logEvent(key, null);

            key = "screen_exit_" + screenName;
            startTimer(key);
        }

        /**
         * Must get the exact name used in trackScreenView, since the timer key is rebuilt from it.
         */
        public void trackScreenExit(String screenName) {
            String key = "screen_exit_" + screenName;
            endTimer(key);
        }

        public void logMediaUpload(String description) {
            // Example: description photo gives the Firebase event upload_media_photo and the same
            // GA action.
            trackEvent("upload_media_" + description);
        }

        public void logFileUpload(String description) {
            trackEvent("upload_file_" + description);
        }

        public void trackCameraPosition(CameraPosition cameraPosition, boolean byUser) {
            String cameraPositionName;
            // A null position would throw here, since switching on a null enum fails.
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
            // The byUser flag becomes the GA label, so GA sees by_user or not_by_user under one
            // action.
            sendAction(event, byUser ? "by_user" : "not_by_user", 1);

            HashMap<String, String> params = new HashMap<>(1);
            params.put("by_user", byUser ? "true" : "false");
            logEvent(event, params);
        }

        /**
         * The index doubles as the GA event value and the effect name as its label; trackShare
         * also routes its capture key through here.
         */
        public void trackEffectSelect(String eventName, int index, String effectName, String tabName) {
            sendAction(eventName, effectName, index);

            HashMap<String, String> params = new HashMap<>(3);
            params.put("effect_index", Integer.toString(index));
            params.put("effect_name", effectName);
            params.put("tabName", tabName);

            logEvent(eventName, params);
        }

        public void logEffectSelectCount(int count, String tabName) {
            // Here the GA value is the count itself, not 1.
            sendAction("effects_select_count", tabName, count);

            HashMap<String, String> params = new HashMap<>(2);
            params.put("count", Integer.toString(count));
            params.put("tab_name", tabName);

            // The event is sent as unique, so each count and tab pair is reported at most once per
            // process.
            track("effects_select_count", params, EnumSet.of(Target.ALL), true);
        }

        public void sendAction(String action, String name, int value) {
            // This is a no-op until initGoogleAnalytics has created the tracker.
            if (gaTracker != null) {
                // Every GA event goes under the category Action, with name as its label and value
                // as its value.
                gaTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).setLabel(name).setValue(value).build());
            }
        }

        /**
         * Reports once per process whether a share channel's app is installed.
         */
        public void trackShareAvailable(int shareChannel, boolean available) {
            HashMap<String, String> params = new HashMap<>(1);
            // The boolean is boxed, so describeBoolean gives only yes or no here.
            params.put("available", describeBoolean(available));
            // Example: FACEBOOK and true send shr_avail_facebook with available yes once; a later
            // false has a new unique key and is also sent once.
            track("shr_avail_" + getShareTargetName(shareChannel), params, EnumSet.of(Target.ALL), true);
        }

        public void logUploadConsent(Context context, Boolean allowed, Boolean sourceCountryBlacklisted) {

            // With no context the country and checkbox settings cannot be read, so nothing is
            // logged.
            if (context == null) {
                return;
            }

            // Country allowed is inverted so the parameter reads as blacklisted.
            boolean targetCountryBlacklisted = !AppSettings.isCountryAllowed(context);
            boolean upload3rdPartyUnchecked = AppSettings.isUploadCheckboxOff(context);
            String key = "captured_data_upload";
            // Four booleans go out as yes, no or undef; allowed and sourceCountryBlacklisted may
            // be null and then give undef.
            HashMap<String, String> params = new HashMap<>();
            params.put("allowed", describeBoolean(allowed));
            params.put("blacklisted_country", describeBoolean(targetCountryBlacklisted));
            params.put("blacklisted_country_on_upload", describeBoolean(sourceCountryBlacklisted));
            params.put("check_box_off", describeBoolean(upload3rdPartyUnchecked));
            // This value is always "undef" here.
            params.put("firebase_switch_off", "undef");

            logEvent(key, params);
        }

        /**
         * Reports a saved or shared picture with what the store holds about its capture and effect.
         */
        public void trackContent(ContentAction contentAction, EventParams store) {
            // Locale.ROOT keeps the lowercase name, content_save or content_share, independent of
            // the device language.
            String key = "content_" + contentAction.name().toLowerCase(Locale.ROOT);
            sendAction(key, store.effectName, store.effectIndex);

            // The three capture enums are sent by constant name, such as CAMERA or UNDEFINED.
            HashMap<String, String> params = new HashMap<>(6);
            params.put("capture_source", store.captureSource.name());
            params.put("capture_format", store.captureFormat.name());
            params.put("camera_position", store.cameraPosition.name());
            params.put("effect_index", Integer.toString(store.effectIndex));
            params.put("effect_name", store.effectName);
            params.put("tabName", store.tabName);
            logEvent(key, params);
        }

        public void trackShare(int shareTarget, String filterName, EventParams store) {
            // Only SAVE counts as a save. Every other target, including NONE, is logged as a
            // share.
            int actionType = (ShareChannel.SAVE == shareTarget ? ActionType.SAVE : ActionType.SHARE);
            // The key is built in three parts: action, format and source.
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

            // Only the camera source adds a lens position; gallery content never does.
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

            // The capture key goes out with the effect index, name and tab as both a GA event and
            // a Firebase event.
            trackEffectSelect(key, store.effectIndex, store.effectName, store.tabName);

            // A second event follows, such as "shr_facebook". NONE and unknown targets give
            // "shr_undef" and the export action "share_undef".
            key = "shr_" + getShareTargetName(shareTarget);

            // The shr_ key reuses the effect name and index as GA label and value.
            sendAction(key, store.effectName, store.effectIndex);

            HashMap<String, String> params = new HashMap<>(4);
            // The filterName argument is reported under the result key.
            params.put("result", filterName);
            params.put("effect_index", Integer.toString(store.effectIndex));
            // TextUtils.isEmpty is also true for null, so a null name is sent as empty.
            params.put("effect_name", TextUtils.isEmpty(store.effectName) ? "empty" : store.effectName);
            params.put("tabName", TextUtils.isEmpty(store.tabName) ? "empty" : store.tabName);

            String exportAction;
            switch (shareTarget) {
                case ShareChannel.FACEBOOK: exportAction = "share_facebook"; break;
                case ShareChannel.FBMESSENGER: exportAction = "share_fb_messenger"; break;
                case ShareChannel.INSTAGRAM: exportAction = "share_instagram"; break;
                case ShareChannel.SNAPCHAT: exportAction = "share_snapchat"; break;
                case ShareChannel.COMMON: exportAction = "share_common"; break;
                case ShareChannel.SAVE: exportAction = "save"; break;
                default: exportAction = "share_undef"; break;
            }
            params.put("export_action", exportAction);

            String firebaseMediaName = null;
            // The current Firebase user is read at call time, not stored on the tracker.
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            // The media name is added only when a user is signed in and a file has been set on the
            // store.
            if (firebaseUser != null && store.file != null) {
                // forFile builds owner/filename, where owner is the email or anonymous.
                firebaseMediaName = AnalyticTracker.forFile(store.context, firebaseUser, store.file.getName()).mediaName;
            }
            if (!TextUtils.isEmpty(firebaseMediaName)) {
                params.put("firebaseMediaName", firebaseMediaName);
            }

            logEvent(key, params);
        }

    }

    /**
     * Built with the class, so getInstance needs no locking.
     */
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    /**
     * Static state guarded by the class lock of nextUniqueTime.
     */
    private static long lastTimestamp = 0;

    /**
     * Grows by one per distinct unique event and is searched linearly on each unique track call.
     */
    private ArrayList<String> sentEvents = new ArrayList<String>(5);
    /**
     * One running timer per key; endTimer removes it.
     */
    private HashMap<String, Timer> timers = new HashMap<String, Timer>(5);

    /**
     * Null until the first onResume; track and endTimer skip Firebase while it is null.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Null until initGoogleAnalytics; sendAction and trackScreenView skip GA while it is null.
     */
    private Tracker gaTracker;


    /**
     * Public entry for the app's event helpers; it shares this tracker's state.
     */
    public Events events = new Events();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null until initGoogleAnalytics has run for this tracker.
     */
    public static Tracker getGaTracker(AnalyticsTracker analytics) {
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

    private AnalyticsTracker() {
    }

    public synchronized void onResume(Activity activity) {
        // Each resume refreshes the Firebase handle; events tracked before the first resume are
        // not sent to Firebase.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public synchronized void initGoogleAnalytics(Context context) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        // The tracker is created only once. Later calls leave the existing tracker in place.
        if (gaTracker == null) {
            gaTracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
        }
    }

    /**
     * Starting a timer under a key that is already running replaces it, so the later start time
     * wins.
     */
    public synchronized void startTimer(String key) {
        // nextUniqueTime keeps start times strictly increasing across timers, even within one
        // millisecond.
        Timer timer = new Timer();
        timer.key = key;
        timer.startTime = nextUniqueTime();
        timers.put(key, timer);
    }

    public void logEvent(String key, HashMap<String, String> params) {
        // Not unique, so identical calls are each sent.
        track(key, params, EnumSet.of(Target.ALL), false);
    }

    public synchronized void track(String key, HashMap<String, String> params, EnumSet<Target> targets, boolean unique) {

        // Unique events are sent only once per key and parameter values.
        if (unique) {
            // Example: key shr_avail_facebook with available yes gives shr_avail_facebook_yes;
            // only values join the key, not parameter names.
            String uniqueKey = key;
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    uniqueKey += "_" + param.getValue();
                }
            }
            // A repeat returns here with nothing sent.
            if (sentEvents.contains(uniqueKey)) {
                return;
            }
            // The key is recorded before dispatch, so a unique event raised before onResume is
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
                        // Every value goes in as a string parameter, whatever it holds.
                        bundle.putString(param.getKey(), param.getValue());
                    }
                }

                firebaseAnalytics.logEvent(key, bundle);
            }
        }
    }

    public synchronized void onPause() {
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

            // Without Firebase the timed event is lost, yet the timer below is still removed.
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(key, bundle);
            }
            timers.remove(key);
        } else {
            // logEvent is not unique, so each unmatched end sends another plain event.
            logEvent(key, null);
        }
    }

    /**
     * Start record for one timed event, kept in timers.
     */
    private final class Timer {
        String key;
        long startTime;
    }
}

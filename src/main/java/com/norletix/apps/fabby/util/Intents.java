package com.norletix.apps.fabby.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.norletix.apps.fabby.ui.ProcessActivity;
import com.norletix.apps.fabby.ui.SettingsActivity;
import com.fabby.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Boilerplate to start activities in Android.
 */
public final class Intents {

    /**
     * Lets the user pick one image from the external MediaStore images.
     */
    public static Intent pickImageIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Create a "chooser" via Intent.createChooser() for the given initialIntent. The
     * initial intents parameter is used to keep this app itself from showing
     * up in the chooser dialog.
     *
     * @param context       the context to use
     * @param initialIntent the initial intent to present to the share chooser
     * @return a properly configured share intent chooser
     */
    public static Intent createShareIntent(Context context, Intent initialIntent) {
        // On API 23+ this app is kept out of the chooser by listing explicit per-activity intents
        // instead of the implicit one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && initialIntent.getPackage() == null) {
            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(initialIntent, 0);
            List<Intent> targetedIntents = new ArrayList<>();
            final String myPackage = context.getPackageName();
            for (ResolveInfo resInfo : resInfos) {
                final ActivityInfo activityInfo = resInfo.activityInfo;
                if (!myPackage.equals(activityInfo.packageName)) {
                    // The copy keeps action, data, type and extras; only the target component
                    // differs.
                    Intent targetedShare = new Intent(initialIntent);
                    targetedShare.setClassName(activityInfo.packageName, activityInfo.name);
                    targetedIntents.add(targetedShare);
                }
            }
            if (targetedIntents.size() > 0) {
                // The first target becomes the chooser's main intent and the rest go into
                // EXTRA_INITIAL_INTENTS, so none is listed twice.
                Intent chooserIntent = Intent.createChooser(
                        targetedIntents.remove(0),
                        context.getString(R.string.share));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[0]));
                return chooserIntent;
            } else {
                // no target outside this app was found
                return initialIntent;
            }
        } else {
            // only applied above API 22 and for intents without an explicit package
            return initialIntent;
        }
    }

    public static Intent processImageIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, ProcessActivity.class);
        // The extra key is a plain literal; the reading side must use the same string.
        intent.putExtra("extra.gallery_image_uri", imageUri);
        return intent;
    }

    /**
     * Starts processing of the camera image.
     *
     * @param context the context
     */
    public static void processCameraIntent(Context context) {
        Intent intent = new Intent(context, ProcessActivity.class);
        // The action string marks a camera request; no image uri is attached.
        intent.setAction("com.fabby.android.PROCESS_CAMERA_IMAGE");
        context.startActivity(intent);
    }

    /**
     * Open the "settings" activity.
     *
     * @param context the context to open in
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }
}

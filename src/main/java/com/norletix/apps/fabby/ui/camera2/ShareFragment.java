/*
 * Lets the user save the engine's result image to the gallery or send it through one of four share
 * buttons, each action counted and logged before a background task does the file work. Share and
 * save claim the same busy flag, so only one task runs at a time, and that task releases the flag
 * in onPostExecute. The share path writes the image once and reuses the scanned URI until onStop
 * clears it. A ShareDoneEvent follows each counted action, either on the next onResume or one
 * second after a successful save.
 */
package com.norletix.apps.fabby.ui.camera2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norletix.apps.fabby.AppConfig;
import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.impl.ShareDoneEvent;
import com.norletix.apps.fabby.ui.widget.ShareButton;
import com.norletix.apps.fabby.util.Intents;
import com.norletix.apps.fabby.util.MediaStoreUtils;
import com.fabby.android.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareFragment extends BaseLayoutFragment
        implements View.OnClickListener, ShareButton.ShareListener {
  private static final String TAG = ShareFragment.class.getSimpleName();

  /**
   * Lock to prevent back-to-back operations.
   */
  AtomicBoolean busy = new AtomicBoolean(false);

  /**
   * Cached share URI for the current resulting photo.
   */
  private Uri cachedUri;
  /**
   * Main-thread handler created in onViewCreated; the save task uses it to post onShareDone one
   * second after the confirmation toast appears.
   */
  private Handler handler;
  /**
   * Set by recordShare and cleared by onShareDone, so each counted share or save yields at most
   * one ShareDoneEvent.
   */
  private boolean shareRecorded = false;

  /**
   * Increments the stored share counter by reading the current value through AppConfig and writing
   * count plus one, so 4 becomes 5; apply() commits asynchronously. It runs before the background
   * task, so a share or save that later fails is still counted and still arms shareRecorded.
   */
  private void recordShare() {
    final Context context = getContext();
    final int count = AppConfig.getSharesCount(context);
    context.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE)
            .edit()
            .putInt("pref-shares-count", count + 1)
            .apply();

    shareRecorded = true;
  }

  /**
   * Posts ShareDoneEvent only if a share was recorded since the last call. The flag is cleared
   * before posting, so repeated calls post one event per recorded share.
   */
  final void onShareDone() {
    if (shareRecorded) {
      shareRecorded = false;
      BusManager.instance.post(new ShareDoneEvent());
    }
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    handler = new Handler();

    final TextView shareText = (TextView) view.findViewById(R.id.shareText);
    final String sentence = getString(R.string.please__tag__fabby_in_a_post);
    final String tag = getString(R.string.app_copyright_tag).toUpperCase();
    // The lower-case tag inside the sentence is replaced by its upper-case form so indexOf below
    // can find it. If the sentence holds the tag in any other casing, index is -1 and the text is
    // shown without bold.
    final String text = sentence.replace(tag.toLowerCase(), tag);
    final SpannableString spanned = new SpannableString(text);
    final int index = text.indexOf(tag);
    if (index >= 0) {
      final StyleSpan style = new StyleSpan(Typeface.BOLD);
      // Bolds exactly the tag: for text "tag #ABC now" and tag "#ABC" the span covers 4 to 8.
      spanned.setSpan(style, index, index + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    shareText.setText(spanned);

    // Bind events.
    view.findViewById(R.id.saveButton)
            .setOnClickListener(this);
    // Each share button is tagged with its ShareTarget so onShare can pick the analytics channel.
    // Its enabled state, which ShareButton clears when the target package is missing, is logged as
    // that channel's availability.
    final ShareButton facebookShareButton = (ShareButton) view.findViewById(R.id.facebookShareButton);
    facebookShareButton.setTag(ShareTarget.FACEBOOK);
    facebookShareButton.setShareListener(this);
    AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
    events.trackShareAvailable(AnalyticsTracker.ShareChannel.FACEBOOK, facebookShareButton.isEnabled());
    final ShareButton instagramShareButton = (ShareButton) view.findViewById(R.id.instagramShareButton);
    instagramShareButton.setTag(ShareTarget.INSTAGRAM);
    instagramShareButton.setShareListener(this);
    events.trackShareAvailable(AnalyticsTracker.ShareChannel.INSTAGRAM, instagramShareButton.isEnabled());
    final ShareButton messengerShareButton = (ShareButton) view.findViewById(R.id.messengerShareButton);
    messengerShareButton.setTag(ShareTarget.FBMESSENGER);
    messengerShareButton.setShareListener(this);
    events.trackShareAvailable(AnalyticsTracker.ShareChannel.FBMESSENGER, messengerShareButton.isEnabled());
    final ShareButton otherShareButton = (ShareButton) view.findViewById(R.id.otherShareButton);
    otherShareButton.setTag(ShareTarget.COMMON);
    otherShareButton.setShareListener(this);
    events.trackShareAvailable(AnalyticsTracker.ShareChannel.COMMON, otherShareButton.isEnabled());
  }

  @Override
  public final void onShare(ShareButton button, Intent intent) {
    // Only the caller that flips busy from false to true proceeds; taps while a share or save task
    // is still running are dropped until that task's onPostExecute resets the flag.
    if (busy.compareAndSet(false, true)) {
      recordShare();
      AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
      AnalyticsTracker.Events.EventParams params = events.getStore(getContext());
      // Maps the tag set in onViewCreated to its analytics channel; every channel is logged with
      // the same "undef" label.
      ShareTarget tag = (ShareTarget) button.getTag();
      switch (tag) {
        case FACEBOOK:
          events.trackShare(AnalyticsTracker.ShareChannel.FACEBOOK, "undef", params);
          break;
        case INSTAGRAM:
          events.trackShare(AnalyticsTracker.ShareChannel.INSTAGRAM, "undef", params);
          break;
        case FBMESSENGER:
          events.trackShare(AnalyticsTracker.ShareChannel.FBMESSENGER, "undef", params);
          break;
        case COMMON:
          events.trackShare(AnalyticsTracker.ShareChannel.COMMON, "undef", params);
          break;
      }
      // The task completes the button's ACTION_SEND intent with the image URI before the intent is
      // started.
      new ShareImageTask(intent).execute();
    }
  }

  @Override
  public final int getLayoutResId() {
    return R.layout.view_share_controls;
  }

  @Override
  public void onClick(View v) {
    // Only the save button is registered with this listener. It shares the busy flag with onShare,
    // so saving and sharing exclude each other.
    switch (v.getId()) {
      case R.id.saveButton:
        if (busy.compareAndSet(false, true)) {
          recordShare();
          AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
          AnalyticsTracker.Events.EventParams params = events.getStore(getContext());
          events.trackShare(AnalyticsTracker.ShareChannel.SAVE, "undef", params);
          new SaveImageTask().execute();
        }
        break;
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Coming back from the activity started by a share resumes the fragment, which posts the
    // pending ShareDoneEvent here.
    onShareDone();
  }

  @Override
  public final void onStop() {
    super.onStop();
    // Dropping the cached URI makes the next share after the fragment stops write and scan a fresh
    // gallery file.
    cachedUri = null;
  }

  /**
   * Saves the picture stored in the {@linkplain CoreEngine} to the gallery in a background thread.
   */
  private final class SaveImageTask extends AsyncTask<Void, Void, File> {
    @Override
    protected final File doInBackground(Void... voids) {
      File file = null;

      // A null result bitmap or a null context skips the save and returns null, which
      // onPostExecute shows as the error snackbar; an IOException does the same.
      final Bitmap bitmap = CoreEngine.getResultBitmap();
      if (bitmap != null) {
        try {
          final Context context = getContext();
          if (context != null) {
            // Save to gallery and scan that image.
            file = MediaStoreUtils.saveToGallery(bitmap);
            // The scan runs without a callback and is not awaited. Saving never reads or updates
            // cachedUri, so saving and then sharing writes two gallery files.
            MediaScannerConnection.scanFile(context,
                    new String[]{
                            file.toString()
                    }, null, null);
          }
        } catch (IOException e) {
          e.toString();
        }
      }

      return file;
    }

    @Override
    protected final void onPostExecute(File file) {
      AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
      // Logged on every completion, whether or not the save succeeded and whether or not the
      // fragment is still attached.
      events.trackContent(AnalyticsTracker.ContentAction.SAVE, events.getStore(getContext()));

      if (isAdded()) {
        // Only do something on the UI thread if the fragment is still active.

        if (file != null) {
          // Show a confirmation message.
          final FragmentActivity activity = getActivity();
          final String message = getString(R.string.saved);
          // The toast uses a custom inflated view centered on screen rather than the default toast
          // layout.
          final View toastView = LayoutInflater.from(activity).inflate(R.layout.view_toast, null);
          ((TextView) toastView.findViewById(R.id.text)).setText(message);

          final Toast toast = new Toast(activity);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.setDuration(Toast.LENGTH_SHORT);
          toast.setView(toastView);
          toast.show();

          // Hide the confirmation after a second.
          new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
              toast.cancel();
            }
          }, 1000);

          // Posts the ShareDoneEvent for this save one second later, through the fragment's
          // handler.
          handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
              onShareDone();
            }
          }, 1000);

        } else {
          // Show a disappearing message about the error.
          Snackbar.make(ShareFragment.this.getView(),
                  R.string.app_error_picture_save, Snackbar.LENGTH_LONG).show();
        }
      }

      // Released on every path, including failure and detachment, so the buttons never stay
      // locked.
      busy.set(false);
    }
  }

  /**
   * Shares the picture stored in the {@linkplain CoreEngine} from a background thread.
   */
  private final class ShareImageTask extends AsyncTask<Void, Void, Uri> {
    /**
     * Share intent for the sharing photo action.
     */
    private Intent intent;

    /**
     * Keeps the button's intent; doInBackground fills it and may replace it before onPostExecute
     * starts it.
     */
    public ShareImageTask(final Intent shareIntent) {
      super();

      this.intent = shareIntent;
    }

    @Override
    protected final Uri doInBackground(Void... voids) {
      Uri uri = null;
      // Without an activity the task does nothing and returns null, so no activity is started.
      if (getActivity() != null) {
        // Only a share with no cached URI writes and scans the bitmap; later shares reuse
        // cachedUri without touching the bitmap.
        if (cachedUri == null) {
          // Get the result bitmap to share.
          final Bitmap bitmap = CoreEngine.getResultBitmap();
          if (bitmap != null) {
            try {
              final Context context = getContext();
              if (context != null) {
                // Save to gallery and scan that image.
                final File file = MediaStoreUtils.saveToGallery(bitmap);

                final MediaStoreUtils.ScanListener scanListener =
                        new MediaStoreUtils.ScanListener();
                MediaScannerConnection.scanFile(context,
                        new String[]{
                                file.toString()
                        }, null, scanListener);
                // The URI read from the scan listener becomes both the shared URI and the cache
                // entry.
                uri = scanListener.awaitUri();
              }
            } catch (IOException e) {
              // A save failure leaves the URI null: nothing is shared, and the next share tries the
              // save again.
              e.printStackTrace();
            }
          }
          cachedUri = uri;
        } else {
          uri = cachedUri;
        }

        if (uri != null) {
          // Attaches the image as the stream and sets its type. It also grants read access to the
          // content URI so the receiving activity can open it.
          intent.putExtra(Intent.EXTRA_STREAM, uri);
          intent.setType("image/jpeg");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

          // The intent that onPostExecute starts is the one returned by createShareIntent, not the
          // button's original intent.
          intent = Intents.createShareIntent(getActivity(), intent);
        }
      }
      return uri;
    }

    @Override
    protected final void onPostExecute(Uri uri) {
      AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
      events.trackContent(AnalyticsTracker.ContentAction.SHARE, events.getStore(getContext()));

      // Starts only when a URI exists and the fragment is attached. An ActivityNotFoundException,
      // thrown when no activity handles the intent, is ignored.
      if (uri != null && isAdded()) {
        // Share the image.
        try {
          ShareFragment.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          e.toString();
        }
      }

      // Released on every path so the next tap can proceed.
      busy.set(false);
    }
  }

  /**
   * Share targets.
   */
  private enum ShareTarget {
    /**
     * Each constant is stored as a share button's tag and matched one to one with an analytics
     * channel in onShare.
     */
    FACEBOOK,
    INSTAGRAM,
    FBMESSENGER,
    COMMON
  }
}

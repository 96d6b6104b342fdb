/*
 * Shows a star-rating dialog whose subtitle and main button change with the chosen rating. Five
 * stars offers to open the store listing; fewer stars offers a feedback email with the OS level
 * and install time. Each path tracks analytics events and, when the launched activity starts,
 * marks the app as rated or reviewed through AppConfig. show replaces any existing instance under
 * the same tag, and onRatingChanged sets up the main button again through DialogButtons each time
 * the rating moves.
 */
package com.norletix.apps.fabby.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norletix.apps.fabby.AppConfig;
import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.util.DialogButtons;
import com.fabby.android.R;

import java.util.HashMap;

public class RateDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener {
  final static String TAG = RateDialog.class.getSimpleName();

  /**
   * Latest rating, read later for the email subject.
   */
  float rating;
  private TextView subtitleView;
  private View dialogView;

  public static void show(FragmentManager supportFragmentManager) {
    // Remove a previous rate dialog before adding a new one
    Fragment rateDialog = supportFragmentManager.findFragmentByTag("rate-dialog");
    FragmentTransaction ft = supportFragmentManager.beginTransaction();
    if (rateDialog != null) {
      ft.remove(rateDialog);
    }
    RateDialog dialogFragment = new RateDialog();
    ft.add(dialogFragment, "rate-dialog");
    ft.commit();
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    dialogView = inflater.inflate(R.layout.fragment_rate_dialog, container, false);

    subtitleView = (TextView) dialogView.findViewById(R.id.rateSubTitle);

    RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.rateRatingBar);
    ratingBar.setOnRatingBarChangeListener(this);

    dialogView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        AnalyticsTracker.getInstance().events.trackEvent("rateapp_cancel");

        dismiss();
      }
    });
    // The main button is set up again in onRatingChanged once a rating is picked.
    DialogButtons.setupDialogButtons(dialogView, null, null);

    // Counted only on first creation, not when the view is rebuilt from saved state.
    if (savedInstanceState == null) {
      AnalyticsTracker.getInstance().events.trackEvent("rateapp_enter");
    }

    return dialogView;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
  }

  @Override
  public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    this.rating = rating;
    // Five stars leads to the store; anything below leads to the email path.
    if (rating >= 5) {
      subtitleView.setText(R.string.rate_alert_five_star_message);
      DialogButtons.setupDialogButtons(dialogView, getString(R.string.rate_the_app), new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
          // Opens the store outside this app's history, using NEW_DOCUMENT on Lollipop and later
          // and NEW_TASK before it.
          marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
          } else {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          }
          // The app is marked as rated and the gostore event is sent only if startActivity does
          // not throw, e.g. when no app handles market links; the dialog closes either way.
          try {
            startActivity(marketIntent);
            AppConfig.markRatedOrReviewed(getActivity());
            AnalyticsTracker.getInstance().events.trackEvent("rateapp_gostore");
          } catch (Exception e) {
          }
          dismiss();
        }
      });
    } else {
      // Ratings from 4 up to just under 5 get their own message and lower ones the general one,
      // e.g. 4.5 picks the four-star text.
      boolean above4 = rating >= 4;
      int resId = above4 ? R.string.rate_alert_four_star_message
          : R.string.rate_alert_less_than_four_star_message;
      subtitleView.setText(getString(resId));
      DialogButtons.setupDialogButtons(dialogView, getString(R.string.leave_a_review), new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          final Context mContext = getActivity();
          String details = "";
          try {
            // The install time goes into the body when the package lookup succeeds; otherwise
            // details stays empty.
            long installTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
            details += "Install Time : " + DateUtils.formatDateTime(mContext, installTime, 0) + "\n";
          } catch (PackageManager.NameNotFoundException e) {
          }

          // The subject carries the raw float rating, e.g. 3.5.
          final String subject = getString(R.string.rating_just_rated) + ": " + RateDialog.this.rating;
          final String mailBody = "OS : Android " + Build.VERSION.SDK_INT
              + "\n" + "Version : com.fabby.android 1.0.5"
              + "\n" + details
              + "\n";

          final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

          // Subject and body are URI-encoded into a mailto link, so ACTION_SENDTO is handled by
          // mail apps.
          emailIntent.setData(Uri.parse(
              new StringBuilder("mailto:")
                  .append(Uri.encode("feedback@support.example"))
                  .append("?subject=" + Uri.encode(subject))
                  .append("&body=")
                  .append(Uri.encode(mailBody))
                  .toString()
          ));

          // result is yes when a mail app started and no when startActivity threw; it is sent both
          // as an action and as a logged event.
          String result;
          try {
            startActivity(emailIntent);
            AppConfig.markRatedOrReviewed(mContext);
            result = "yes";
          } catch (Exception e) {
            result = "no";
          }
          final AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
          events.sendAction("rateapp_gomail", result, 1);
          HashMap<String, String> stringMap = new HashMap<>(1);
          stringMap.put("result", result);
          AnalyticsTracker.getInstance().logEvent("rateapp_gomail", stringMap);
          dismiss();
        }
      });
    }
    {
      // Truncates and clamps the rating to 1..5 for the event name, e.g. 3.5 gives rateapp_star_3
      // and 0 gives rateapp_star_1.
      int eventId = (int) rating;
      if (eventId > 5) eventId = 5;
      else if (eventId <= 0) eventId = 1;

      final AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
      events.trackEvent("rateapp_star_" + eventId);
    }
  }
}

/*
 * Entry point for images opened or shared from other apps: it takes the URI from the intent data,
 * or from EXTRA_STREAM when the action is ACTION_SEND. It forwards images from any other source to
 * processing, and it always finishes without a screen of its own.
 */
package com.norletix.apps.fabby.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.util.Intents;

public class ViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Uri uri = null;
        // Intent data takes priority; EXTRA_STREAM is only read when there is no data and the
        // action is a send.
        if (intent.getData() != null) {
            uri = intent.getData();
        } else {
            if (intent.hasExtra(Intent.EXTRA_STREAM)
                    && Intent.ACTION_SEND.equals(intent.getAction())) {
                uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            }
        }

        // Nothing to process, such as a shared text: the screen only closes.
        if (uri == null) {
            finish();
            return;
        }

        // A content URI under the app's own authority is not forwarded; file URIs and content from
        // other authorities go to processing.
        if (!"file".equals(uri.getScheme()) && "content".equals(uri.getScheme())
                && "com.fabby.android".equals(uri.getAuthority())) {
            // image served by this app's own provider
        } else {
            // external image: hand it over for processing
            final Intent processIntent = Intents.processImageIntent(this, uri);
            startActivity(processIntent);
        }
        // Reached on both branches, so the activity never stays open.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("import");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("import");
    }
}

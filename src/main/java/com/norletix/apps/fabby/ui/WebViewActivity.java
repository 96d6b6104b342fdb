/*
 * Shows a bundled text asset in a WebView, the acknowledgements for their action and the terms for
 * anything else, with a back button that finishes. It records the "tos" screen view and exit on
 * start and stop.
 */
package com.norletix.apps.fabby.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.fabby.android.R;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        final WebView view = (WebView) findViewById(R.id.webView);
        // File access and JavaScript are turned off; the android_asset URL below still loads with
        // file access disabled.
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setJavaScriptEnabled(false);

        final Intent intent = getIntent();
        String filePath = "file:///android_asset/";
        // Any other action, or none, falls to the terms file.
        if ("com.fabby.android.ACTION_SHOW_ACKNOWLEDGEMENTS".equals(intent.getAction())) {
            filePath += "fabby-acknowledgements.txt";
        } else {
            // default - terms
            filePath += "fabby-terms.txt";
        }
        view.loadUrl(filePath);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("tos");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("tos");
    }
}

/*
 * Settings menu with cancel, acknowledgements and terms buttons, where the last two open
 * WebViewActivity with an action that picks the text shown. A long press on the root layout sends
 * a plain text technical report built from AppInfo through the system share chooser. It records
 * the "menu" screen view and exit on start and stop.
 */
package com.norletix.apps.fabby.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.analytic.AppInfo;
import com.fabby.android.R;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.cancelButton).setOnClickListener(this);

        ((TextView) findViewById(R.id.acknowledgementsButton)).setText("Release by Jordan Sample");
        findViewById(R.id.acknowledgementsButton).setOnClickListener(this);

        findViewById(R.id.termsButton).setOnClickListener(this);

        final View view = findViewById(R.id.rootLayout);
        // long press shares a technical report as plain text
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final Context context = SettingsActivity.this;
                // The report body is whatever AppInfo's toString returns, prefixed by a fixed
                // line.
                final String report = AppInfo.getInstance().toString();

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        "Fabby application report could help us to resolve problem\n\n" + report);
                intent.putExtra(Intent.EXTRA_SUBJECT, "[android] Technical report");
                // Started with ACTION_SEND and text/plain, so any app that accepts shared text can
                // receive it.
                context.startActivity(intent);

                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.cancelButton: {
                finish();
                break;
            }
            case R.id.acknowledgementsButton: {
                final Intent intent = new Intent(this, WebViewActivity.class);
                // WebViewActivity shows the acknowledgements only for this action and the terms
                // for any other.
                intent.setAction("com.fabby.android.ACTION_SHOW_ACKNOWLEDGEMENTS");
                startActivity(intent);
                break;
            }
            case R.id.termsButton: {
                final Intent intent = new Intent(this, WebViewActivity.class);
                intent.setAction("com.fabby.android.ACTION_SHOW_TERMS");
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("menu");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("menu");
    }
}

/*
 * Shows the notice layout and waits for the accept button; there is no decline path here, so
 * leaving the screen stores nothing.
 */
package com.norletix.apps.fabby.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.norletix.apps.fabby.AppSettings;
import com.fabby.android.R;

/**
 * First-run notice. Accepting stores the choice and opens the live or photo screen, as the
 * extra from LaunchActivity says.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored first, so isPrivacyAccepted is already true when the next screen opens.
                AppSettings.setPrivacyAccepted(PrivacyActivity.this);
                // A missing extra means false, so the photo screen is the default.
                boolean live = getIntent().getBooleanExtra("extra-is-live-preview", false);
                startActivity(new Intent(PrivacyActivity.this, live ? LiveActivity.class : PhotoActivity.class));
                // Finishing removes the notice from the back stack, so Back does not return to it.
                finish();
            }
        });
    }
}

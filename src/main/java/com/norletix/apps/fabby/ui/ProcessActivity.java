/*
 * Shows progress while CoreService processes an image, either the camera frame or a gallery URI
 * given in the intent. A repeating handler task polls CoreEngine's progress every 200 ms and
 * animates the bar towards it. When the service reports through the ResultReceiver, result 0 opens
 * EffectsActivity with the processed result, and any result finishes this screen. Leaving through
 * finish or cancel sets a flag, cancels processing and drops pending polls, so a late success does
 * not open the effects screen.
 */
package com.norletix.apps.fabby.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.core.CoreService;
import com.fabby.android.R;

public class ProcessActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ProcessActivity.class.getSimpleName();

    /**
     * Created with the activity on the main thread, so the receiver's results and the progress
     * polls run there.
     */
    Handler handler = new Handler();
    ResultReceiver resultReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 0) {
                // A success that arrives after the user left is ignored, but the activity still
                // finishes below.
                if (leaving) {
                    return;
                }
                final Context context = ProcessActivity.this;
                final Intent effectsIntent = new Intent(context, EffectsActivity.class);
                effectsIntent.setAction("com.fabby.android.SHOW_PROCESSED_RESULT");
                context.startActivity(effectsIntent);
            }
            ProcessActivity.this.finish();
        }
    };

    ProgressBar progressBar;

    /**
     * Set only in onPause while finishing; read by the receiver.
     */
    private boolean leaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        if (intent == null) {
            finish();
        }

        // CPU mode picks a different layout and adds a rotating indeterminate indicator.
        final boolean cpuProcessing = CoreEngine.isCpuMode();
        setContentView(cpuProcessing ? R.layout.activity_process_cpu : R.layout.activity_process);


        if (cpuProcessing) {
            final View view = findViewById(R.id.progressAnimationIndeterminate);
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_around_center);
            view.startAnimation(anim);
            view.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.cancelButton).setOnClickListener(this);

        String action = intent.getAction();
        // The camera action processes the current frame; any other action needs a gallery URI
        // extra, and without one nothing is started.
        if ("com.fabby.android.PROCESS_CAMERA_IMAGE".equals(action)) {
            CoreService.processFrame(this, resultReceiver);
        } else {
            if (intent.hasExtra("extra.gallery_image_uri")) {
                final Uri uri = intent.getExtras().getParcelable("extra.gallery_image_uri");

                CoreService.enqueueFrame(this, resultReceiver, uri, true);
            }
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // poll the processing progress and animate the bar towards it
        handler.postDelayed(new Runnable() {
            // One animator is kept per poll task and reused for each step.
            private ValueAnimator animator;

            @Override
            public void run() {
                final int progress = CoreEngine.getProgress();
                final int max = progressBar.getMax();
                // Maps the engine's 0 to 100 percentage onto the bar's range, for example 40% of a
                // max of 1000 gives 400.
                final int target = (int) (max * progress / 100f);
                final int current = progressBar.getProgress();

                // Only moves forward; a lower engine value leaves the bar as it is.
                if (current < target) {

                    if (animator != null) {
                        // Stops the step in flight and drops its listener, so the old current and
                        // target values stop writing to the bar.
                        animator.cancel();
                        animator.removeAllUpdateListeners();
                    } else {
                        animator = ObjectAnimator.ofFloat(0f, 1f);
                        animator.setDuration(250);
                    }
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float value = (float) valueAnimator.getAnimatedValue();

                            // Interpolates over 250 ms from the value read at this poll to the new
                            // target.
                            progressBar.setProgress((int) (current + (target - current) * value));
                        }
                    });
                    animator.start();
                }

                // Polling stops once the engine reports 100 or the activity is finishing.
                if (!isFinishing() && progress < 100) {
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked so a plain pause, such as another window on top, leaves processing running.
        if (isFinishing()) {
            leaving = true;
            CoreEngine.cancelProcessing();
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.cancelButton: {
                finish();
                // Logged after finish() is requested; onPause then cancels the work.
                AnalyticsTracker.getInstance().events.trackEvent("process_cancel");
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("process");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("process");
    }
}

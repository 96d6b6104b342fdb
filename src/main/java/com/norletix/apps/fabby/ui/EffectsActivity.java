/*
 * Runs the effects screen: it starts CoreEngine, shows the camera preview on a surface handed to
 * the engine, and switches the lower controls between an effects page and a share page. Next, back
 * and the system back button move a page index up or down through showPage, which swaps the
 * fragment, sets the navigation mode and records analytics for the screen left and the screen
 * entered. Engine pause, resume and stop follow the activity lifecycle. While started, it listens
 * on the event bus for finished shares and may show a rating prompt.
 */
package com.norletix.apps.fabby.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.norletix.apps.fabby.AppConfig;
import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.Subscriber;
import com.norletix.apps.fabby.events.impl.ShareDoneEvent;
import com.norletix.apps.fabby.camera.PreviewLayoutHelper;
import com.norletix.apps.fabby.ui.camera2.EffectFragment;
import com.norletix.apps.fabby.ui.camera2.ShareFragment;
import com.norletix.apps.fabby.ui.dialog.RateDialog;
import com.norletix.apps.fabby.ui.widget.AspectRatioSurfaceView;
import com.norletix.apps.fabby.ui.widget.NavigationControlsLayout;
import com.norletix.apps.fabby.util.Intents;
import com.fabby.android.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class EffectsActivity extends BaseActivity implements View.OnClickListener, Subscriber, NavigationControlsLayout.NavigationListener {

    private static final String TAG = EffectsActivity.class.getSimpleName();

    /**
     * Created only when the engine starts, so onDestroy checks it for null before detaching.
     */
    private PreviewLayoutHelper previewController;
    /**
     * Starts at 0 by field default, so the first showPage call opens the effects page.
     */
    private int currentPage;
    private NavigationControlsLayout navigationControls;
    /**
     * Analytics name of the visible page; null until the first page is shown, so no exit is
     * recorded for it.
     */
    private String currentTab;

    /**
     * Gives the engine the preview surface while it exists and takes it back when it is destroyed.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            CoreEngine.setSurface(holder.getSurface());
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            CoreEngine.releaseSurface();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared so the first page shown records a view but no exit.
        currentTab = null;
        int result = CoreEngine.startEngine();
        // A positive result ends the screen before any layout is set, so none of the views below
        // exist then.
        if (result > 0) {
            finish();
        } else {
            setContentView(R.layout.activity_effects);

            navigationControls = (NavigationControlsLayout) findViewById(R.id.navigationControlsLayout);
            navigationControls.setListener(this);

            // The preview view takes its aspect ratio from the running engine, which is why it is
            // built only after a successful start.
            final AspectRatioSurfaceView previewView = new AspectRatioSurfaceView(this, CoreEngine.getAspectRatio());
            final ViewGroup previewLayout = (ViewGroup) findViewById(R.id.previewLayout);
            // Index 0 puts the preview beneath the other children of the preview layout.
            previewLayout.addView(previewView, 0);

            previewView.getHolder().addCallback(surfaceCallback);

            final View rootLayout = findViewById(R.id.rootLayout);
            final View controlsLayout = findViewById(R.id.controlsLayout);
            previewController = new PreviewLayoutHelper(rootLayout, previewLayout, controlsLayout);
            previewController.attachListener();

            // Opens page 0 on creation; the settings button listener is set after it.
            showPage(currentPage);
            findViewById(R.id.settingsButton).setOnClickListener(this);
        }
    }

    /**
     * Shows one page by index: 0 is effects, 1 is share, a negative index closes the activity, and
     * any index above 1 changes nothing. Analytics for the page switch are sent before the
     * fragment transaction, and currentPage changes only when a fragment class was picked.
     */
    private void showPage(final int page) {
        final AnalyticsTracker.Events analytics = AnalyticsTracker.getInstance().events;

        String fragmentTag = null;
        Class fragmentClass = null;

        switch (page) {
            case 0: {
                navigationControls.setMode(NavigationControlsLayout.NavigationMode.SHOW_ALL);

                if (currentTab != null) {
                    analytics.trackScreenExit(currentTab);
                }
                currentTab = "effects";
                analytics.trackScreenView(currentTab);

                fragmentTag = "effects";
                fragmentClass = EffectFragment.class;
                break;
            }
            case 1: {
                fragmentTag = "share";
                fragmentClass = ShareFragment.class;

                navigationControls.setMode(NavigationControlsLayout.NavigationMode.HIDE_NEXT);

                analytics.trackScreenExit(currentTab);
                currentTab = "result";
                analytics.trackScreenView(currentTab);

                // Before leaving for the share page, reads the state that the effects fragment
                // collected so it can be reported.
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag("effects");
                if (fragment instanceof EffectFragment) {
                    final EffectFragment effects = (EffectFragment) fragment;

                    // The blur value is reported only while its slider is visible.
                    boolean blurSliderVisible = effects.slider.getVisibility() == View.VISIBLE;
                    if (blurSliderVisible) {
                        float value = effects.sliderValue;
                        analytics.sendAction("blur_value", "", 1);

                        HashMap<String, String> params = new HashMap<>(1);
                        params.put("value", Float.toString(value));
                        AnalyticsTracker.getInstance().logEvent("blur_value", params);
                    }

                    // Sends one action and one tracked event per tab name, with the number of
                    // selections made on that tab.
                    for (Map.Entry<String, Integer> entry : effects.selectionCounts.entrySet()) {
                        int count = entry.getValue();
                        String tabName = entry.getKey();
                        analytics.sendAction("effects_select_count", tabName, count);

                        HashMap<String, String> params = new HashMap<>(2);
                        params.put("count", Integer.toString(count));
                        params.put("tab_name", tabName);
                        AnalyticsTracker.getInstance().track("effects_select_count", params,
                                EnumSet.of(AnalyticsTracker.Target.ALL), true);
                    }
                    // Counts are replaced with an empty map, so each later visit to the share page
                    // reports only the selections made since this one.
                    effects.selectionCounts = new HashMap<>(5);
                }
                break;
            }
            default: {
                // out of range
                if (page < 0) {
                    finish();
                }
                break;
            }
        }

        if (fragmentClass != null) {
            // fragment close transition when going back, open transition otherwise
            int animation = page < currentPage ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

            // Reuses a fragment still held under the same tag, so the effects fragment keeps its
            // state when returning to it.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment == null) {
                try {
                    // Created reflectively through the no-argument constructor; on failure the
                    // fragment stays null and no transaction runs.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if (fragment != null) {
                final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                // Replacing the fragment in controlsLayout removes whichever page fragment was
                // shown there.
                trans.replace(R.id.controlsLayout, fragment, fragmentTag);
                if (animation >= 0) {
                    trans.setTransition(animation);
                }
                trans.commit();
            }

            // Updated after the transition was chosen, since that choice compares against the
            // previous page.
            currentPage = page;
        }
    }

    @Override
    protected void onDestroy() {
        if (previewController != null) {
            previewController.detachListener();
        }
        // The engine is stopped after the preview listener is detached.
        CoreEngine.stopEngine();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Engine work pauses and resumes with the activity's foreground state.
        CoreEngine.pauseEngine();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        CoreEngine.resumeEngine();
        super.onResume();
    }

    @Override
    public void onNext() {
        // Next and back only step the index; showPage decides what the new index means.
        showPage(currentPage + 1);
    }

    @Override
    public void onBack() {
        showPage(currentPage - 1);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so system back steps to the previous page, and on page 0 it reaches
        // -1, which finishes.
        showPage(currentPage - 1);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.settingsButton: {
                Intents.openSettings(this);
                break;
            }
        }
    }

    @Subscribe
    public void onEvent(ShareDoneEvent event) {
        final SharedPreferences sharedPreferences = getSharedPreferences("pref-app-config", MODE_PRIVATE);
        boolean userHasRated = sharedPreferences.getBoolean("pref-user-rated-or-reviewed", false);
        if (!userHasRated) {
            final int sharesCount = AppConfig.getSharesCount(this);
            switch (sharesCount) {
                case 1:
                case 3:
                case 5:
                    RateDialog.show(getSupportFragmentManager());
                    break;
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        // Registered only between onStart and onStop, so share events while stopped are not
        // received.
        BusManager.instance.register(this);
    }

    /**
     * onStop closed the current tab's screen; coming back opens it again, so the next exit has its
     * view.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AnalyticsTracker.getInstance().events.trackScreenView(currentTab);
    }

    @Override
    protected void onStop() {
        BusManager.instance.unregister(this);
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        // Records the exit of the current tab; onRestart records its view again when the screen
        // returns.
        AnalyticsTracker.getInstance().events.trackScreenExit(currentTab);
    }

}

/*
 * Previews the media file named in the launching intent's extras and hosts the share controls
 * fragment, which reads the file and mime type back through the host getters. onCreate requires
 * both the path and the mime type extras and picks a video or image preview by mime prefix, sized
 * with an aspect ratio that survives recreation. It also starts a layout watcher that onDestroy
 * detaches. Video position is captured in onPause and restored in onResume, and a ShareDoneEvent
 * received while started opens the rate dialog.
 */
package com.norletix.apps.fabby.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.camera.PreviewLayoutHelper;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.Subscriber;
import com.norletix.apps.fabby.events.impl.ShareDoneEvent;
import com.norletix.apps.fabby.ui.dialog.RateDialog;
import com.norletix.apps.fabby.ui.share.ShareControlsFragment;
import com.norletix.apps.fabby.ui.widget.ImagePreviewView;
import com.norletix.apps.fabby.ui.widget.VideoPreviewView;
import com.norletix.apps.fabby.util.Intents;
import com.fabby.android.R;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;

/**
 * Share screen. It previews one media file, looping a video or showing an image, and acts as the
 * bus subscriber for the share result while it is started.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener, ShareControlsFragment.ShareControlsHost,
        Subscriber {

    /**
     * Given to the preview view as its shape. It comes from CoreEngine on first creation and is
     * saved in onSaveInstanceState under "state-preview-aspect-ratio".
     */
    private float previewAspectRatio;
    /**
     * Video position captured in onPause and sought back to in onResume. It is not put in the
     * saved state, so it starts at 0 after recreation.
     */
    private int playbackPosition;

    /**
     * Null unless the mime type starts with "video"; every lifecycle method checks it before
     * touching playback.
     */
    private VideoPreviewView videoView;
    private PreviewLayoutHelper layoutWatcher;

    /**
     * Set in onCreate from the intent extras; onCreate throws before returning if either extra is
     * missing, so both are non-null afterwards.
     */
    private File mediaFile;
    private String mimeType;

    /* ShareControlsHost */
    @Override
    public final File getMediaFile() {
        return this.mediaFile;
    }

    @Override
    public final String getMimeType() {
        return this.mimeType;
    }

    /* View.OnClickListener */
    @Override
    public void onClick(View sender) {
        // Only the settings button uses this activity as its listener, since the cancel button has
        // its own, so any other id is ignored.
        if (sender.getId() == R.id.buttonSettings) {
            Intents.openSettings(this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the ratio comes from CoreEngine. On recreation the saved value is
        // used, so the preview keeps its shape; a missing key yields 0f.
        if (savedInstanceState == null) {
            this.previewAspectRatio = CoreEngine.getAspectRatio();
        } else {
            this.previewAspectRatio = savedInstanceState.getFloat("state-preview-aspect-ratio", 0f);
        }

        final String mediaFilePath = getIntent().getStringExtra("extra.media_file_path");
        this.mimeType = getIntent().getStringExtra("extra.media_file_mime_type");
        if (mediaFilePath == null || this.mimeType == null) {
            throw new IllegalStateException("File to share and its mime type are required.");
        }
        this.mediaFile = new File(mediaFilePath);

        setContentView(R.layout.activity_share);

        // instantiate share controls fragment and pass input args along
        Bundle fragArgs = getIntent().getExtras();
        String fragTag = ShareControlsFragment.class.getSimpleName();
        Fragment frag = null;
        try {
            // If reflective creation fails, the exception is swallowed and no controls fragment is
            // added.
            frag = ShareControlsFragment.class.newInstance();
            frag.setArguments(fragArgs);
        } catch (InstantiationException | IllegalAccessException ignored) {
        }
        if (frag != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // replace removes whatever fragment already sits in shareControls, including one the
            // fragment manager restored on recreation, so only the new one is shown.
            trans.replace(R.id.shareControls, frag, fragTag);
            trans.disallowAddToBackStack();
            trans.commit();
        }

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });

        final FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // A type such as "video/mp4" gets the looping video view. Every other mime type falls
        // through to the image view.
        if (this.mimeType.startsWith("video")) {
            videoView = new VideoPreviewView(this, this.previewAspectRatio);
            videoView.setLayoutParams(videoViewLayoutParams);
            ((ViewGroup)findViewById(R.id.sharePreview)).addView(videoView, 0);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                }
            });
            videoView.setVideoURI(Uri.fromFile(this.mediaFile));
            videoView.start();
        } else {
            final ImagePreviewView imageView = new ImagePreviewView(this, this.previewAspectRatio);
            imageView.setLayoutParams(videoViewLayoutParams);
            ((ViewGroup)findViewById(R.id.sharePreview)).addView(imageView, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageURI(Uri.fromFile(this.mediaFile));
        }

        // adjust share layout when the root layout changes
        layoutWatcher = new PreviewLayoutHelper(
                findViewById(R.id.shareRoot),
                findViewById(R.id.sharePreview),
                findViewById(R.id.shareControls));
        // The listener stays attached until onDestroy detaches it.
        layoutWatcher.attachListener();

        findViewById(R.id.buttonSettings).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        layoutWatcher.detachListener();
        if (this.videoView != null) {
            this.videoView.stopPlayback();
        }
    }

    @Subscribe
    public void onEvent(ShareDoneEvent resultEvent) {
        // Delivered only while registered on the bus, that is, between onStart and onStop.
        RateDialog.show(getSupportFragmentManager());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.videoView != null) {
            // Position is read before pausing so onResume can resume from the same spot.
            playbackPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.videoView != null) {
            // On the first resume after onCreate, playbackPosition is still 0, so the video that
            // onCreate started is sought back to its start.
            videoView.seekTo(playbackPosition);
            videoView.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("state-preview-aspect-ratio", this.previewAspectRatio);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("result");
        // This activity is a registered Subscriber only between onStart and onStop.
        BusManager.instance.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusManager.instance.unregister(this);
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("result");
    }
}

/*
 * Abstract camera screen that owns the preview TextureView, a background handler thread and a
 * one-at-a-time action lock, and leaves device access to subclasses through openCamera,
 * closeCamera, lockFocus and switchCamera. onResume starts a "CameraBackground" HandlerThread. If
 * the texture surface already exists it opens the camera at once; otherwise it waits for
 * onSurfaceTextureAvailable. onPause closes the camera and joins the thread. Shutter, gallery and
 * camera-switch taps each first claim actionLocked through tryBeginAction, and the lock stays held
 * until unlockAction runs, from onActivityResult for the gallery or from subclass callbacks
 * otherwise. onPreviewSizeChosen records the size that configureTransform later uses to scale and
 * rotate the texture.
 */
package com.norletix.apps.fabby.ui.camera2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.analytic.AppInfo;
import com.norletix.apps.fabby.model.PreviewSize;
import com.norletix.apps.fabby.camera.PreviewLayoutHelper;
import com.norletix.apps.fabby.util.Intents;
import com.norletix.apps.fabby.ui.widget.AutoFitTextureView;
import com.norletix.apps.fabby.ui.widget.CameraControlsLayout;
import com.fabby.android.R;
import com.google.android.gms.analytics.HitBuilders;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseCameraFragment extends PermissionFragment implements CameraControlsLayout.ControlsListener {

    private static final String TAG = BaseCameraFragment.class.getSimpleName();

    /**
     * Maps display rotation to degrees: ROTATION_0 to 90, ROTATION_90 to 0, ROTATION_180 to 270,
     * ROTATION_270 to 180. Camera2Fragment adds this to the sensor orientation when it submits a
     * captured frame.
     */
    static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * True only between onResume and onPause. openCamera and the surface listener check it, so a
     * surface that arrives after pausing does not open the camera.
     */
    protected boolean resumed = false;
    /**
     * A picked gallery image held as an intent; while set, the next onResume() starts it instead of
     * starting the preview.
     */
    private Intent pendingIntent;

    /**
     * Assigned in onViewCreated and read by startBackgroundAndPreview, configureTransform and the
     * subclass when it builds the preview surface.
     */
    public AutoFitTextureView textureView;
    /**
     * Null until the first onPreviewSizeChosen; configureTransform does nothing while it is null.
     */
    PreviewSize previewSize;
    /**
     * Created by startBackgroundAndPreview and set back to null only after stopBackgroundThread
     * has joined the thread; backgroundHandler follows the same life cycle.
     */
    protected HandlerThread backgroundThread;
    protected Handler backgroundHandler;
    /**
     * Filled in by Camera2Fragment.openCamera from the camera characteristics and used when
     * rotating captured frames.
     */
    int sensorOrientation;
    /**
     * Created in onCreateView with its listener attached there, and detached again in
     * onDestroyView.
     */
    private PreviewLayoutHelper previewLayoutHelper;

    private CameraControlsLayout controlsLayout;


    /**
     * Final, so every subclass shows fragment_video; the helper is given the root view, the
     * texture view and the controls layout from that same inflation.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        previewLayoutHelper = new PreviewLayoutHelper(view,
                view.findViewById(R.id.textureView),
                view.findViewById(R.id.cameraControlsLayout));
        previewLayoutHelper.attachListener();
        return view;
    }

    /**
     * Closes the camera before quitting the looper, so the device and session are released while
     * their handler thread still runs. quitSafely lets already queued messages run, and join waits
     * for the thread to end. If join is interrupted, the thread and handler fields keep their old
     * values.
     */
    private void stopBackgroundThread() {
        closeCamera();
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.toString();
            }
        }
    }

    /**
     * Ignored while another action holds the lock. It records a camera photo in the analytics
     * store, then lockFocus starts the focus and capture sequence whose callbacks later release
     * the lock.
     */
    @Override
    public final void onShutterClick() {
        if (!tryBeginAction()) {
            return;
        }
        AnalyticsTracker.Events.EventParams params = AnalyticsTracker.getInstance().events.getStore(getContext());
        params.setCaptureSource(AnalyticsTracker.ContentSource.CAMERA);
        params.setCaptureFormat(AnalyticsTracker.MediaType.PHOTO);
        lockFocus();
    }

    /**
     * Request code 200 ties this picker to the case in onActivityResult, which is where the lock
     * taken here is released.
     */
    @Override
    public final void onGalleryClick() {
        if (!tryBeginAction()) {
            return;
        }
        startActivityForResult(Intents.pickImageIntent(), 200);
        AnalyticsTracker.Events.EventParams params = AnalyticsTracker.getInstance().events.getStore(getContext());
        params.setCaptureSource(AnalyticsTracker.ContentSource.GALLERY);
        params.setCaptureFormat(AnalyticsTracker.MediaType.PHOTO);
    }

    /**
     * switchCamera must run before the restart so that openCamera, reached through
     * startBackgroundAndPreview, picks the new lens. The old thread and camera are fully torn down
     * first.
     */
    @Override
    public final void onCameraSwitchClick() {
        if (!tryBeginAction()) {
            return;
        }
        switchCamera();
        stopBackgroundThread();
        startBackgroundAndPreview();
    }

    /**
     * Returns false without touching the lock when there is no activity or it is finishing.
     * Otherwise compareAndSet claims the lock atomically, so of two taps that land together only
     * one gets true.
     */
    private boolean tryBeginAction() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return actionLocked.compareAndSet(false, true);
    }

    public abstract void switchCamera();

    public final void unlockAction() {
        actionLocked.set(false);
    }

    /**
     * True while a shutter, gallery or switch action is in progress; only tryBeginAction sets it
     * and only unlockAction clears it.
     */
    private AtomicBoolean actionLocked = new AtomicBoolean(false);

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Matches the request code passed with pickImageIntent. The lock is released whatever
            // the result, and a picked image is started on the next onResume() rather than here.
            case 200:
                if ((resultCode == Activity.RESULT_OK) && data != null) {
                    Uri uri = data.getData();
                    // If processImageIntent yields null, pendingIntent stays null and the next
                    // onResume starts the preview as usual.
                    pendingIntent = Intents.processImageIntent(getActivity(), uri);
                }
                unlockAction();
                break;
        }
        // Called for every request code, including 200, so other results still reach the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final, so the view wiring and permission request happen the same way for every subclass.
     * Missing permissions are requested here and checked again in the subclass before opening a
     * camera.
     */
    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!hasAllPermissions()) {
            requestPermissionsIfNeeded();
        }
        // The initial position reported is front, with false as the flag, which matches the
        // lensFacing that Camera2Fragment starts with; switchCamera reports later changes with
        // true.
        AnalyticsTracker.getInstance().events.trackCameraPosition(
                AnalyticsTracker.CameraPosition.FRONT, false);
        textureView = (AutoFitTextureView) view.findViewById(R.id.textureView);
        controlsLayout = (CameraControlsLayout) view.findViewById(R.id.cameraControlsLayout);
        // This fragment receives the shutter, gallery and switch taps handled above.
        controlsLayout.setControlsListener(this);
        view.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intents.openSettings(getActivity());
            }
        });
    }

    public abstract void closeCamera();

    public abstract void openCamera(int width, int height);

    public abstract void lockFocus();

    @Override
    public final void onDestroyView() {
        // Undoes the attachListener from onCreateView before the view goes away.
        previewLayoutHelper.detachListener();
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before startBackgroundAndPreview, because openCamera returns early while resumed is
        // false.
        resumed = true;
        // A picked image takes priority over the preview. In that branch no background thread is
        // created, and stopBackgroundThread's null check handles the following onPause.
        if (pendingIntent != null) {
            getActivity().startActivity(pendingIntent);
            pendingIntent = null;
        } else {
            startBackgroundAndPreview();
        }
    }

    @Override
    public final void onPause() {
        // The camera and thread are stopped before super.onPause; resumed is cleared last.
        stopBackgroundThread();
        super.onPause();
        resumed = false;
    }

    /**
     * Registered only when startBackgroundAndPreview finds the texture not yet available.
     * Returning true from onSurfaceTextureDestroyed lets the TextureView release the
     * SurfaceTexture itself.
     */
    protected final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {

        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (resumed) {
                openCamera(width, height);
            }
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Keeps the preview scaled and rotated when the view size changes; it has no effect
            // before a preview size exists.
            configureTransform(width, height);
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
            // Code here is deliberately left empty
        }

    };

    /**
     * The handler must exist before openCamera, because the subclass posts camera and image
     * callbacks to backgroundHandler. Each call creates a fresh thread, so callers pair it with
     * stopBackgroundThread.
     */
    private void startBackgroundAndPreview() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Builds the matrix that maps the camera buffer onto the view. The buffer rectangle uses the
     * preview height as its width and the preview width as its height.
     */
    protected final void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        // Returns early until a size is chosen, for example when the surface changes size before
        // any camera has been opened.
        if (null == textureView || null == previewSize || null == activity) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // For sideways displays the buffer is centered on the view, scaled to fill it and rotated
        // by 90 times (rotation minus 2): ROTATION_90, which is 1, gives -90 and ROTATION_270,
        // which is 3, gives 90. With a 1920x1080 view and a 1280x720 preview, the scale is
        // max(1080/720, 1920/1280) = 1.5. ROTATION_0 keeps the identity matrix.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.height,
                    (float) viewWidth / previewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Reports the size and ratio to the Google Analytics tracker when one exists, and to Firebase
     * through track. For 1280x720 the label is "1280x720x1.7777778". It then stores the size and
     * fits the view's aspect ratio.
     */
    public final void onPreviewSizeChosen(int width, int height) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        String widthStr = Integer.toString(width);
        String heightStr = Integer.toString(height);
        String ratioStr = Float.toString((float) width / (float) height);
        if (AnalyticsTracker.getGaTracker(tracker) != null) {
            AnalyticsTracker.getGaTracker(tracker)
                    .send(new HitBuilders.EventBuilder().setCategory("Tech").setAction("tech_cam_prev_props")
                            .setLabel(widthStr + "x" + heightStr + "x" + ratioStr).setValue(1L).build());
        }
        HashMap<String, String> map = new HashMap<>(1);
        map.put("width", widthStr);
        map.put("height", heightStr);
        map.put("ratio", ratioStr);
        tracker.track(
                "tech_cam_prev_props", map, EnumSet.of(AnalyticsTracker.Target.FIREBASE), true);

        // Must be set before openCamera continues, because configureTransform and the device
        // onOpened callback read previewSize.
        previewSize = new PreviewSize(width, height);

        int orientation = getResources().getConfiguration().orientation;
        // In portrait the sides are swapped, so a 1280x720 preview gives the view an aspect ratio
        // of 720 by 1280.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(width, height);
        } else {
            textureView.setAspectRatio(height, width);
        }
        AppInfo.getInstance().put("deviceOrientation", orientation);
    }
}

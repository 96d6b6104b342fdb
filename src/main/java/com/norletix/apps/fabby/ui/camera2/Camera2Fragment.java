/*
 * Camera2 implementation of BaseCameraFragment's camera hooks. openCamera picks a camera by
 * lensFacing, flipping the facing if none matches, reads its characteristics, chooses a preview
 * size and creates a one-image YUV ImageReader. It then takes cameraOpenCloseLock and opens the
 * device on the background handler. onOpened builds the preview request and a session over the
 * texture and reader surfaces, and onConfigured starts the repeating preview and gives back both
 * the semaphore and the action lock. A shutter tap runs lockFocus, and captureCallback walks
 * captureState through autofocus and exposure states until takePicture issues a still capture. The
 * frame reaches imageAvailableListener, and ImageSaveTask passes it to CoreEngine, restarts the
 * preview and unlocks the action.
 */
package com.norletix.apps.fabby.ui.camera2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.Surface;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.analytic.AppInfo;
import com.norletix.apps.fabby.camera.CameraUtils;
import com.norletix.apps.fabby.model.PreviewSize;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.Intents;
import com.norletix.apps.fabby.ui.widget.CameraControlsLayout;
import com.fabby.android.R;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Fragment extends BaseCameraFragment implements
        CameraControlsLayout.ControlsListener {

    static final String LOG_TAG = Camera2Fragment.class.getSimpleName();

    public static Camera2Fragment newInstance() {
        return new Camera2Fragment();
    }


    /**
     * Runs on an AsyncTask worker thread, away from the camera handler, and hands one captured
     * Image to CoreEngine.
     */
    private final class ImageSaveTask extends AsyncTask<Image, Void, Void> {

        @Override
        protected final Void doInBackground(Image... params) {
            try {
                final Image image = params[0];
                int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                // The rotation passed is (display offset + sensor orientation + 270) mod 360; for
                // ROTATION_0 and a sensor at 270, that is (90 + 270 + 270) % 360 = 270.
                CoreEngine.submitCameraFrame(image,
                        (DEFAULT_ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360,
                        lensFacing);
                // Closing the image frees the reader's only slot (maxImages is 1) for a later
                // capture.
                image.close();
            } finally {
                // The finally block restores the preview and releases the action lock even if
                // submitting the frame throws.
                if (captureSession != null) {
                    try {
                        // Cancels the autofocus trigger started by lockFocus, then restarts the
                        // repeating preview that takePicture stopped.
                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_AF_TRIGGER,
                                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        captureSession.capture(previewRequestBuilder.build(),
                                captureCallback, backgroundHandler);
                        // Set before the repeating request resumes, so processResult ignores the
                        // preview results that follow.
                        captureState = CAPTURE_STATE_PREVIEW;
                        captureSession.setRepeatingRequest(previewRequest,
                                captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.toString();
                    }
                }
                unlockAction();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread. Clearing imageSaveTask lets the next
            // PICTURE_TAKEN image start a new task, since imageAvailableListener only starts one
            // while the field is null.
            Intents.processCameraIntent(getContext());
            imageSaveTask = null;
        }
    }


    /**
     * Set near the end of openCamera's setup and passed to CameraManager.openCamera.
     */
    private String cameraId;
    /**
     * Non-null from onConfigured until closeCamera; several paths check it before sending
     * requests.
     */
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    /**
     * Shared builder: lockFocus and processResult set trigger keys on it for one-shot captures,
     * and the cancel paths set the autofocus trigger back to cancel.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Built once in onConfigured, after continuous autofocus is set and before any trigger key,
     * and reused each time the repeating preview restarts.
     */
    private CaptureRequest previewRequest;
    private ImageReader imageReader;
    /**
     * Chosen by CameraUtils.pickSceneMode in openCamera; applied only to still captures, and only
     * when it is not CONTROL_SCENE_MODE_DISABLED.
     */
    private int sceneMode;

    /**
     * Single permit held from openCamera's tryAcquire until the session is configured or the open
     * fails. closeCamera waits for it, so a close cannot run in the middle of an open, and
     * lockFocus ignores taps while no permit is available.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Starts at front; switchCamera flips it, and so does openCamera when no camera with this
     * facing is found.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;

    private ImageSaveTask imageSaveTask;

    /**
     * acquire blocks until any open in progress gives the permit back. Session, device and reader
     * are closed in that order and nulled. If the wait is interrupted nothing is closed, and the
     * locked flag keeps a permit that was never taken from being released.
     */
    @Override
    public final void closeCamera() {
        boolean locked = false;
        try {
            cameraOpenCloseLock.acquire();
            locked = true;
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            e.toString();
        } finally {
            if (locked) {
                cameraOpenCloseLock.release();
            }
        }
    }

    @Override
    public final void lockFocus() {
        if (cameraOpenCloseLock.availablePermits() == 0) {
            return;
        }

        AnalyticsTracker.Events.EventParams params = AnalyticsTracker.getInstance().events.getStore(getContext());
        // The capture's camera position is stored in the analytics store before the shot is
        // attempted.
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            params.setCameraPosition(AnalyticsTracker.CameraPosition.FRONT);
        } else {
            params.setCameraPosition(AnalyticsTracker.CameraPosition.BACK);
        }

        if (captureSession != null) {
            try {
                // A one-shot capture with AF_TRIGGER_START. captureState is set to WAITING_LOCK
                // before the request is sent, so its first result is already read as the lock
                // wait.
                previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                captureState = CAPTURE_STATE_WAITING_LOCK;
                captureSession.capture(previewRequestBuilder.build(),
                        captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.toString();
            }
        }
    }

    /**
     * Changes only the field and analytics; the base class's onCameraSwitchClick closes and
     * reopens the camera afterwards.
     */
    @Override
    public final void switchCamera() {
        AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            lensFacing = CameraCharacteristics.LENS_FACING_BACK;
            events.getStore(getContext()).setCameraPosition(AnalyticsTracker.CameraPosition.BACK);
            events.trackCameraPosition(AnalyticsTracker.CameraPosition.BACK, true);
        } else {
            lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
            events.getStore(getContext()).setCameraPosition(AnalyticsTracker.CameraPosition.FRONT);
            events.trackCameraPosition(AnalyticsTracker.CameraPosition.FRONT, true);
        }
    }

    /**
     * WAITING_LOCK goes to PICTURE_TAKEN when exposure is converged or not reported, and otherwise
     * triggers exposure precapture and goes to WAITING_PRECAPTURE. That becomes
     * WAITING_NON_PRECAPTURE once exposure reports precapture, flash required, converged or
     * nothing. It then goes to PICTURE_TAKEN once exposure leaves precapture. processResult
     * ignores PREVIEW and PICTURE_TAKEN.
     */
    static final int CAPTURE_STATE_PREVIEW = 0;
    static final int CAPTURE_STATE_WAITING_LOCK = 1;
    static final int CAPTURE_STATE_WAITING_PRECAPTURE = 2;
    static final int CAPTURE_STATE_WAITING_NON_PRECAPTURE = 3;
    static final int CAPTURE_STATE_PICTURE_TAKEN = 4;

    /**
     * Written by lockFocus, captureCallback, ImageSaveTask and imageAvailableListener;
     * PICTURE_TAKEN is what lets an arriving image be saved.
     */
    private int captureState = CAPTURE_STATE_PREVIEW;

    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {

                private void processResult(CaptureResult result) {
                    switch (captureState) {
                        case CAPTURE_STATE_WAITING_LOCK: {
                            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                            // INACTIVE is accepted next to both locked states, so a focus routine
                            // that never starts scanning still lets the capture go ahead.
                            if (afState != null && (
                                       CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                                    || CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                                    || afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE)) {
                                // CONTROL_AE_STATE can be null on some devices
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                if (aeState == null
                                        || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    captureState = CAPTURE_STATE_PICTURE_TAKEN;
                                    takePicture();
                                } else {
                                    try {
                                        // Starts the exposure precapture sequence with a one-shot
                                        // request; its results are then handled by the
                                        // WAITING_PRECAPTURE case.
                                        previewRequestBuilder.set(
                                                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                                        captureState = CAPTURE_STATE_WAITING_PRECAPTURE;
                                        captureSession.capture(previewRequestBuilder.build(),
                                                captureCallback, backgroundHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                        case CAPTURE_STATE_WAITING_PRECAPTURE: {
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState == null
                                    || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                    || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                                    || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                captureState = CAPTURE_STATE_WAITING_NON_PRECAPTURE;
                            }
                            break;
                        }
                        case CAPTURE_STATE_WAITING_NON_PRECAPTURE: {
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState == null
                                    || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                                captureState = CAPTURE_STATE_PICTURE_TAKEN;
                                takePicture();
                            }
                            break;
                        }
                    }
                }

                // Partial and complete results both go through processResult, so the state can
                // advance on whichever result first carries the needed keys.
                @Override
                public final void onCaptureProgressed(CameraCaptureSession session,
                                                CaptureRequest request,
                                                CaptureResult partialResult) {
                    processResult(partialResult);
                }

                @Override
                public final void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    processResult(result);
                }

            };

    /**
     * Returns without capturing when the activity or device is gone or the fragment is paused. The
     * still request targets only the reader's surface, and the image it yields is handled by
     * imageAvailableListener.
     */
    private void takePicture() {
        try {
            if (  null == getActivity()
                    || null == cameraDevice
                    || !resumed) {
                return;
            }
            final CaptureRequest.Builder captureBuilder;
            captureBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            // Use the same AE and AF modes as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The scene mode is applied only when one was picked, by switching the control mode to
            // USE_SCENE_MODE.
            if (sceneMode != CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
                captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
                captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
            }

            CameraCaptureSession.CaptureCallback stillCaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public final void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                }

            };

            // The repeating preview stops before the still capture; ImageSaveTask or
            // imageAvailableListener restarts it.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            // No image follows a failed capture, so the shot ends here.
            e.toString();
            // Resetting the state keeps processResult from acting on later preview results.
            captureState = CAPTURE_STATE_PREVIEW;
            unlockAction();
        }
    }

    @Override
    public final void openCamera(int width, int height) {
        // Without permissions it only asks for them; the base class's onViewCreated makes the same
        // request.
        if (!hasAllPermissions()) {
            requestPermissionsIfNeeded();
        } else {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || !resumed) {
                return;
            }

            CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            try {
                // If no camera has the current facing, the facing is flipped and the lookup
                // retried.
                String cameraId = CameraUtils.findCameraId(manager, lensFacing);
                if (cameraId == null) {
                    lensFacing = CameraUtils.flipFacing(lensFacing);
                    cameraId = CameraUtils.findCameraId(manager, lensFacing);
                }
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // Unboxing a missing SENSOR_ORIENTATION into the int field throws a
                // NullPointerException, which the catch below handles by releasing the action
                // lock.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                AppInfo.getInstance().put("cameraSensor", sensorOrientation);
                sceneMode = CameraUtils.pickSceneMode(characteristics);
                PreviewSize chosenSize = CameraUtils.chooseSizeFromCharacteristics(characteristics);
                // Stores previewSize and sets the view's aspect ratio before configureTransform
                // and onOpened read them.
                onPreviewSizeChosen(chosenSize.width, chosenSize.height);

                // Same size as the preview, YUV_420_888, and room for one image at a time; its
                // listener runs on the background handler.
                imageReader = ImageReader.newInstance(chosenSize.width,
                        chosenSize.height, ImageFormat.YUV_420_888, 1);
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);


                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A missing flash key counts as no flash.
                flashSupported = available == null ? false : available;

                this.cameraId = cameraId;

                AppInfo.getInstance().put("cameraLensFacing", lensFacing);
            } catch (CameraAccessException e) {
                // Without the camera's characteristics there is nothing to open; the action lock
                // is given back so the controls take the next tap.
                e.printStackTrace();
                unlockAction();
                return;
            } catch (NullPointerException e) {
                e.toString();
                unlockAction();
                return;
            }

            // Applies the transform for the current view size before the camera starts producing
            // frames.
            configureTransform(width, height);
            try {
                // Waits up to 2500 milliseconds for a close in progress; the permit taken here is
                // released later by the session or device callbacks.
                if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                manager.openCamera(this.cameraId, deviceStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                // No device callback follows a refused open, so both locks are released here.
                e.toString();
                cameraOpenCloseLock.release();
                unlockAction();
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
            }
        }
    }

    private final ImageReader.OnImageAvailableListener imageAvailableListener =
            new ImageReader.OnImageAvailableListener() {

                // Only the first image that arrives while captureState is PICTURE_TAKEN and no
                // save task is running is saved. Any other image restores the preview and releases
                // the action lock instead.
                @Override
                public final void onImageAvailable(ImageReader imageReader) {
                    if (captureState == CAPTURE_STATE_PICTURE_TAKEN && imageSaveTask == null) {
                        final Image image = imageReader.acquireLatestImage();
                        imageSaveTask = new ImageSaveTask();
                        imageSaveTask.execute(image);
                    } else {
                        if (captureSession != null) {
                            try {
                                previewRequestBuilder.set(
                                        CaptureRequest.CONTROL_AF_TRIGGER,
                                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                captureSession.capture(previewRequestBuilder.build(),
                                        captureCallback, backgroundHandler);
                                captureState = CAPTURE_STATE_PREVIEW;
                                captureSession.setRepeatingRequest(previewRequest,
                                        captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.toString();
                            }
                        }
                        unlockAction();
                    }
                }
            };
    private boolean flashSupported;

    private final CameraDevice.StateCallback deviceStateCallback =
            new CameraDevice.StateCallback() {

                // Sizes the texture buffer to the preview size and aims the preview request at the
                // texture only. The session also includes the reader's surface, so a still capture
                // can target it without a new session.
                @Override
                public final void onOpened(CameraDevice cameraDevice) {
                    Camera2Fragment.this.cameraDevice = cameraDevice;
                    try {
                        SurfaceTexture texture = textureView.getSurfaceTexture();
                        assert texture != null;
                        texture.setDefaultBufferSize(previewSize.width, previewSize.height);
                        Surface surface = new Surface(texture);
                        previewRequestBuilder =
                                Camera2Fragment.this.cameraDevice
                                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        previewRequestBuilder.addTarget(surface);

                        Camera2Fragment.this.cameraDevice.createCaptureSession(
                                Arrays.asList(surface, imageReader.getSurface()), sessionStateCallback,
                                null
                        );
                    } catch (CameraAccessException e) {
                        // No session callback follows this failure, so both locks are released
                        // here.
                        e.printStackTrace();
                        cameraOpenCloseLock.release();
                        unlockAction();
                    }
                }

                @Override
                public final void onDisconnected(CameraDevice cameraDevice) {
                    // Both locks are released before closing so a waiting closeCamera or a later
                    // action is not blocked. A configured session already gave the permit back.
                    if (captureSession == null) {
                        cameraOpenCloseLock.release();
                    }
                    unlockAction();
                    cameraDevice.close();
                    Camera2Fragment.this.cameraDevice = null;
                }

                @Override
                public final void onError(CameraDevice cameraDevice, int error) {
                    // Same release rule as onDisconnected; in addition, the activity is finished
                    // after the device is closed.
                    if (captureSession == null) {
                        cameraOpenCloseLock.release();
                    }
                    unlockAction();
                    cameraDevice.close();
                    Camera2Fragment.this.cameraDevice = null;
                    Activity activity = getActivity();
                    if (null != activity) {
                        activity.finish();
                    }
                }

            };

    private CameraCaptureSession.StateCallback sessionStateCallback =
            new CameraCaptureSession.StateCallback() {

                // Ends the open that openCamera started: the finally block returns the permit and
                // the action lock whether or not the repeating request starts.
                @Override
                public final void onConfigured(CameraCaptureSession session) {
                    // The camera is already closed
                    if (null == cameraDevice) {
                        cameraOpenCloseLock.release();
                        unlockAction();
                        return;
                    }

                    // When the session is ready, we start displaying the preview.
                    captureSession = session;
                    try {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                        previewRequest = previewRequestBuilder.build();
                        captureSession.setRepeatingRequest(previewRequest,
                                captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } finally {
                        cameraOpenCloseLock.release();
                        unlockAction();
                    }
                }

                // Gives back both locks, then shows an error snackbar only if the fragment still
                // has an activity and a view.
                @Override
                public final void onConfigureFailed(
                        CameraCaptureSession cameraCaptureSession) {
                    cameraOpenCloseLock.release();
                    unlockAction();
                    if (null != getActivity() && null != getView()) {
                        Snackbar.make(getView(), R.string.error_failed_to_create_capture_session, Snackbar.LENGTH_LONG).show();
                    }
                }

            };

}

/*
 * Drives the legacy android.hardware.Camera for a capture screen. openCamera picks a device by the
 * requested facing, sets preview and picture sizes, focus and scene modes, and starts the preview
 * into the inherited texture view. lockFocus takes a still and hands the decoded bitmap to a
 * background task, which loads it into CoreEngine and then fires the camera intent. A one-permit
 * semaphore guards the camera field between opening and closing, and lockFocus shoots only while
 * that permit is free. switchCamera changes just the stored facing, so it takes effect on the next
 * openCamera.
 */
package com.norletix.apps.fabby.ui.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.model.PreviewSize;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.Intents;
import com.norletix.apps.fabby.ui.camera2.BaseCameraFragment;
import com.norletix.apps.fabby.ui.widget.CameraControlsLayout;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraFragment extends BaseCameraFragment implements CameraControlsLayout.ControlsListener {
  private static final String TAG = CameraFragment.class.getSimpleName();
  private Camera camera;
  /**
   * Single permit held while openCamera or closeCamera works on the camera field; lockFocus checks
   * that it is free before shooting.
   */
  private Semaphore cameraLock = new Semaphore(1);
  /**
   * Requested facing; openCamera overwrites it with the facing of the device it actually opened,
   * which differs when no camera matches.
   */
  private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
  /**
   * Non-null while a captured picture is being processed, which blocks another capture in
   * lockFocus; onPostExecute clears it.
   */
  private PictureProcessTask pictureTask;
  private PreviewSize pictureSize;
  /**
   * Rotation recorded by openCamera, with 180 added for a front camera; it is passed to CoreEngine
   * when a picture is processed.
   */
  private int displayOrientation;

  public static CameraFragment newInstance() {
    return new CameraFragment();
  }

  @Override
  public final void closeCamera() {
    // Tracks whether the permit was taken, so an interrupted acquire does not release a permit it
    // never held.
    boolean locked = false;
    try {
      // Waits with no time limit for openCamera to finish with the camera, unlike openCamera's own
      // timed wait.
      cameraLock.acquire();
      locked = true;
      if (null != camera) {
        camera.release();
        camera = null;
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      if (locked) {
        cameraLock.release();
      }
    }
  }

  @Override
  public final void lockFocus() {
    // Shoots only when no picture is in flight, no open or close holds the lock and a camera
    // exists; otherwise the tap just records the facing for analytics.
    if (pictureTask == null && cameraLock.availablePermits() > 0 && camera != null) {
      // Only the last callback is given, so the data arrives as compressed JPEG bytes that
      // BitmapFactory decodes.
      camera.takePicture(null, null, null, new Camera.PictureCallback() {
        @Override
        public final void onPictureTaken(byte[] data, Camera camera) {
          // A new task is created for each picture because an AsyncTask can be executed only once.
          pictureTask = new PictureProcessTask();
          Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
          pictureTask.execute(bitmap);
        }
      });
    }

    // Stores the current facing in the analytics store on every call, whether or not a picture was
    // taken.
    AnalyticsTracker.Events.EventParams params = AnalyticsTracker.getInstance().events.getStore(getContext());
    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      params.setCameraPosition(AnalyticsTracker.CameraPosition.FRONT);
    else
      params.setCameraPosition(AnalyticsTracker.CameraPosition.BACK);
  }

  @Override
  public final void switchCamera() {
    AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
    // Flips between front and back and reports the change; the open camera is left as it is, so
    // the new facing applies on the next openCamera.
    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
      events.getStore(getContext()).setCameraPosition(AnalyticsTracker.CameraPosition.BACK);
      events.trackCameraPosition(AnalyticsTracker.CameraPosition.BACK, true);
    } else {
      cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
      events.getStore(getContext()).setCameraPosition(AnalyticsTracker.CameraPosition.FRONT);
      events.trackCameraPosition(AnalyticsTracker.CameraPosition.FRONT, true);
    }
  }

  /**
   * Opens the camera with the selected facing and starts the preview.
   */
  @Override
  @SuppressWarnings("deprecation")
  public final void openCamera(int width, int height) {
    // Without permissions it asks for them and returns before touching the lock, so the finally
    // block and updateUi do not run.
    if (!hasAllPermissions()) {
      requestPermissionsIfNeeded();
      return;
    }
    boolean locked = false;
    try {
      // Waits up to 2.5 seconds for a close or an earlier open to finish; on timeout it returns,
      // and the finally block still calls updateUi.
      locked = cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS);
      if (!locked) {
        return;
      }

      int cameraFacing = this.cameraFacing;
      int camerasCount = Camera.getNumberOfCameras();
      int frontCameraId = -1;
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      // Falls back to the last camera when none has the requested facing
      for (int i = 0; i < camerasCount; i++) {
        Camera.getCameraInfo(i, cameraInfo);
        // Records every index visited, so a full loop with no match leaves the last camera, e.g.
        // index 1 when asking for front on a device with two back cameras.
        frontCameraId = i;
        if (cameraInfo.facing == cameraFacing) {
          break;
        }
      }
      // Stays -1 only when getNumberOfCameras reports zero.
      if (-1 == frontCameraId) {
        throw new IllegalStateException("Device without camera detected!");
      }

      Camera.CameraInfo cameraInfo1 = new Camera.CameraInfo();
      Camera.getCameraInfo(frontCameraId, cameraInfo1);
      // Stores the facing of the chosen device, so after a fallback cameraFacing matches the
      // camera that is really open.
      this.cameraFacing = cameraInfo1.facing;

      try {
        camera = Camera.open(frontCameraId);
      } catch (RuntimeException e) {
        // Wraps the open failure with the id, facing and camera count to aid diagnosis.
        String message = "cameraId: " + frontCameraId + ", cameraFacing: " + this.cameraFacing + ", camerasCount: " + Camera.getNumberOfCameras();
        throw new RuntimeException(message, e);
      }

      Camera.Parameters parameters = camera.getParameters();

      List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
      List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
      // Each size list falls back to the other when the camera returns null for it.
      if (pictureSizes == null) pictureSizes = previewSizes;
      if (previewSizes == null) previewSizes = pictureSizes;
      PreviewSize size;
      size = com.norletix.apps.fabby.camera.CameraUtils.chooseOptimalSize(previewSizes);
      // Reports the preview size to the base class before applying it to the parameters.
      onPreviewSizeChosen(size.width, size.height);
      parameters.setPreviewSize(size.width, size.height);

      size = com.norletix.apps.fabby.camera.CameraUtils.chooseOptimalSize(pictureSizes);
      pictureSize = size;
      parameters.setPictureSize(size.width, size.height);

      int displayOrientation = CameraUtils.getDisplayOrientation(getContext(), frontCameraId);
      String focusMode = CameraUtils.chooseSupportedMode(parameters.getSupportedFocusModes(), CameraUtils.continuousFocusModes);
      if (focusMode != null) {
        parameters.setFocusMode(focusMode);
      }
      String sceneMode = CameraUtils.chooseSupportedMode(parameters.getSupportedSceneModes(), CameraUtils.sceneModes);
      if (sceneMode != null) {
        parameters.setSceneMode(sceneMode);
      }

      camera.setParameters(parameters);
      // The front-camera shift turns e.g. 270 into 90; this stored value feeds CoreEngine, while
      // setDisplayOrientation receives the unshifted local value.
      this.displayOrientation = displayOrientation;
      if (this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        this.displayOrientation = (this.displayOrientation + 180) % 360;
      camera.setDisplayOrientation(displayOrientation);
      camera.startPreview();
      try {
        camera.setPreviewTexture(textureView.getSurfaceTexture());
      } catch (IOException e) {
        e.toString();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      // Only a permit that this attempt took is given back.
      if (locked) {
        cameraLock.release();
      }
      // Runs on every exit after the permission check, including timeout, interruption and thrown
      // exceptions, so the controls are unlocked again.
      updateUi();
    }
  }

  /**
   * Releases the action lock once an open attempt or a picture has finished, so the controls
   * take the next tap.
   */
  private void updateUi() {
    unlockAction();
  }

  /**
   * Runs CoreEngine.loadBitmap off the main thread; then, on the main thread, it launches the
   * camera intent, unlocks the controls and clears pictureTask so another picture can be taken.
   */
  private final class PictureProcessTask extends AsyncTask<Bitmap, Void, Integer> {
    @Override
    protected final Integer doInBackground(Bitmap... params) {
      Bitmap bitmap = params[0];
      // The third loadBitmap argument works out to 0 for the front camera and 1 for any other,
      // e.g. flip 1 gives 1 - 1 = 0.
      int flip = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
      CoreEngine.loadBitmap(bitmap, displayOrientation, 1 - flip);
      return 0;
    }

    @Override
    protected final void onPostExecute(Integer integer) {
      super.onPostExecute(integer);
      Intents.processCameraIntent(getContext());
      updateUi();
      pictureTask = null;
    }
  }
}

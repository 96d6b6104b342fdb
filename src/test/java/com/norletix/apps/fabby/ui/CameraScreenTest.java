/*
 * Drives the photo screen under Robolectric through its permission, camera, capture and import
 * paths. Before each test the privacy flag is set so that PhotoActivity opens directly.
 * openWithCamera grants camera and storage permissions, installs test cameras and shows the
 * Camera2Fragment preview. A shot or a picked or shared picture then moves through ProcessActivity
 * and the started engine service to EffectsActivity, and the result is checked in CoreEngine's
 * static state. Private fields of the camera fragments are read with ReflectionHelpers to follow
 * capture state, lock permits and the open device.
 */
package com.norletix.apps.fabby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;

import com.norletix.apps.fabby.AppSettings;
import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.CameraManagerShadow;
import com.norletix.apps.fabby.Cameras;
import com.norletix.apps.fabby.Engine;
import com.norletix.apps.fabby.Gallery;
import com.norletix.apps.fabby.Pictures;
import com.norletix.apps.fabby.Screens;
import com.norletix.apps.fabby.analytic.AppInfo;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.ui.camera.CameraFragment;
import com.norletix.apps.fabby.ui.camera2.Camera2Fragment;
import com.norletix.apps.fabby.util.BitmapDecoder;
import com.norletix.core.ui.Effect;
import com.fabby.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Semaphore;

@RunWith(AppTestRunner.class)
public class CameraScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without the accepted privacy flag, the app would route to the privacy screen instead of the
     * photo screen these tests drive.
     */
    @Before
    public void accepted() {
        AppSettings.setPrivacyAccepted(app);
    }

    private static Camera2Fragment camera(Activity activity) {
        // The camera screen is the fragment in R.id.container, and the cast assumes it is the
        // Camera2 version.
        return (Camera2Fragment) ((PhotoActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ActivityController<PhotoActivity> openWithCamera() throws Exception {
        // With both permissions granted up front, no request dialog or snackbar appears, and the
        // camera can open as soon as the preview surface exists.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cameras.install(app);
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        // Showing the preview is what makes the fragment open the installed camera, so the
        // controller is returned only after this step.
        Cameras.showPreview(camera(controller.get()));
        return controller;
    }

    @Test
    public void refusedPermissionsShowTheSnackbarWithSettings() throws Exception {
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Camera and storage are requested together in one request, and denying both must bring up
        // the explanation snackbar.
        assertEquals(2, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The snackbar appears asynchronously, so the test waits for its Settings action before
        // reading any texts.
        Screens.waitFor(() -> Screens.visibleTexts(activity.getWindow().getDecorView()).contains("Settings"));
        assertTrue(Screens.visibleTexts(activity.getWindow().getDecorView())
                .contains("Camera and storage access are needed to take and save photos"));
        // the snackbar's action is the last "Settings" on screen
        java.util.ArrayList<android.view.View> actions = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(actions, "Settings", android.view.View.FIND_VIEWS_WITH_TEXT);
        // Clicking the action must open this app's details page in system settings.
        actions.get(actions.size() - 1).performClick();
        Intent settings = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void theRationaleDialogAsksAgainOnOkAndClosesTheScreenOnCancel() throws Exception {
        // Once the rationale flag is set for the camera, the screen must explain itself in a
        // dialog before it asks for anything.
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // While the dialog is showing, no permission request has been made yet.
        assertEquals(null, Shadows.shadowOf(activity).getLastRequestedPermission());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // OK on the rationale dialog leads to the real request for both permissions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> Shadows.shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(2, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        PhotoActivity second = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        // getLatestDialog still returns the first screen's dialog until the second screen shows
        // its own, so the test waits for a different instance.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel on the rationale dialog finishes the screen.
        Screens.waitFor(second::isFinishing);
    }

    @Test
    public void grantedCameraOpensWithTheChosenSizeShowsTheLatestPictureAndSwitches() throws Exception {
        Gallery gallery = Gallery.install();
        // The 90 given with the gallery picture comes back as the gallery button's rotation.
        gallery.add(Pictures.solid(8, 8, Color.GREEN), 90);
        ShadowMediaStore.setStubBitmapForThumbnails(Pictures.solid(4, 4, Color.GREEN));

        PhotoActivity activity = openWithCamera().get();
        // (?s) lets .* run across the lines of the AppInfo dump, so the replacement keeps only the
        // value after "cameraPreviewSize = ", which must be 1024x768.
        assertEquals("1024x768", AppInfo.getInstance().toString().replaceAll("(?s).*cameraPreviewSize = (\\S+).*", "$1"));
        assertTrue(AppInfo.getInstance().toString().contains("cameraLensFacing = 0"));
        ImageView galleryButton = activity.findViewById(R.id.galleryImageView);
        // The thumbnail loads asynchronously and is shown as a rounded drawable once it is ready.
        Screens.waitFor(() -> galleryButton.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(90f, galleryButton.getRotation(), 0f);

        activity.findViewById(R.id.changeCameraImageView).performClick();
        // Switching cameras is asynchronous, and the recorded lens facing changes from 0 to 1 once
        // the other camera is open.
        Screens.waitFor(() -> AppInfo.getInstance().toString().contains("cameraLensFacing = 1"));

        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShotGoesThroughProcessingToTheEffectsScreen() throws Exception {
        PhotoActivity activity = openWithCamera().get();
        Camera2Fragment fragment = camera(activity);
        activity.findViewById(R.id.takePictureImageView).performClick();

        // the camera focuses, then delivers the still image
        CameraCaptureSession.CaptureCallback focus = ReflectionHelpers.getField(fragment, "captureCallback");
        Handler cameraThread = ReflectionHelpers.getField(fragment, "backgroundHandler");
        cameraThread.post(() -> focus.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build()));
        // The state moves on only after the locked focus and converged exposure are seen, so the
        // image is fed only once it reaches 4.
        Screens.waitFor(() -> ReflectionHelpers.<Integer>getField(fragment, "captureState") == 4);
        ImageReader reader = ReflectionHelpers.getField(fragment, "imageReader");
        // Posting one drawn frame to the reader's surface gives the fragment the still image it is
        // waiting for.
        reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));

        Intent[] process = new Intent[1];
        // The assignment inside the condition keeps the intent that was started, because
        // getNextStartedActivity removes it from the queue.
        Screens.waitFor(() -> (process[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.fabby.android.PROCESS_CAMERA_IMAGE", process[0].getAction());
        // the front camera's frame, turned upright: 768 wide, 1024 high
        assertEquals(1024f / 768f, CoreEngine.getAspectRatio(), 1e-4);

        Robolectric.buildActivity(ProcessActivity.class, process[0]).setup();
        // The processing service starts only when the test runs it, and only then is the effects
        // screen opened.
        Engine.runStartedServices(app);
        Intent[] effects = new Intent[1];
        Screens.waitFor(() -> (effects[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(EffectsActivity.class.getName(), effects[0].getComponent().getClassName());
        Bitmap result = CoreEngine.getResultBitmap();
        assertEquals(768, result.getWidth());
        // the sensor's warm picture keeps its colour through NV21
        Effect.selectEffect("colors", "original");
        int centre = CoreEngine.getResultBitmap().getPixel(384, 512);
        // A red channel more than 50 above blue keeps the warm colour.
        assertTrue(Color.red(centre) > Color.blue(centre) + 50);
        assertTrue(CoreEngine.startEngine() == 0);
    }

    @Test
    public void aPickedPictureAndAnImportedOneAreProcessedAndCancelStopsIt() throws Exception {
        Gallery gallery = Gallery.install();
        // A 60x80 picture is already 3:4, so the processed width stays 60.
        Uri picked = gallery.add(Pictures.halves(60, 80), 0);
        ActivityController<PhotoActivity> controller = openWithCamera();
        PhotoActivity activity = controller.get();
        activity.findViewById(R.id.galleryImageView).performClick();
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is handed to the activity just as the system would return it from the
        // gallery.
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Pausing and resuming lets the screen act on the received result, and the next started
        // activity must then be the process screen.
        controller.pause().resume();
        assertEquals(EffectsActivity.class.getName(), processed(Shadows.shadowOf(app).getNextStartedActivity()));
        assertEquals(60, CoreEngine.getResultBitmap().getWidth());

        // stored portrait, shown landscape: cropped to 3:4 as shown
        Uri imported = gallery.add(Pictures.halves(40, 64), 90);
        Robolectric.buildActivity(ViewActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, imported)).setup();
        assertEquals(EffectsActivity.class.getName(), processed(Shadows.shadowOf(app).getNextStartedActivity()));
        // Shown landscape, the picture is 64x40, so the height of 40 stays and the width becomes
        // 40 * 3 / 4 = 30.
        assertEquals(30, CoreEngine.getResultBitmap().getWidth());
        assertEquals(40, CoreEngine.getResultBitmap().getHeight());

        ActivityController<ProcessActivity> process = Robolectric.buildActivity(ProcessActivity.class,
                com.norletix.apps.fabby.util.Intents.processImageIntent(app, imported)).setup();
        // Cancel must finish the process screen at once, before the service has run.
        process.get().findViewById(R.id.cancelButton).performClick();
        assertTrue(process.get().isFinishing());
        process.pause().stop(); // the system leaves the finished screen
        // The service still runs after the cancel, and the sleep with a final wait gives any late
        // result time to arrive before the check that no screen was started.
        Engine.runStartedServices(app);
        Thread.sleep(300);
        Screens.waitFor(() -> true);
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());

        // a shared text brings no picture: the import screen only closes
        ViewActivity text = Robolectric.buildActivity(ViewActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        assertTrue(text.isFinishing());
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
        // content that is no image decodes to no picture
        Uri notes = Uri.parse("content://media/external/images/media/77");
        Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(notes,
                () -> new java.io.ByteArrayInputStream("hello".getBytes()));
        // The registered stream returns plain text bytes, and the decoder must return a null
        // picture rather than fail.
        assertEquals(null, BitmapDecoder.loadCroppedBitmap(app, notes).first);
    }

    @Test
    public void aCameraThatCannotBeSetUpOpenedOrLockedLeavesTheScreenUsable() throws Exception {
        // Permissions are granted but Cameras.install is not called yet, so there is no camera to
        // open.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // no camera on the phone: nothing is opened and the controls stay usable
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        Camera2Fragment fragment = camera(activity);
        SurfaceTexture texture = new SurfaceTexture(false);
        fragment.textureView.setSurfaceTexture(texture);
        // The listener is called by hand with a 480x640 surface, which is the path that would open
        // the camera.
        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        // No device is opened when there is no camera.
        assertEquals(null, ReflectionHelpers.getField(fragment, "cameraDevice"));
        activity.findViewById(R.id.changeCameraImageView).performClick();
        // With no camera, switching must not crash, and the gallery button still starts a pick.
        activity.findViewById(R.id.galleryImageView).performClick();
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        // a refused open gives back the open/close permit, so the camera can still be closed
        Cameras.install(app);
        // Only the next open is refused, after the cameras have been installed.
        CameraManagerShadow.refuseNextOpen = true;
        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        // One available permit shows that the lock taken before the open was released when the
        // open was refused.
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(fragment, "cameraOpenCloseLock").availablePermits());

        // the older camera screen: an open that never got the lock gives back no permit
        CameraFragment legacy = CameraFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, legacy).commitNow();
        // The interrupt flag is set on the test thread, which is the thread openCamera runs on.
        Thread.currentThread().interrupt();
        legacy.openCamera(480, 640);
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(legacy, "cameraLock").availablePermits());
    }

    /** Plays the system for the process screen; returns the screen it opens. */
    private String processed(Intent process) throws Exception {
        // The intent must target the process screen, because a real activity is built from it.
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class, process).setup().get();
        // Building the screen starts the engine service, but the service runs only here, so the
        // next screen can be started.
        Engine.runStartedServices(app);
        Intent[] next = new Intent[1];
        // The assignment keeps the intent, because getNextStartedActivity removes it from the
        // queue.
        Screens.waitFor(() -> (next[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        // Robolectric hands the result to the screen on the engine's thread, which finishes it
        // just after starting the next one
        Screens.waitFor(activity::isFinishing);
        return next[0].getComponent().getClassName();
    }
}

/*
 * Inflates the camera controls and forwards shutter, gallery and camera-switch clicks to an
 * optional ControlsListener. It also shows the newest gallery image as a thumbnail on the gallery
 * button. The thumbnail loads in a background task at construction and again whenever a
 * StoragePermissionGrantedEvent arrives on the event bus, to which the view subscribes only while
 * attached to a window. The task queries both media stores, keeps the newer image, and hands a
 * thumbnail bitmap or, failing that, the image URI to the main thread for display.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norletix.apps.fabby.events.Subscriber;
import com.norletix.apps.fabby.events.impl.StoragePermissionGrantedEvent;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.util.MediaStoreUtils;
import com.squareup.picasso.Picasso;
import com.fabby.android.R;

import org.greenrobot.eventbus.Subscribe;

/**
 * Shared implementation for all camera controls views.
 */
public class CameraControlsLayout extends FrameLayout implements View.OnClickListener, Subscriber {
  private static final String TAG = CameraControlsLayout.class.getSimpleName();
  ImageView takePictureView;
  ImageView changeCameraView;
  ImageView galleryView;
  /**
   * Null until setControlsListener is called; clicks that arrive before then are ignored.
   */
  ControlsListener controlsListener;

  public CameraControlsLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    // Inflate the default layout.
    inflate(context, R.layout.view_camera_controls, this);

    // Initialize the views.
    takePictureView = (ImageView) findViewById(R.id.takePictureImageView);
    changeCameraView = (ImageView) findViewById(R.id.changeCameraImageView);
    galleryView = (ImageView) findViewById(R.id.galleryImageView);

    // Handle clicks on the buttons.
    takePictureView.setOnClickListener(this);
    changeCameraView.setOnClickListener(this);
    galleryView.setOnClickListener(this);

    // Starts the first thumbnail load right away. If the query fails, the task yields null and
    // nothing is shown until the permission event triggers another load.
    new ThumbnailLoadTask().execute(getContext());
  }

  @Override
  protected void onAttachedToWindow() {
    // Registering on attach and unregistering on detach keeps the bus from delivering events to a
    // view that is off screen.
    super.onAttachedToWindow();

    // Listen to the event-bus.
    BusManager.instance.register(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.takePictureImageView:
        if (controlsListener != null) {
          controlsListener.onShutterClick();
        }
        break;

      case R.id.galleryImageView:
        if (controlsListener != null) {
          controlsListener.onGalleryClick();
        }
        break;

      case R.id.changeCameraImageView:
        if (controlsListener != null) {
          controlsListener.onCameraSwitchClick();
        }
        break;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stop listening to the event-bus.
    BusManager.instance.unregister(this);

    super.onDetachedFromWindow();
  }

  @Subscribe
  public void onEvent(StoragePermissionGrantedEvent event) {
    // Reloads the thumbnail once storage access is granted, since the first load may have found
    // nothing.
    new ThumbnailLoadTask().execute(getContext());
  }

  public void setControlsListener(final ControlsListener controlsListener) {
    this.controlsListener = controlsListener;
  }

  /**
   * Loads the latest image added to the gallery in the background and displays its thumbnail on
   * the controls.
   */
  private final class ThumbnailLoadTask extends AsyncTask<Context, Void, MediaStoreUtils.ProcessedImage> {
    @Override
    protected final MediaStoreUtils.ProcessedImage doInBackground(Context... contexts) {
      try {
        // The caller passes the view's own context as the single argument.
        final Context context = contexts[0];
        final ContentResolver resolver = context.getContentResolver();
        final MediaStoreUtils.ImageInfo internalImage = MediaStoreUtils.queryLatestImage(resolver, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        final MediaStoreUtils.ImageInfo externalImage = MediaStoreUtils.queryLatestImage(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        final MediaStoreUtils.ImageInfo image;
        // When both dateTaken values are equal, the external image wins because the comparison
        // below is strict.
        if (internalImage != null && externalImage != null) {
          // Both are valid, more recent is preferred.
          image = internalImage.dateTaken > externalImage.dateTaken ? internalImage : externalImage;
        } else {
          // Pick the one is valid.
          image = internalImage != null ? internalImage : externalImage;
        }

        if (image != null) {
          // Load the thumbnail separately.
          Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), image.id, android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, null);

          // The thumbnail may be null; the URI and orientation travel with it so that
          // onPostExecute can fall back to the URI.
          return new MediaStoreUtils.ProcessedImage(image.uri, bitmap, image.orientation);
        }
      } catch (Exception e) {
      }
      // Any exception while querying or loading, and an empty result from both stores, end here as
      // null, so nothing is displayed.
      return null;
    }

    @Override
    protected final void onPostExecute(final MediaStoreUtils.ProcessedImage image) {
      if (image != null) {
        if (image.bitmap == null) {
          // Without a thumbnail, Picasso loads the full image URI into the view; the orientation
          // is not applied on this path.
          Picasso.with(galleryView.getContext()).load(image.uri).into(galleryView);
        } else {
          final Resources resources = getContext().getResources();
          final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                  .create(resources, image.bitmap);
          // The corner radius comes from thumbnail_picture_corner in pixels, and the view is
          // rotated by the stored orientation.
          final float radius = resources.getDimensionPixelSize(R.dimen.thumbnail_picture_corner);
          // Apply the corner radius to the rounded drawable.
          drawable.setCornerRadius(radius);
          galleryView.setImageDrawable(drawable);
          galleryView.setRotation(image.rotation);
        }
      }
    }
  }

  /**
   * Simple listener interface used by this container to send event signals to its parent.
   */
  public interface ControlsListener {
    void onShutterClick();

    void onGalleryClick();

    void onCameraSwitchClick();
  }
}

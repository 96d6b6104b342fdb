/*
 * Singleton Java side of the native render engine; the library is loaded through NativeLoader.
 * Native code calls setTabs and the setEffects overloads, each of which replaces a public list and
 * notifies a content URI so observers reload. Java callers feed frames to submitFrame, which
 * copies the bitmap's pixels into a direct buffer for native code. submitFrame then records the
 * rotated width, height and aspect ratio and keeps a result bitmap of that size.
 */
package com.norletix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;

import com.norletix.core.ui.CustomBackgroundEffect;
import com.norletix.core.ui.Effect;
import com.norletix.core.ui.SliderEffect;
import com.norletix.core.ui.Tab;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RenderEngine extends NativeLoader {
  /**
   * Notified after setTabs, so observers registered on it through a ContentResolver learn that the
   * tab list changed.
   */
  public static final Uri TABS_URI = Uri.parse("renderengine://tabs");
  public static final Uri EFFECTS_URI = Uri.parse("renderengine://effects");

  private static final RenderEngine instance = new RenderEngine();

  private RenderEngine() {}

  public List<Tab> tabs;

  public List<Effect> effects;

  /**
   * Must be set before any native set* callback, because notifyChange dereferences it.
   */
  public WeakReference<Context> context;

  public int width, height;

  public float aspectRatio;

  /**
   * Reused across frames; ensureBitmap reallocates it only when the requested size differs.
   */
  private Bitmap bitmap;

  public native int nativeInitEngine();

  public native boolean nativeIsGpuEnabled();

  public native int nativeSetSurface(Surface surface);

  public native int nativeSetYuvFrame(
      int width, int height, ByteBuffer yuvData, int orientation, int memoryType);

  private native int nativeSetRgbaFrame(
      int width, int height, ByteBuffer rgbaData, int orientation, int memoryType);

  public native int nativeGetProgress();

  public native int nativeCancelProcessFrame();

  public native int nativeReleaseSurface();

  public native int nativeStartEngine();

  public native int nativeTickEngine();

  public native int nativePauseEngine();

  public native int nativeResumeEngine();

  public native int nativeStopEngine();

  public native int nativeProcessFrame(Bitmap bitmap);

  public native int nativeCopyResult(Bitmap bitmap);

  public native int nativeGetWorkerSurfaceTextureId();

  private void notifyChange(Uri uri) {
    Context ctx = context.get();
    if (ctx != null) {
      ctx.getContentResolver().notifyChange(uri, null);
    }
  }

  /** Gets the current RenderEngine instance */
  @JniCallback
  public static RenderEngine get() {
    return instance;
  }

  @JniCallback
  private void setTabs(String[] ids, String[] names, int selectedIndex) {
    int length = ids.length;
    List<Tab> arr = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      Tab tab = new Tab();
      tab.setId(ids[i]);
      tab.setName(names[i]);
      tab.setSelected(i == selectedIndex);
      arr.add(tab);
    }
    // The list is replaced as a whole before observers are notified, never changed in place.
    tabs = arr;
    notifyChange(TABS_URI);
  }

  @JniCallback
  private void setEffects(String tab, String[] names, int selectedIndex) {
    int length = names.length;
    List<Effect> arr = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      Effect effect = new Effect();
      effect.setName(names[i]);
      effect.setTab(tab);
      effect.setSelected(i == selectedIndex);
      arr.add(effect);
    }
    effects = arr;
    notifyChange(EFFECTS_URI);
  }

  @JniCallback
  private void setEffects(String tab, double value) {
    SliderEffect effect = new SliderEffect();
    effect.setTab(tab);
    effect.setName("slider");
    effect.setSliderValue(value);
    effect.setSelected(true);
    // Arrays.asList returns a fixed-size list, so this effects list cannot grow or shrink.
    effects = Arrays.asList(new Effect[] {effect});
    notifyChange(EFFECTS_URI);
  }

  @JniCallback
  private void setEffects(String tab) {
    CustomBackgroundEffect effect = new CustomBackgroundEffect();
    effect.setTab(tab);
    effect.setName("custom");
    effect.setSelected(true);
    effects = Arrays.asList(new Effect[] {effect});
    notifyChange(EFFECTS_URI);
  }

  public void ensureBitmap(int width, int height) {
    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
  }

  public void submitFrame(Bitmap bitmap, int sensorOrientation, int memoryType) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Sized by the bitmap's allocation byte count, which can be larger than the pixel data of a
    // reused bitmap.
    final ByteBuffer rgbaBuffer = ByteBuffer.allocateDirect(bitmap.getAllocationByteCount());
    bitmap.copyPixelsToBuffer(rgbaBuffer);
    ((Buffer) rgbaBuffer).rewind();
    // After the rewind, native code reads the buffer from position 0. The dimensions passed here
    // are those of the bitmap before rotation.
    nativeSetRgbaFrame(w, h, rgbaBuffer, sensorOrientation, memoryType);

    // A sensor turned 90 or 270 degrees swaps the output size: a 640x480 frame becomes 480 wide
    // and 640 high.
    if (sensorOrientation == 90 || sensorOrientation == 270) {
      int tmp = h;
      h = w;
      w = tmp;
    }

    // Height over width after the swap; for that 480x640 output, 640 / 480 gives about 1.33.
    aspectRatio = (float) h / (float) w;
    this.width = w;
    this.height = h;
    ensureBitmap(w, h);
  }
}

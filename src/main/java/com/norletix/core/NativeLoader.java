package com.norletix.core;

/** Loads the native library once for its subclasses. */
/* package */ abstract class NativeLoader {

  static {
    // Runs once, when the first subclass is initialized, before any native method can be called.
    System.loadLibrary("aim-wrapper");
  }
}

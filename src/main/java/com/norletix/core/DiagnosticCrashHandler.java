package com.norletix.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.DiagnosticEvent;
import unnamed.InvalidMessageException;
import unnamed.MessageParser;
import unnamed.NativeComponent;

/**
 * Logs signals that terminate the current process.
 *
 * <p>The native signal handler writes the signals into files in a directory, from which they are
 * read back later.
 */
public final class DiagnosticCrashHandler extends NativeComponent {
  private File crashDir;
  private boolean handlerInstalled;

  public static final DiagnosticCrashHandler instance = new DiagnosticCrashHandler();

  static native void nativeEnableSignalLogging(boolean enabled);

  static native byte[] nativeReadSignalFromFile(String path);

  static native boolean nativeSetSignalHandler(String path);

  /** Enables signal logging (from the native side). */
  public synchronized void enable() {
    // The handler is installed once; a failed install leaves the flag false so that the next call
    // retries.
    if (!handlerInstalled) {
      // init must run first, or crashDir is null here.
      boolean isSignalHandlerInstalled = nativeSetSignalHandler(crashDir.getAbsolutePath());
      if (!isSignalHandlerInstalled) {
        throw new IllegalStateException("Failed to set signal handler");
      }
      handlerInstalled = true;
    }
    nativeEnableSignalLogging(true);
  }

  /** Disables signal logging (from the native side). */
  public synchronized void disable() {
    nativeEnableSignalLogging(false);
  }

  /** Returns all crashes written into the crash directory. */
  public synchronized List<DiagnosticEvent> readCrashes() throws InvalidMessageException {
    if (crashDir == null) {
      throw new IllegalStateException("DiagnosticCrashHandler was not inited.");
    }

    List<DiagnosticEvent> signals = new ArrayList<>();
    // listFiles returns null when the directory is missing or unreadable; an empty list is
    // returned then.
    File[] files = crashDir.listFiles();
    if (files == null) {
      return signals;
    }

    for (File file : files) {
      if (file.isFile()) {
        byte[] signalBytes = nativeReadSignalFromFile(file.getAbsolutePath());
        if (signalBytes != null) {
          // One unparsable file aborts the whole read with InvalidMessageException; files are not
          // removed afterwards.
          signals.add(MessageParser.parse(DiagnosticEvent.defaultInstance, signalBytes));
        }
      }
    }
    return signals;
  }

  /** Sets the directory for written signals. */
  public synchronized void init(File crashDir) {
    // The directory can be set only once.
    if (this.crashDir != null) {
      throw new IllegalStateException("Signal handler has been inited already.");
    }
    if (!crashDir.exists() && !crashDir.mkdirs()) {
      throw new RuntimeException("Failed to create folder to log signals.");
    }
    this.crashDir = crashDir;
  }
}

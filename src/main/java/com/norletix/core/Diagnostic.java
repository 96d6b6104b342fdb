package com.norletix.core;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import unnamed.ByteFiles;
import unnamed.CrashInfo;
import unnamed.CrashInfoBuilder;
import unnamed.DiagnosticEvent;
import unnamed.DiagnosticEventBuilder;
import unnamed.Experiment;
import unnamed.NativeComponent;
import unnamed.SignalInfo;
import unnamed.SignalInfoBuilder;

/**
 * Provides diagnostic methods.
 *
 * <p>Writes crash and signal events as well as experiments to files in the diagnostic directory.
 */
public class Diagnostic extends NativeComponent {
  public boolean enabled;
  public boolean pending;
  public File directory;
  public File expFile;
  public File eventFile;

  public static final Diagnostic instance = new Diagnostic();

  private Diagnostic() {
  }

  private static native String nativeGenerateDiagnosticFileName();

  /** Returns the version of the native library. */
  public static native String nativeGetVersion();

  /** Runs the OpenCL info experiment and returns its serialized result. */
  public static native byte[] nativeRunOpenClInfoExperiment(byte[] input);

  /** Runs the OpenGL segmenter experiment and returns its serialized result. */
  public static native byte[] nativeRunXenoOpenGlSegmenterExperiment(byte[] input);

  /**
   * Construct a {@link DiagnosticEvent} which records a
   * crash occurred on a given thread.
   */
  public static DiagnosticEvent buildCrashEvent(Thread thread, Throwable throwable) {
    // Each field write below first copies the message if the builder was already built, so an
    // earlier built CrashInfo never changes.
    CrashInfoBuilder crashBuilder = (CrashInfoBuilder) CrashInfo.defaultInstance.newBuilder();

    String exceptionName = throwable.getClass().getCanonicalName();
    // A built message is copied before it is modified.
    if (crashBuilder.isBuilt) {
      crashBuilder.copyOnWrite();
      crashBuilder.isBuilt = false;
    }
    CrashInfo crash = (CrashInfo) crashBuilder.instance;
    Objects.requireNonNull(exceptionName);
    // Bit 1 marks exceptionName as set; bit 2 below marks threadId.
    crash.bitField |= 1;
    crash.exceptionName = exceptionName;

    long threadId = thread.getId();
    if (crashBuilder.isBuilt) {
      crashBuilder.copyOnWrite();
      crashBuilder.isBuilt = false;
    }
    crash = (CrashInfo) crashBuilder.instance;
    crash.bitField |= 2;
    crash.threadId = threadId;

    // add the name of each cause to fully serialize crashes.
    while ((throwable = throwable.getCause()) != null) {
      crashBuilder.addCause(throwable.getClass().getCanonicalName());
    }

    DiagnosticEventBuilder eventBuilder = newEventBuilder();
    if (eventBuilder.isBuilt) {
      eventBuilder.copyOnWrite();
      eventBuilder.isBuilt = false;
    }
    DiagnosticEvent event = (DiagnosticEvent) eventBuilder.instance;
    CrashInfo crashInfo = (CrashInfo) crashBuilder.build();
    event.payload = crashInfo;
    // Case 3 tags the payload as CrashInfo; it must match the object stored in payload.
    event.payloadCase = 3;

    return (DiagnosticEvent) eventBuilder.build();
  }

  /**
   * Constructs a {@link DiagnosticEventBuilder} with timestamp set to
   * {@link #currentTimeNanos()}.
   */
  public static DiagnosticEventBuilder newEventBuilder() {
    DiagnosticEventBuilder builder =
        (DiagnosticEventBuilder) DiagnosticEvent.defaultInstance.newBuilder();
    // The timestamp is taken when the builder is created, not when the event is written.
    long nanos = currentTimeNanos();
    if (builder.isBuilt) {
      builder.copyOnWrite();
      builder.isBuilt = false;
    }
    DiagnosticEvent event = (DiagnosticEvent) builder.instance;
    event.bitField |= 1;
    event.timestampNanos = nanos;
    return builder;
  }

  /**
   * Creates a new {@link File} in the diagnostic directory.
   *
   * @param ext the extension of the end of the filename.
   */
  public final File newFile(String ext) {
    String filename = nativeGenerateDiagnosticFileName() + ext;
    // Each call asks the native side for a new base name, so the extension is the only part that
    // comes from the caller.
    return new File(directory, filename);
  }

  /** Returns the number of nanoseconds since Jan. 01, 1970. */
  public static long currentTimeNanos() {
    // This has only millisecond resolution: 1,500 ms becomes 1,500,000,000 ns.
    return System.currentTimeMillis() * 1000000;
  }

  /** Returns true if the diagnostic module has an experiment or telemetry pending to send. */
  public final boolean hasPendingDiagnostics() {
    boolean hasPendingExperiment = expFile.exists() && pending;
    // Pending telemetry counts only while diagnostics are disabled; an experiment file counts
    // either way.
    boolean hasPendingTelemetry = eventFile.exists() && !enabled && pending;
    return hasPendingExperiment || hasPendingTelemetry;
  }

  /** Records a crash event. */
  public final void recordCrash(Thread thread, Throwable throwable) {
    DiagnosticEvent event = buildCrashEvent(thread, throwable);
    // A failed crash write is dropped so that recording a crash never throws.
    try {
      writeEvent(event);
    } catch (IOException e) {
      // No way to respond if diagnostics fail
    }
  }

  public final void recordSignalEvent(int signal) {
    if (!enabled) {
      return;
    }
    try {
      DiagnosticEventBuilder eventBuilder = newEventBuilder();
      SignalInfoBuilder signalBuilder =
          (SignalInfoBuilder) SignalInfo.defaultInstance.newBuilder();
      if (signalBuilder.isBuilt) {
        signalBuilder.copyOnWrite();
        signalBuilder.isBuilt = false;
      }
      SignalInfo signalInfo = (SignalInfo) signalBuilder.instance;
      // A signal of 0 raises NullPointerException, which is not caught here because only
      // IOException is.
      if (signal == 0) {
        throw new NullPointerException();
      }
      // The stored value is one less than the signal number: signal 11 is stored as 10.
      signalInfo.signal = signal - 1;
      signalInfo.bitField |= 1;
      if (eventBuilder.isBuilt) {
        eventBuilder.copyOnWrite();
        eventBuilder.isBuilt = false;
      }
      DiagnosticEvent event = (DiagnosticEvent) eventBuilder.instance;
      SignalInfo builtSignal = (SignalInfo) signalBuilder.build();
      event.payload = builtSignal;
      // Case 6 tags the payload as SignalInfo.
      event.payloadCase = 6;
      writeEvent((DiagnosticEvent) eventBuilder.build());
    } catch (IOException e) {
      // A failed write is recorded as a crash; if that write also fails, it is dropped.
      recordCrash(Thread.currentThread(), e);
    }
  }

  public final void writeEvent(DiagnosticEvent event) throws IOException {
    ByteFiles.write(event.toByteArray(), newFile(".eve"));
  }

  public final void writeExperiment(Experiment experiment) throws IOException {
    ByteFiles.write(experiment.toByteArray(), newFile(".exp"));
  }
}

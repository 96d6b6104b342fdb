/*
 * Java wrapper around a native frame source identified by a long handle. Its methods pass that
 * handle to native code to count frames, tell video from still, read frames into a file or a GL
 * texture, and query frame size, rate and audio path. release frees the native side once and
 * zeroes the handle.
 */
package com.norletix.core;

public class FrameIterator {
    public long handle;
    public int height;
    public int width;

    public FrameIterator(long handle) {
        this.handle = handle;
    }

    private native int nativeGetFramesCount(long handle);

    private native boolean nativeIsVideo(long handle);

    private native void nativeRelease(long handle);

    public native String nativeGetAudioPath(long handle);

    public native int nativeGetVideoFrameHeight(long handle);

    public native int nativeGetVideoFrameRate(long handle);

    public native int nativeGetVideoFrameWidth(long handle);

    public native int nativeReadNextFrameToFile(long handle, String path, int i);

    public native int nativeReadNextFrameToTexture(long handle, int textureId, int i);

    public final int getFramesCount() {
        return nativeGetFramesCount(this.handle);
    }

    public final boolean isVideo() {
        return nativeIsVideo(this.handle);
    }

    public final void release() {
        // A zero handle marks the source as released, so repeat calls do nothing.
        if (0 != this.handle) {
            nativeRelease(this.handle);
            this.handle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}

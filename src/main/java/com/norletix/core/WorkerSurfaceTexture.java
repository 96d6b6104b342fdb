/*
 * Process-wide singleton that wraps the render engine's worker texture id in a SurfaceTexture and
 * gives native code, through its JniCallback methods, a texture transform matrix. The frame
 * listener sets a flag on whatever thread delivers it. update consumes that flag, latches the new
 * image and rebuilds the matrix, or else returns the previous matrix. get calls
 * NativeLoader.ensureLoaded before returning the instance.
 */
package com.norletix.core;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import com.norletix.core.jni.NativeLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class WorkerSurfaceTexture {
    private static final String TAG = WorkerSurfaceTexture.class.getSimpleName();

    private static final WorkerSurfaceTexture INSTANCE = new WorkerSurfaceTexture();
    /**
     * compareAndSet in update makes each frame signal trigger at most one texture update, even
     * with the listener on another thread.
     */
    private AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private float[] transformMatrix;
    public SurfaceTexture surfaceTexture;

    private WorkerSurfaceTexture() {
        int id = RenderEngine.get().nativeGetWorkerSurfaceTextureId();
        this.surfaceTexture = new SurfaceTexture(id);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                WorkerSurfaceTexture.this.frameAvailable.set(true);
            }
        });

        // Stays identity until the first frame arrives, so early update calls return an identity
        // matrix.
        transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
    }

    @JniCallback
    public static WorkerSurfaceTexture get() {
        NativeLoader.ensureLoaded();
        return INSTANCE;
    }

    @JniCallback
    private float[] update(int angle) {
        if (frameAvailable.compareAndSet(true, false)) {
            // updateTexImage must run on the thread whose GL context owns the texture, which is
            // the native caller's thread.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            // drop the translation part before rotating
            transformMatrix[12] = 0.0f;
            transformMatrix[13] = 0.0f;
            transformMatrix[14] = 0.0f;
            Matrix.rotateM(transformMatrix, 0, (float) angle, 0.0f, 0.0f, 1.0f);
        }
        // The same array is returned on every call and overwritten in place by the next update
        // that sees a new frame.
        return transformMatrix;
    }
}

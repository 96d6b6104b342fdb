/*
 * Replaces the shadows of ImageReader and of its SurfaceImage with these subclasses, chosen
 * through shadow pickers, so every image a reader produces reports synthetic YUV_420_888 planes.
 * getPlanes builds new planes on each call from the image's width and height alone. Each plane is
 * a heap ByteBuffer wrapped around a fresh array.
 */
package com.norletix.apps.fabby;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Plays the camera sensor. Robolectric's native ImageReader only takes RGBA frames, so its plain
 * ImageReader shadow is used: a frame posted to the reader's surface becomes an image of the
 * reader's size, and its YUV_420_888 planes hold a picture whose brightness grows from left to
 * right, warm in colour (V above neutral, U neutral).
 */
@Implements(value = ImageReader.class, shadowPicker = CameraImageShadow.Picker.class)
public class CameraImageShadow extends ShadowImageReader {
    /**
     * Robolectric asks this picker which shadow class to use for ImageReader; it always answers
     * this subclass.
     */
    public static final class Picker implements ShadowPicker<ShadowImageReader> {
        @Override
        public Class<? extends ShadowImageReader> pickShadowClass() {
            return CameraImageShadow.class;
        }
    }

    /** The images the reader hands out. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false,
            shadowPicker = CameraImageShadow.Frame.Picker.class)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        public static final class Picker implements ShadowPicker<ShadowImageReader.ShadowSurfaceImage> {
            @Override
            public Class<? extends ShadowImageReader.ShadowSurfaceImage> pickShadowClass() {
                return Frame.class;
            }
        }

        /**
         * Robolectric injects the real Image this shadow belongs to, so its width and height are
         * the reader's size.
         */
        @RealObject
        private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] luma = new byte[width * height];
            for (int i = 0; i < luma.length; i++) {
                // Luma depends only on the column: for width 640, column 0 is 0, column 320 is 127
                // and column 639 is 254; values above 127 turn negative as signed bytes but read
                // back as the same unsigned samples.
                luma[i] = (byte) (255 * (i % width) / width);
            }
            // Chroma is halved in each direction, as 4:2:0 needs: a 640x480 frame gets 320x240 =
            // 76800 bytes per plane, and an odd size drops its last column or row.
            byte[] u = new byte[(width / 2) * (height / 2)];
            // 128 is the midpoint of an unsigned byte, the zero point of a chroma sample.
            Arrays.fill(u, (byte) 128);
            byte[] v = new byte[u.length];
            Arrays.fill(v, (byte) 200);
            // Each row stride equals the plane's width and the pixel stride is 1, so rows carry no
            // padding and U and V are separate, not interleaved.
            return new Image.Plane[]{plane(luma, width), plane(u, width / 2), plane(v, width / 2)};
        }
    }

    /**
     * The returned plane hands out the same buffer on every getBuffer, so a position moved by one
     * reader is seen by the next read of that plane.
     */
    private static Image.Plane plane(byte[] data, int rowStride) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}

package com.norletix.core.io;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ImageConverter {
    public static byte[] toNv21(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        int offset = 0;
        Image.Plane[] planes = image.getPlanes();
        // YUV_420_888 has 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes: a full
        // luma plane plus two quarter-size chroma planes.
        byte[] data = new byte[image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        byte[] rowData = new byte[planes[0].getRowStride()];
        for (int i = 0; i < planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are subsampled by two in each direction.
            int w = (i == 0) ? width : width / 2;
            int h = (i == 0) ? height : height / 2;
            // NV21 keeps the luma plane whole, then interleaves the chroma samples as V, U pairs:
            // V (plane 2) at the even bytes after the luma, U (plane 1) at the odd ones.
            int outputStride = (i == 0) ? 1 : 2;
            if (i > 0) {
                offset = width * height + (i == 1 ? 1 : 0);
            }
            for (int row = 0; row < h; row++) {
                // 12 bits / 8 = 1, so the packed path applies only to luma with a pixel stride of 1.
                int bytesPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
                if (pixelStride == bytesPerPixel && outputStride == 1) {
                    int length = w * bytesPerPixel;
                    // Copies only the visible width; any padding up to rowStride is skipped by
                    // moving the position.
                    buffer.get(data, offset, length);
                    // Advance buffer the remainder of the row stride, unless on the last row.
                    if (h - row != 1) {
                        ((Buffer) buffer).position(buffer.position() + rowStride - length);
                    }
                    offset += length;
                } else {
                    if (h - row == 1) {
                        // The last row can be shorter than rowStride, so only enough bytes are
                        // read to reach the last sample at (w - 1) * pixelStride.
                        buffer.get(rowData, 0, (w - 1) * pixelStride + 1);
                    } else {
                        buffer.get(rowData, 0, rowStride);
                    }
                    for (int col = 0; col < w; col++) {
                        data[offset] = rowData[col * pixelStride];
                        offset += outputStride;
                    }
                }
            }
        }
        return data;
    }
}

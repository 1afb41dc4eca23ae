package com.samsung.android.sdk.camera.impl.internal;

import android.media.Image;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Surface helpers of the preview path. The natives reach the buffer queue behind a surface and
 * return a status; a queue whose consumer is gone reports STATUS_ABANDONED, which is thrown here as
 * BufferQueueAbandonedException. Other failures are left to the native side.
 */
public final class NativeUtil {
    // NO_INIT: the buffer queue has no consumer any more.
    private static final int STATUS_ABANDONED = -19;

    private NativeUtil() {
    }

    public static Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException {
        // The native writes the width into size[0] and the height into size[1].
        int[] size = new int[2];
        // Only STATUS_ABANDONED throws. On any other status the size is whatever the native left
        // in the array, 0x0 if it wrote nothing.
        checkStatus(native_getSurfaceSize(surface, size));
        return new Size(size[0], size[1]);
    }

    /**
     * Returns the format the surface's buffers have now.
     */
    public static int detectSurfaceType(Surface surface) throws BufferQueueAbandonedException {
        int[] format = new int[1];
        // As with the size, a status other than STATUS_ABANDONED returns the array's value, 0 if
        // unwritten.
        checkStatus(native_detectSurfaceType(surface, format));
        return format[0];
    }

    /**
     * Sets the size and format of the surface's buffers.
     *
     * @param cpuProducer true to connect to the surface as a producer that writes from the CPU
     */
    public static void configureSurface(Surface surface, int width, int height, int format, boolean cpuProducer)
            throws BufferQueueAbandonedException {
        checkStatus(native_configureSurface(surface, width, height, format, cpuProducer));
    }

    public static void setSurfaceFormat(Surface surface, int format) throws BufferQueueAbandonedException {
        checkStatus(native_setSurfaceFormat(surface, format));
    }

    /**
     * Queues one frame of the given size and format, read from the start of the buffer.
     */
    public static void produceFrame(Surface surface, ByteBuffer buffer, int width, int height, int format)
            throws BufferQueueAbandonedException {
        checkStatus(native_produceFrame(surface, buffer, width, height, format));
    }

    /**
     * Gives the surface the transform of the image, so the frame produced next is shown as the
     * image would be.
     *
     * @param mirror true to flip the frame horizontally as well
     */
    public static void setTransformImage(Surface surface, Image image, boolean mirror)
            throws BufferQueueAbandonedException {
        checkStatus(native_setTransformImage(surface, image, mirror));
    }

    /**
     * Writes a YUV_420_888 image as NV21 into the buffer: the Y rows, then the V and U samples
     * interleaved, each half the width and half the height. Any row and pixel stride of the planes
     * is read. The buffer is left with its position at 0 and its limit after the frame.
     */
    public static void convertFlexibleToNV21(Image image, ByteBuffer nv21) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // clear() resets position and limit, so old contents don't matter. Capacity must hold
        // width*height + 2*(width/2)*(height/2) bytes, 3110400 for 1920x1080, or put() throws
        // BufferOverflowException.
        nv21.clear();
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute get, so the plane buffers' positions stay where they were.
                nv21.put(y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()));
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // Halving truncates, so an odd width or height drops the last chroma column or row: 5x3
        // gives 2x1 pairs.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // V before U is what makes this NV21; the other order would be NV12.
                nv21.put(v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride()));
                nv21.put(u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride()));
            }
        }
        // flip() sets the limit to the bytes written and the position to 0.
        nv21.flip();
    }

    private static void checkStatus(int status) throws BufferQueueAbandonedException {
        // Every other status returns normally, failures included.
        if (status == STATUS_ABANDONED) {
            throw new BufferQueueAbandonedException();
        }
    }

    /**
     * The surface's buffer queue was abandoned: its consumer is gone.
     */
    public static class BufferQueueAbandonedException extends Exception {
        public BufferQueueAbandonedException() {
            super("BufferQueue has been abandoned");
        }
    }

    // JNI functions
    private static native int native_getSurfaceSize(Surface surface, int[] size);
    private static native int native_detectSurfaceType(Surface surface, int[] format);
    private static native int native_configureSurface(Surface surface, int width, int height, int format, boolean cpuProducer);
    private static native int native_setSurfaceFormat(Surface surface, int format);
    private static native int native_produceFrame(Surface surface, ByteBuffer buffer, int width, int height, int format);
    private static native int native_setTransformImage(Surface surface, Image image, boolean mirror);
}

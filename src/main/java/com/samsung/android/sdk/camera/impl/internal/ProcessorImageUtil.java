/*
 * Wraps a buffer of processed output in an Image that callers read like a camera image.
 * createInstance builds planes that are views at fixed offsets of that one buffer. The image keeps
 * the format, the size and a timestamp taken when it is made. Closing drops the planes, and after
 * that the getters that check for closing throw IllegalStateException.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Makes an android.media.Image over a buffer of processed data. A JPEG image has one plane with
 * the whole stream; any other format is read as NV21: the Y plane, then interleaved V and U.
 */
public final class ProcessorImageUtil {
    private ProcessorImageUtil() {
    }

    public static Image createInstance(ByteBuffer buffer, int format, int width, int height) {
        return createInstance(buffer, format, width, height, false);
    }

    /**
     * @param isCopy true when the buffer is the SDK's own copy rather than the engine's output;
     *               both are read the same way
     */
    public static Image createInstance(ByteBuffer buffer, int format, int width, int height, boolean isCopy) {
        Plane[] planes;
        if (format == ImageFormat.JPEG) {
            // JPEG data is a compressed stream with no rows, so a single plane spans the whole
            // buffer and both strides are 0.
            planes = new Plane[]{new Plane(buffer, 0, 0, 0)};
        } else {
            // Chroma starts right after the width*height luma bytes. For a 4x2 image, the V plane
            // starts at byte 8 and the U plane at byte 9. Both have pixel stride 2, because V and
            // U alternate. Their row stride is width, because each chroma row holds width/2 V,U
            // pairs.
            int chromaOffset = width * height;
            planes = new Plane[]{new Plane(buffer, 0, width, 1),
                    new Plane(buffer, chromaOffset + 1, width, 2),
                    new Plane(buffer, chromaOffset, width, 2)};
        }
        return new BufferImage(format, width, height, planes);
    }

    private static final class BufferImage extends Image {
        private final int mFormat;
        private final int mWidth;
        private final int mHeight;
        private final long mTimestamp;
        private Plane[] mPlanes;

        BufferImage(int format, int width, int height, Plane[] planes) {
            mFormat = format;
            mWidth = width;
            mHeight = height;
            mPlanes = planes;
            // This is the time the wrapper was created, in System.nanoTime units, not the capture
            // time of the data.
            mTimestamp = System.nanoTime();
        }

        @Override
        public int getFormat() {
            throwIfClosed();
            return mFormat;
        }

        @Override
        public int getWidth() {
            throwIfClosed();
            return mWidth;
        }

        @Override
        public int getHeight() {
            throwIfClosed();
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            throwIfClosed();
            return mTimestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            throwIfClosed();
            // The array is cloned, so a caller that replaces entries in it cannot change the
            // planes this image holds.
            return mPlanes.clone();
        }

        @Override
        public void close() {
            // A null mPlanes is the closed flag that throwIfClosed tests. Closing only drops the
            // references; the buffer itself stays with whoever passed it in.
            mPlanes = null;
        }

        private void throwIfClosed() {
            if (mPlanes == null) {
                throw new IllegalStateException("Image is already closed");
            }
        }
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        Plane(ByteBuffer buffer, int offset, int rowStride, int pixelStride) {
            // duplicate() gives its own position, so the caller's buffer is not moved. slice()
            // then makes index 0 of the plane fall at the offset, and the plane runs to the
            // buffer's limit.
            ByteBuffer slice = buffer.duplicate();
            slice.position(offset);
            mBuffer = slice.slice();
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}

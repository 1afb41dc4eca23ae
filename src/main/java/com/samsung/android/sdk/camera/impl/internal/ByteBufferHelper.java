package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies an image into a direct buffer as the native engine takes it: a JPEG image as its
 * compressed stream, any other image as NV21. The buffer is reused between calls, so its content
 * is valid only until the next call.
 */
public class ByteBufferHelper {
    private ByteBuffer mBuffer;

    public ByteBuffer getByteBuffer(Image image) {
        if (image.getFormat() == ImageFormat.JPEG) {
            // A duplicate, so the image's own buffer position is left as it was; rewind reads the
            // stream from its start.
            ByteBuffer data = image.getPlanes()[0].getBuffer().duplicate();
            data.rewind();
            // The buffer holds exactly the compressed bytes before flip.
            ensureCapacity(data.remaining());
            mBuffer.put(data);
            mBuffer.flip();
        } else {
            // NV21 takes 1.5 bytes a pixel: 1920 × 1080 needs 3,110,400 bytes.
            ensureCapacity(image.getWidth() * image.getHeight() * 3 / 2);
            NativeUtil.convertFlexibleToNV21(image, mBuffer);
        }
        return mBuffer;
    }

    private void ensureCapacity(int size) {
        // A larger image replaces the buffer; a smaller one reuses it.
        if (mBuffer == null || mBuffer.capacity() < size) {
            mBuffer = ByteBuffer.allocateDirect(size);
        }
        // Resets position and limit, so each call writes from the start of the buffer.
        mBuffer.clear();
    }
}

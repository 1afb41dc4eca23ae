package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;

/**
 * The native image core behind SCameraImage. Images live in the core and are named by handle;
 * 0 and -1 are no image. Formats are SCameraImage's, with 2 for RGBA32.
 */
final class SCameraImageInterface {
    /**
     * Only static native calls; no instance is made.
     */
    private SCameraImageInterface() {
    }

    /**
     * Returns the handle of a new image, or 0 or -1 when none was made.
     */
    static native long nativeCreateSIImage(int width, int height, int format);
    static native long nativeCreateSIImagefromYuvBuffer(int width, int height, int format, byte[] data);
    static native long nativeCreateSIImagefromJpegBuffer(int format, byte[] data);
    static native long nativeCreateSIImagefromBitmap(Bitmap bitmap, int format);
    static native long nativeCreateSIImagefromFile(String filePath, int format);
    static native long nativeConvertImageFormat(long handle, int format);
    /**
     * Frees the image behind the handle.
     */
    static native void nativeDeleteSIImage(long handle);
    static native int nativeGetWidth(long handle);
    static native int nativeGetHeight(long handle);
    static native int nativeGetFormat(long handle);
    static native int nativeGetBpp(long handle);
    /**
     * The pixel comes back packed into one int in the image's own format.
     */
    static native int nativeGetPixel(long handle, int x, int y);
    static native void nativeSetPixel(long handle, int x, int y, int value);
    static native byte[] nativeReadData(long handle);
    static native void nativeWriteData(long handle, byte[] data);
    static native int[] nativeGetArgb(long handle);
    /**
     * Scales the first image into the size of the second.
     */
    static native void nativeResize(long source, long target);
    /**
     * @return -1 when the file cannot be written
     */
    static native int nativeSaveAsJpeg(long handle, String path, int quality);
    /**
     * Writes the image data unencoded, in its own format.
     */
    static native int nativeSaveAsRaw(long handle, String path);
    static native byte[] nativeGetJpeg(long handle);
}

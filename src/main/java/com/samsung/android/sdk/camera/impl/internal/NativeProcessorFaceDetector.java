package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;
import android.media.Image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Face detection of the native engine, for the beauty filter. A JPEG file or Image is passed as
 * its encoded bytes.
 */
public class NativeProcessorFaceDetector {
    /**
     * The faces found, the size of the image searched, the box of the main face and the range of
     * its skin tone.
     */
    public static class FaceInfo {
        public int mFaceNum;
        public int mWidth;
        public int mHeight;
        public int mFaceLeft;
        public int mFaceTop;
        public int mFaceRight;
        public int mFaceBottom;
        public int mSkinToneMin;
        public int mSkinToneMax;
    }

    //jni
    private long mNativeContext;

    public void initialize() {
        // Must come before any processImage call.
        native_initialize();
    }

    public void deinitialize() {
        // Frees the native detector, which initialize must set up again before further use.
        native_release();
    }

    public FaceInfo processImage(Bitmap bitmap) {
        FaceInfo faceInfo = new FaceInfo();
        // The engine fills faceInfo; fields it does not set stay 0.
        native_detect_bitmap(bitmap, faceInfo);
        return faceInfo;
    }

    public FaceInfo processImage(String filePath) throws IOException {
        FaceInfo faceInfo = new FaceInfo();
        // The whole file is read into memory; a failed read throws IOException before detection.
        native_detect_jpeg(Files.readAllBytes(Paths.get(filePath)), faceInfo);
        return faceInfo;
    }

    public FaceInfo processImage(Image image) {
        // A duplicate, so the image's own buffer position is left as it was.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer().duplicate();
        // Reads all of plane 0, which for a JPEG image holds the compressed stream.
        buffer.position(0);
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        FaceInfo faceInfo = new FaceInfo();
        native_detect_jpeg(jpeg, faceInfo);
        return faceInfo;
    }

    // JNI functions
    private native void native_initialize();
    private native void native_release();
    private native void native_detect_bitmap(Object bitmap, FaceInfo faceInfo);
    private native void native_detect_jpeg(byte[] jpeg, FaceInfo faceInfo);
}

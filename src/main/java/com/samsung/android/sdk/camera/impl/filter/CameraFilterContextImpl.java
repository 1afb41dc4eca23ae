/*
 * Applies a chosen image filter to bitmaps, image files and JPEG camera images by passing the
 * pixels to a native library through JNI. An instance must be initialized before use and every
 * public method checks this: initialize sets up the native context and the optional face detector
 * and reads the native version, and deinitialize tears them down. setFilter selects the native
 * effect only when the filter identity changes, and it records whether the filter is the beauty
 * filter. In beauty mode, each processImage call first runs face detection and sends a face
 * description plus the stored beauty parameter as the native effect parameter. Inputs whose size
 * breaks the native version's alignment rule take a slower path through a decoded bitmap and a
 * re-encoded JPEG.
 */
package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.image.SCameraImage;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorFaceDetector;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class CameraFilterContextImpl {
    private final static String TAG = "SEC_SDK/" + CameraFilterContextImpl.class.getSimpleName();
    /**
     * Changed only through setInitialized and read by the check methods, so initialize and
     * deinitialize must alternate.
     */
    private boolean isInitialized = false;
    /**
     * Filter currently selected in native code, compared by package name and name to skip
     * reselecting. Clearing it in deinitialize makes the first setFilter after re-initializing
     * always select the effect again.
     */
    private CameraFilterManagerImpl.FilterInfoImpl mFilterInfo = null;
    private String mFilterParameter = null;
    /**
     * Appended to the face description on each beauty-mode call rather than sent from setFilter. A
     * null parameter is stored as "intensity=0".
     */
    private String mBeautyParameter;

    /**
     * Set by setFilter only when the filter changes; beauty mode makes each processImage call
     * overwrite the native effect parameter.
     */
    private int mProcessingMode = MODE_BASIC_EFFECT; // 0: basic effect, 1: beauty filter
    private static final int MODE_BASIC_EFFECT = 0;
    private static final int MODE_BEAUTY_EFFECT = 1;

    /**
     * Upper bound for both width and height on all three processImage paths: 8192x8192 passes, and
     * 8193 in either dimension is rejected.
     */
    private static final int MAX_IMAGE_SIZE = 8192;

    /**
     * Null when the native core base is not loaded, in which case beauty mode always sends
     * "face=0".
     */
    private final NativeProcessorFaceDetector mFaceProcessor;

    //jni
    private long mNativeContext;
    /**
     * Stays 1 until initialize replaces it with the native version, and it picks which size
     * alignment rule forces the bitmap path.
     */
    private int mVersion = 1;

    protected void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    /**
     * Throws IllegalStateException so native calls are never made on a context that was not set up
     * or was already released.
     */
    protected void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("SCameraFilterContext is not initialized.");
        }
    }

    protected void checkNotInitialized() {
        if (isInitialized) {
            throw new IllegalStateException("SCameraFilterContext is already initialized.");
        }
    }

    protected boolean isInitialized() {
        return isInitialized;
    }


    /**
     * The face detector exists only when the core base library is loaded; otherwise face detection
     * is skipped.
     */
    public CameraFilterContextImpl() {
        if (NativeProcessor.checkCoreBaseLoaded()) {
            mFaceProcessor = new NativeProcessorFaceDetector();
        } else {
            mFaceProcessor = null;
        }
    }

    /**
     * Order matters: the native context is created and given a weak reference to this object
     * before native_initialize, the version is read after initialization, and the flag is set
     * last, so an exception leaves the instance uninitialized. The boolean from native_initialize
     * is ignored.
     */
    public void initialize() {
        checkNotInitialized();
        //jni
        native_setup(new WeakReference<CameraFilterContextImpl>(this));
        native_initialize();

        if (mFaceProcessor != null) {
            mFaceProcessor.initialize();
        }
        mVersion = native_getVersion();
        setInitialized(true);
    }

    /**
     * Releases the face detector before the native context. The processing mode and beauty
     * parameter survive, but the cleared filter forces reselection next time.
     */
    public void deinitialize() {
        checkInitialized();

        if (mFaceProcessor != null) {
            mFaceProcessor.deinitialize();
        }

        native_release();

        mFilterInfo = null;
        setInitialized(false);
    }

    public void setFilter(SCameraFilterInfo filterInfo, String parameter) {
        checkInitialized();
        Precondition.checkNotNull(filterInfo, "filterInfoImpl must not null");
        // Any SCameraFilterInfo that is not a FilterInfoImpl fails here with ClassCastException.
        CameraFilterManagerImpl.FilterInfoImpl filterInfoImpl = (CameraFilterManagerImpl.FilterInfoImpl) filterInfo;

        // When package and name match the current filter, isChanged becomes false, so only the
        // parameter below is applied and the native effect stays as it is.
        boolean isChanged = true;
        if (mFilterInfo == null) {
            isChanged = true;
            mFilterInfo = filterInfoImpl;
        } else if (mFilterInfo.getPackageName().equals(filterInfoImpl.getPackageName())
                && mFilterInfo.getName().equals(filterInfoImpl.getName())) {
            isChanged = false;

        } else {
            isChanged = true;
            mFilterInfo = filterInfoImpl;
        }

        boolean isBeautyFilter = false;
        // The beauty filter is recognised only by this exact package and name pair.
        if (filterInfoImpl.getPackageName().equals("com.samsung.android.provider.filterprovider")
                && filterInfoImpl.getName().equals("Beauty")) {
            isBeautyFilter = true;
        }
        if (isChanged == true) {
            // internal:id convert to int
            String identifier = filterInfoImpl.getFilterIdentifier();
            boolean isInternal = identifier.substring(0, 8).equals("internal");
            String convStr = identifier.substring(11);
            SDKUtil.Log.v(TAG, "CameraFilterContextImpl setEffect(" + convStr + ")");

            if (isBeautyFilter == true) {
                mProcessingMode = MODE_BEAUTY_EFFECT;
            } else {
                mProcessingMode = MODE_BASIC_EFFECT;
            }

            if (isInternal) {
                native_setEffect_internal(Integer.valueOf(convStr));
            } else {
                native_setEffect_external(convStr);
            }
        }
        // A beauty parameter is kept on the Java side and sent per image together with the face
        // data. Any other filter's parameter goes to native code at once, and a null parameter
        // leaves the previous native parameter in place.
        if (isBeautyFilter == true) {
            mBeautyParameter = parameter;
            if (mBeautyParameter == null) {
                mBeautyParameter = "intensity=0";
            }
        } else {
            SDKUtil.Log.v(TAG, "CameraFilterContextImpl Parameter(" + parameter + ")");
            mFilterParameter = parameter;
            if (mFilterParameter != null) {
                native_setEffect_parameter(mFilterParameter);
            }
        }
    }

    /**
     * Returns whatever the native bitmap call produces, cast to Bitmap; the size check runs before
     * any native work.
     */
    public Bitmap processImage(Bitmap data) {
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null.");

        if (data.getWidth() > MAX_IMAGE_SIZE ||
                data.getHeight() > MAX_IMAGE_SIZE) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            data.getWidth(), data.getHeight(),
                            MAX_IMAGE_SIZE, MAX_IMAGE_SIZE));
        }

        if (mProcessingMode == MODE_BEAUTY_EFFECT) {
            NativeProcessorFaceDetector.FaceInfo faceInfo = null;

            if (mFaceProcessor != null) {
                faceInfo = mFaceProcessor.processImage(data);
            }

            String param;
            // With one face, the string has this form:
            // "face=1,width=640,height=480,left=100,top=80,right=300,bottom=320,tonemin=…,tonemax=…,intensity=0".
            // Each key takes the matching detector field, and the stored beauty parameter always
            // comes last.
            if (faceInfo != null && faceInfo.mFaceNum > 0) {
                param = "face=" + faceInfo.mFaceNum
                        + ",width=" + faceInfo.mWidth
                        + ",height=" + faceInfo.mHeight
                        + ",left=" + faceInfo.mFaceLeft
                        + ",top=" + faceInfo.mFaceTop
                        + ",right=" + faceInfo.mFaceRight
                        + ",bottom=" + faceInfo.mFaceBottom
                        + ",tonemin=" + faceInfo.mSkinToneMin
                        + ",tonemax=" + faceInfo.mSkinToneMax
                        + "," + mBeautyParameter;
            } else {
                // With no detector or no face found, only "face=0" is sent, without the beauty
                // parameter.
                param = "face=" + 0;
            }

            native_setEffect_parameter(param);
        }

        return (Bitmap) native_process_bitmap(data);
    }

    public void processImage(String inputFileName, String outputFileName) {
        checkInitialized();
        Precondition.checkNotNull(inputFileName, "inputFileName must not null.");
        Precondition.checkNotNull(outputFileName, "outputFileName must not null.");

        // The input is checked only for existence, not for readability.
        if (!checkInputFilePermission(inputFileName)) {
            throw new IllegalArgumentException("input file does not exist.");
        }

        if (!checkOutputFilePermission(outputFileName)) {
            throw new IllegalArgumentException("output file is invalid.");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read, without decoding pixels. If the file cannot be decoded,
        // outWidth is left at -1 and the next check rejects it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputFileName, options);

        if (options.outWidth < 1 || options.outHeight < 1) {
            throw new IllegalArgumentException(
                    String.format("Image with size (w=%d, h=%d) is not valid.",
                            options.outWidth, options.outHeight));
        }

        if (options.outWidth > MAX_IMAGE_SIZE ||
                options.outHeight > MAX_IMAGE_SIZE) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            options.outWidth, options.outHeight, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE));
        }

        if (mProcessingMode == MODE_BEAUTY_EFFECT) {
            NativeProcessorFaceDetector.FaceInfo faceInfo = null;

            // A read failure in face detection is logged and taken as no face found, so the native
            // parameter keeps no face of the previous call.
            try {
                if (mFaceProcessor != null) {
                    faceInfo = mFaceProcessor.processImage(inputFileName);
                }

                String param;
                if (faceInfo != null && faceInfo.mFaceNum > 0) {
                    param = "face=" + faceInfo.mFaceNum
                            + ",width=" + faceInfo.mWidth
                            + ",height=" + faceInfo.mHeight
                            + ",left=" + faceInfo.mFaceLeft
                            + ",top=" + faceInfo.mFaceTop
                            + ",right=" + faceInfo.mFaceRight
                            + ",bottom=" + faceInfo.mFaceBottom
                            + ",tonemin=" + faceInfo.mSkinToneMin
                            + ",tonemax=" + faceInfo.mSkinToneMax
                            + "," + mBeautyParameter;
                } else {
                    param = "face=" + 0;
                }

                native_setEffect_parameter(param);
            } catch (IOException e) {
                e.printStackTrace();
                native_setEffect_parameter("face=" + 0);
            }
        }

        // Version 1 needs both sides to be multiples of 16, so 1000x750 takes the bitmap path
        // while 1024x768 goes straight to the native file call. Version 2 diverts only an even
        // width with an odd height, such as 640x481. Any other version always uses the native file
        // call.
        if ((mVersion == 1 && (options.outWidth % 16 != 0 || options.outHeight % 16 != 0)) ||
                (mVersion == 2 && options.outWidth % 2 == 0 && options.outHeight % 2 != 0)) {
            // The fallback decodes the file, filters the bitmap natively and writes a JPEG at
            // quality 98. Each intermediate is released or recycled as soon as it is consumed. If
            // any step yields null, nothing is written and no error is raised.
            SCameraImage cameraImage = new SCameraImage(inputFileName, SCameraImage.FORMAT_NV21);
            if (cameraImage != null) {
                Bitmap bitmap = cameraImage.getBitmap();
                cameraImage.release();
                if (bitmap != null) {
                    Bitmap processedBitmap = (Bitmap) native_process_bitmap(bitmap);
                    bitmap.recycle();
                    if (processedBitmap != null) {
                        SCameraImage outCameraImage = new SCameraImage(processedBitmap);
                        processedBitmap.recycle();
                        outCameraImage.saveAsJpeg(outputFileName, 98);
                        outCameraImage.release();
                    }
                }
            }
        } else {
            native_process_file(inputFileName, outputFileName);
        }
    }


    /**
     * True only for a non-empty path that exists; it may be a file or a directory.
     */
    private boolean checkInputFilePermission(String filePath) {
        if (filePath == null ||
                filePath.length() < 1) {
            return false;
        }

        boolean bPermission = false;
        File file = new File(filePath);
        if (file != null &&
                file.exists()) {
            bPermission = true;
        }

        return bPermission;
    }


    /**
     * Accepts only a path that contains '/' and ends in ".jpg" or ".jpeg" in any case, with an
     * existing writable parent directory. "/sdcard/out.JPG" checks "/sdcard", "out.jpg" fails for
     * lacking a slash, and "/out.jpg" checks an empty path, which does not exist.
     */
    private boolean checkOutputFilePermission(String filePath) {
        if (filePath == null ||
                filePath.length() < 1) {
            return false;
        }

        int fileNameStartIdx = filePath.lastIndexOf("/");
        if (fileNameStartIdx < 0) {
            return false;
        } else {
            String lowerCaseFileName = filePath.toLowerCase();
            if (!(lowerCaseFileName.endsWith(".jpeg") ||
                    lowerCaseFileName.endsWith(".jpg"))) {
                return false;
            }
        }

        String folderPath = filePath.substring(0, fileNameStartIdx);

        File file = new File(folderPath);
        boolean bPermission = false;
        if (file != null &&
                file.exists() &&
                file.isDirectory() &&
                file.canWrite()) {
            bPermission = true;
        }

        return bPermission;
    }

    /**
     * Accepts only JPEG images; invalid format or size is logged and then thrown with the same
     * message.
     */
    public Image processImage(Image data) {
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null.");

        if (data.getFormat() != ImageFormat.JPEG ||
                data.getHeight() < 1 ||
                data.getWidth() < 1) {

            String errorString = "size is not valid";
            if (data.getFormat() != ImageFormat.JPEG) {
                errorString = "format is invalid.";
            }
            SDKUtil.Log.e(TAG, String.format(
                    "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                    data.getWidth(),
                    data.getHeight(),
                    data.getFormat(),
                    errorString
                    ));

            throw new IllegalArgumentException(
                    String.format(
                            "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                            data.getWidth(),
                            data.getHeight(),
                            data.getFormat(),
                            errorString
                    ));
        }

        if (data.getWidth() > MAX_IMAGE_SIZE ||
                data.getHeight() > MAX_IMAGE_SIZE) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            data.getWidth(), data.getHeight(),
                            MAX_IMAGE_SIZE, MAX_IMAGE_SIZE));
        }

        if (mProcessingMode == MODE_BEAUTY_EFFECT) {
            NativeProcessorFaceDetector.FaceInfo faceInfo = null;

            if (mFaceProcessor != null) {
                faceInfo = mFaceProcessor.processImage(data);
            }

            String param;
            if (faceInfo != null && faceInfo.mFaceNum > 0) {
                param =  "face=" + faceInfo.mFaceNum
                        + ",width=" + faceInfo.mWidth
                        + ",height=" + faceInfo.mHeight
                        + ",left=" + faceInfo.mFaceLeft
                        + ",top=" + faceInfo.mFaceTop
                        + ",right=" + faceInfo.mFaceRight
                        + ",bottom=" + faceInfo.mFaceBottom
                        + ",tonemin=" + faceInfo.mSkinToneMin
                        + ",tonemax=" + faceInfo.mSkinToneMax
                        + "," + mBeautyParameter;
            } else {
                param = "face=" + 0;
            }

            native_setEffect_parameter(param);
        }

        // The JPEG bytes are read from the first plane. The position is reset to 0 so the
        // remaining count covers the whole buffer.
        Image.Plane[] planes = data.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        buffer.position(0);


        ByteBuffer outBuffer = null;

        // Same alignment rule as the file path, applied to the Image's reported width and height.
        if ((mVersion == 1 && (data.getWidth() % 16 != 0 || data.getHeight() % 16 != 0)) ||
                (mVersion == 2 && data.getWidth() % 2 == 0 && data.getHeight() % 2 != 0)) {
            // Unaligned sizes are processed through a decoded bitmap
            byte[] imageData = new byte[buffer.remaining()];
            buffer.get(imageData);
            SCameraImage cameraImage = new SCameraImage(SCameraImage.FORMAT_NV21, imageData);

            if (cameraImage != null) {
                Bitmap bitmap = cameraImage.getBitmap();
                cameraImage.release();

                if (bitmap != null) {
                    Bitmap tmpBitmap = (Bitmap)native_process_bitmap(bitmap);
                    bitmap.recycle();
                    if (tmpBitmap != null) {
                        SCameraImage outCameraImage = new SCameraImage(tmpBitmap);
                        tmpBitmap.recycle();
                        if (outCameraImage != null) {
                            byte[] output = outCameraImage.getJpegStream();
                            outCameraImage.release();
                            if (output != null) {
                                // The encoded bytes are copied into a direct buffer and rewound so
                                // the new Image reads from the start. Only this path passes the
                                // extra true flag to createInstance.
                                outBuffer = ByteBuffer.allocateDirect(output.length);
                                outBuffer.put(output);
                                outBuffer.position(0);
                                return ProcessorImageUtil.createInstance(outBuffer, ImageFormat.JPEG, data.getWidth(), data.getHeight(), true);
                            }
                        }
                    }
                }
            }
        } else {
            // The native call gets the buffer and its byte count, and its result becomes the new
            // JPEG image.
            outBuffer = native_process_image(buffer, buffer.remaining());

            if (outBuffer != null) {
                return ProcessorImageUtil.createInstance(outBuffer, ImageFormat.JPEG, data.getWidth(), data.getHeight());
            }
        }
        // Null is returned when any fallback step produces null or the native call returns no
        // buffer.
        return null;
    }

    // JNI functions
    private static final native void native_init();
    private final native void native_setup(Object weakSelf) throws IllegalStateException;

    private native boolean native_initialize();
    private native boolean native_release();
    private native boolean native_setEffect_internal(int effect);
    private native boolean native_setEffect_external(String effect);
    private native boolean native_setEffect_parameter(String params);
    private native Object native_process_bitmap(Object data);
    private native void native_process_file(String inputFileName, String outputFileName);
    private native ByteBuffer native_process_image(Object data, int length);
    private native int native_getVersion();

    static {
        // Runs once when the class loads, so it always precedes native_setup on any instance.
        native_init();
    }
}

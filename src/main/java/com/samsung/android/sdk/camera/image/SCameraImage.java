/*
 * Wraps one native image, reached through a long handle, and caches its width, height and format
 * in Java fields so the getters need no native call. Each constructor obtains the handle in its
 * own way: by allocating, copying a raw buffer, decoding an encoded buffer or file, or adopting a
 * Bitmap. It then fills the cached fields from the native side. Each public constructor and method
 * first requires NativeProcessor.checkCoreBaseLoaded() and otherwise throws
 * UnsupportedOperationException. A width of -1 marks an instance with no usable image, and the
 * data methods reject it. FORMAT_RGB24 data goes through temporary FORMAT_YUYV images for JPEG
 * encoding, decoding and Bitmap output, and those temporaries are deleted as soon as they are
 * consumed.
 */
package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.File;

/**
 * Each instance owns at most one native image in mNativeImageAddr. Every constructor starts all
 * four fields at -1 and fills them only after a handle has been obtained, so -1 in mWidth means
 * nothing may be read or written.
 */
public class SCameraImage {
    static final int PROCESSING_MODE_AP = 0;
    static final int PROCESSING_MODE_CL_NEON = 1;
    /**
     * Log tag shared by the verbose log call at the top of each method.
     */
    protected static final String TAG = "SEC_SDK/" + SCameraImage.class.getSimpleName();
    /**
     * FORMAT_RGBA32 is not in SUPPORTED_FORMAT, so callers cannot create an image in this layout
     * directly; it is only reached through conversion or a Bitmap.
     */
    private static final int FORMAT_RGBA32 = 2;
    /**
     * Assigned in the static block at the end of the class and scanned by isAvailableFormat. It
     * lists RGB24, NV21 and YUYV, the only formats the validating constructors accept.
     */
    protected static final int[] SUPPORTED_FORMAT;
    public static final int FORMAT_RGB24 = 0;
    public static final int FORMAT_NV21 = 3;
    /**
     * Used by the single-argument file constructor, which has no format parameter.
     */
    public static final int FORMAT_DEFAULT = FORMAT_NV21;
    public static final int FORMAT_YUYV = 4;
    /**
     * Cached from the native image after creation; -1 when no image is held, and every data method
     * tests this field for that case.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Besides being returned by getFormat, it picks the conversion path in setPixel, saveAsJpeg,
     * getBitmap and getJpegStream, and getBpp uses -1 here to detect a missing image.
     */
    private int mFormat;
    /**
     * Starts as -1 and returns to -1 after release; 0 can be stored by the handle constructor or
     * by a failed native create. Both values mean no native image to free.
     */
    private long mNativeImageAddr;

    /**
     * Allocates a native image of the given size and format. The cached fields are read back from
     * the native image rather than copied from the arguments, so they show whatever the native
     * side created.
     */
    public SCameraImage(int width, int height, int format) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.Log.v(TAG, "SCameraImage Null buffer");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            SDKUtil.logImageUsage();
            // Width and height must both be at least 1. Format 2 (RGBA32) is rejected here because
            // it is not in SUPPORTED_FORMAT.
            if(!isAvailableFormat(format) || width <= 0 || height <= 0) {
                throw new IllegalArgumentException("error while create SCameraImage width : " + width + ", height : " + height + ", format : " + format);
            } else {
                this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImage(width, height, format);
                this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
            }
        }
    }

    /**
     * Copies a raw pixel buffer into a new native image. The buffer must hold exactly
     * width*height*bpp/8 bytes.
     */
    public SCameraImage(int width, int height, int format, byte[] data) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.Log.v(TAG, "SCameraImage from YuvBuffer");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            SDKUtil.logImageUsage();
            // Null data is reported before the format and size checks, so a null buffer always
            // gives "data does not exist".
            if(data == null) {
                throw new IllegalArgumentException("data does not exist");
            } else if(!isAvailableFormat(format) || width <= 0 || height <= 0) {
                throw new IllegalArgumentException("error while create SCameraImage width : " + width + ", height : " + height + ", format : " + format);
            } else {
                this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromYuvBuffer(width, height, format, data);
                // The fields are set from the arguments before the size check because getBpp
                // refuses to run while mFormat is still -1.
                this.mWidth = width;
                this.mHeight = height;
                this.mFormat = format;
                // The expected length comes from the bits per pixel reported for the new image. At
                // 640x480 with 12 bits per pixel the buffer must be 640*480*12/8 = 460800 bytes,
                // and any other length fails.
                if(width * height * this.getBpp() / 8 != data.length) {
                    // Frees the native image created just above, so a constructor that throws
                    // leaves no allocation behind.
                    this.release();
                    throw new IllegalArgumentException("yuvbuffer size is not fit for given format");
                }
            }
        }
    }

    /**
     * Decodes an encoded byte stream, so width and height come from the decoded data rather than
     * from any argument.
     */
    public SCameraImage(int format, byte[] data) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.Log.v(TAG, "SCameraImage from JpegBuffer");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            SDKUtil.logImageUsage();
            if(data == null) {
                throw new IllegalArgumentException("data does not exist");
            } else if(!isAvailableFormat(format)) {
                throw new IllegalArgumentException("Format is not supported");
            } else {
                // For FORMAT_RGB24 the buffer is decoded as FORMAT_YUYV first and then converted;
                // the intermediate image is freed once the conversion returns.
                if(format == FORMAT_RGB24) {
                    long tempImageAddr = SCameraImageInterface.nativeCreateSIImagefromJpegBuffer(FORMAT_YUYV, data);
                    // A 0 or -1 handle from decoding means the bytes could not be decoded, and the
                    // constructor fails before any conversion is attempted.
                    if(tempImageAddr == 0L || tempImageAddr == -1L) {
                        throw new IllegalArgumentException("file is invalid");
                    }

                    this.mNativeImageAddr = SCameraImageInterface.nativeConvertImageFormat(tempImageAddr, FORMAT_RGB24);
                    SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
                    this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                    this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                    this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
                } else {
                    // NV21 and YUYV are decoded straight into the requested format with no
                    // intermediate image.
                    this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromJpegBuffer(format, data);
                    // The same 0 or -1 failure test as the RGB24 branch, but with a message that
                    // names the buffer.
                    if(this.mNativeImageAddr == 0L || this.mNativeImageAddr == -1L) {
                        throw new IllegalArgumentException("Buffer is not Jpeg format");
                    }

                    this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                    this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                    this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
                }

            }
        }
    }

    /**
     * Package-private constructor that adopts an existing native handle without checking the core
     * library. A handle of 0 gives an instance whose fields stay -1. Data methods then reject it,
     * and release and finalize never try to delete it.
     */
    SCameraImage(long handle) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.logImageUsage();
        SDKUtil.Log.v(TAG, "SCameraImage copied");
        if(handle == 0L) {
            this.mNativeImageAddr = handle;
            this.mWidth = -1;
            this.mHeight = -1;
            this.mFormat = -1;
        } else {
            this.mNativeImageAddr = handle;
            this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
            this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
            this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
        }

    }

    /**
     * Creates the native image from a Bitmap as FORMAT_RGBA32. If creation fails, the object is
     * left with -1 fields and no exception is thrown.
     */
    public SCameraImage(Bitmap bitmap) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.Log.v(TAG, "SCameraImage from Bitmap");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            SDKUtil.logImageUsage();
            // The image is always created as FORMAT_RGBA32, which makes this the only public
            // constructor that yields that format.
            this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromBitmap(bitmap, FORMAT_RGBA32);
            // Both 0 and -1 count as failure. The fields stay -1, so later calls fail with "Null
            // image." rather than touching a bad handle.
            if(this.mNativeImageAddr != -1L && this.mNativeImageAddr != 0L) {
                this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
            } else {
                this.mWidth = -1;
                this.mHeight = -1;
                this.mFormat = -1;
            }

        }
    }

    /**
     * Loads an image file in FORMAT_DEFAULT.
     */
    public SCameraImage(String filePath) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.Log.v(TAG, "SCameraImage from filePath");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            // Null path, then a missing file, then an undecodable file each get their own message,
            // in that order.
            SDKUtil.logImageUsage();
            if(filePath == null) {
                throw new IllegalArgumentException("filepath is null");
            } else if(new File(filePath).exists()) {
                // FORMAT_DEFAULT is NV21, so this constructor always asks for an NV21 decode.
                this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromFile(filePath, FORMAT_DEFAULT);
                if(this.mNativeImageAddr != 0L && this.mNativeImageAddr != -1L) {
                    this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                    this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                    this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
                } else {
                    throw new IllegalArgumentException("file is invalid");
                }
            } else {
                throw new IllegalArgumentException("file does not exist");
            }
        }
    }

    /**
     * Loads an image file in the requested format. FORMAT_RGB24 goes through a FORMAT_YUYV
     * intermediate, the same way the encoded-buffer constructor does.
     */
    public SCameraImage(String filePath, int format) {
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
        this.mNativeImageAddr = -1L;
        SDKUtil.Log.v(TAG, "SCameraImage from Filepath");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            SDKUtil.logImageUsage();
            // The checks run in the order null path, missing file, unsupported format. A bad
            // format on a missing file is therefore reported as "file does not exist".
            if(filePath == null) {
                throw new IllegalArgumentException("filepath is null");
            } else if(!(new File(filePath)).exists()) {
                throw new IllegalArgumentException("file does not exist");
            } else if(!isAvailableFormat(format)) {
                throw new IllegalArgumentException("Format is not supported");
            } else {
                if(format == FORMAT_RGB24) {
                    long tempImageAddr = SCameraImageInterface.nativeCreateSIImagefromFile(filePath, FORMAT_YUYV);
                    if(tempImageAddr == 0L || tempImageAddr == -1L) {
                        throw new IllegalArgumentException("file is invalid");
                    }

                    this.mNativeImageAddr = SCameraImageInterface.nativeConvertImageFormat(tempImageAddr, FORMAT_RGB24);
                    SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
                    this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                    this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                    this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
                } else {
                    // NV21 and YUYV are decoded directly. A 0 or -1 handle means the decode
                    // failed.
                    this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromFile(filePath, format);
                    if(this.mNativeImageAddr != 0L && this.mNativeImageAddr != -1L) {
                        this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
                        this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
                        this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
                    } else {
                        throw new IllegalArgumentException("file is invalid");
                    }
                }

            }
        }
    }

    /**
     * Returns the cached value, which is -1 after release or a failed Bitmap construction. No
     * native call is made.
     */
    public int getWidth() {
        SDKUtil.Log.v(TAG, "getWidth " + this.mWidth);
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            return this.mWidth;
        }
    }

    public int getHeight() {
        SDKUtil.Log.v(TAG, "getHeight " + this.mHeight);
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            return this.mHeight;
        }
    }

    public int getFormat() {
        SDKUtil.Log.v(TAG, "getFormat " + this.mFormat);
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            return this.mFormat;
        }
    }

    /**
     * Coordinates must satisfy 0 <= x < width and 0 <= y < height. For a 640x480 image, (639, 479)
     * is accepted and (640, 0) gives "wrong point". The -1 width test comes first so that a
     * released image reports "Null image.". The returned int comes from the native side as is.
     */
    public int getPixel(int x, int y) {
        SDKUtil.Log.v(TAG, "getPixel " + x + " " + y);
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else if(x < 0 || x >= this.mWidth || y < 0 || y >= this.mHeight) {
            throw new IllegalArgumentException("wrong point");
        } else {
            return SCameraImageInterface.nativeGetPixel(this.mNativeImageAddr, x, y);
        }
    }

    /**
     * Writing is allowed only for FORMAT_RGB24. The format test runs before the -1 width test, so
     * calling this on a released image (format -1) fails with "Format is not supported" rather
     * than "Null image.".
     */
    public void setPixel(int x, int y, int value) {
        SDKUtil.Log.v(TAG, "setPixel " + x + " " + y);
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mFormat != FORMAT_RGB24) {
            throw new IllegalArgumentException("Format is not supported");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else if(x < 0 || x >= this.mWidth || y < 0 || y >= this.mHeight) {
            throw new IllegalArgumentException("wrong point");
        } else {
            SCameraImageInterface.nativeSetPixel(this.mNativeImageAddr, x, y, value);
        }
    }

    /**
     * Quality must lie in 1..100. A FORMAT_RGB24 image is converted to FORMAT_YUYV before
     * encoding, and the temporary copy is freed on both the success and the failure path.
     */
    public void saveAsJpeg(String path, int quality) {
        SDKUtil.Log.v(TAG, "saveAsJpeg");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            // Quality is validated before the path and image checks.
            Precondition.checkArgumentInRange(quality, 1, 100, "quality");
            if(path == null) {
                throw new IllegalArgumentException("pathname is null");
            } else if(this.mWidth == -1) {
                throw new IllegalArgumentException("Data is null");
            } else {
                if(this.mFormat == FORMAT_RGB24) {
                    long tempImageAddr = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_YUYV);
                    // A -1 return from the native save means the file could not be written. The
                    // temporary YUYV image is deleted before throwing so it is not leaked.
                    if(SCameraImageInterface.nativeSaveAsJpeg(tempImageAddr, path, quality) == -1) {
                        SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
                        throw new IllegalArgumentException("Can not make file from given path");
                    }

                    SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
                } else if(SCameraImageInterface.nativeSaveAsJpeg(this.mNativeImageAddr, path, quality) == -1) {
                    throw new IllegalArgumentException("Can not make file from given path");
                }

            }
        }
    }

    /**
     * Writes the native pixel data to the path with no format conversion. A -1 return from the
     * native call means the file could not be created.
     */
    public void saveAsRaw(String path) {
        SDKUtil.Log.v(TAG, "saveAsRaw");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(path == null) {
            throw new IllegalArgumentException("pathname is null");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Data is null");
        } else if(SCameraImageInterface.nativeSaveAsRaw(this.mNativeImageAddr, path) == -1) {
            throw new IllegalArgumentException("Can not make file from given path");
        }
    }

    /**
     * Returns the array produced by the native read of this image's data. Only the -1 width case
     * is rejected before the call.
     */
    public byte[] getPixels() {
        SDKUtil.Log.v(TAG, "getPixels");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else {
            return SCameraImageInterface.nativeReadData(this.mNativeImageAddr);
        }
    }

    /**
     * The buffer must match the image size exactly, and short and long buffers get separate
     * messages. For a 100x100 image reporting 24 bits per pixel, the size is 100*100*24/8 = 30000
     * bytes, so 29999 gives "too short buffer" and 30001 gives "too long buffer".
     */
    public void setPixels(byte[] data) {
        SDKUtil.Log.v(TAG, "setPixels");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else if(data == null) {
            throw new IllegalArgumentException("null buffer");
        } else if(data.length < this.mWidth * this.mHeight * this.getBpp() / 8) {
            throw new IllegalArgumentException("too short buffer");
        } else if(data.length > this.mWidth * this.mHeight * this.getBpp() / 8) {
            throw new IllegalArgumentException("too long buffer");
        } else {
            SCameraImageInterface.nativeWriteData(this.mNativeImageAddr, data);
        }
    }

    /**
     * Asks the native image for its bits per pixel. It tests mFormat rather than mWidth, which
     * lets the raw-buffer constructor call it right after setting the fields. Callers divide the
     * result by 8 to get a byte count.
     */
    public int getBpp() {
        SDKUtil.Log.v(TAG, "getBpp");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mFormat == -1) {
            throw new IllegalArgumentException("Null image.");
        } else {
            return SCameraImageInterface.nativeGetBpp(this.mNativeImageAddr);
        }
    }

    /**
     * Can be called more than once: after the first call the handle is -1, so later calls only
     * reset the fields. Setting mWidth to -1 also stops finalize from deleting the same handle
     * again.
     */
    public void release() {
        SDKUtil.Log.v(TAG, "release");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else {
            // Handles of 0 and -1 are skipped because neither refers to a native image.
            if(this.mNativeImageAddr != -1L && this.mNativeImageAddr != 0L) {
                SCameraImageInterface.nativeDeleteSIImage(this.mNativeImageAddr);
                this.mNativeImageAddr = -1L;
            }

            this.mWidth = -1;
            this.mHeight = -1;
            this.mFormat = -1;
        }
    }

    /**
     * Package-private access to the raw handle, which can be -1 or 0 when no image is held.
     */
    long getImageAddr() {
        return this.mNativeImageAddr;
    }

    /**
     * Always returns an ARGB_8888 bitmap at full size. FORMAT_RGB24 is converted to FORMAT_YUYV and
     * then to FORMAT_RGBA32, and FORMAT_RGBA32 is read directly; each intermediate image is freed
     * once it has been consumed.
     */
    public Bitmap getBitmap() {
        SDKUtil.Log.v(TAG, "getBitmap");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else {
            Bitmap bitmap;
            // An RGBA32 image, such as one built from a Bitmap, is read directly with no
            // conversion.
            if(this.mFormat == FORMAT_RGBA32) {
                bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(this.mNativeImageAddr), this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
            } else if(this.mFormat == FORMAT_RGB24) {
                long tempImageAddr = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_YUYV);
                long tempImageAddr2 = SCameraImageInterface.nativeConvertImageFormat(tempImageAddr, FORMAT_RGBA32);
                SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
                bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(tempImageAddr2), this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
                SCameraImageInterface.nativeDeleteSIImage(tempImageAddr2);
            } else {
                // NV21 and YUYV are converted straight to RGBA32 through one temporary image,
                // which is deleted after the Bitmap is built.
                long tempImageAddr = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_RGBA32);
                bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(tempImageAddr), this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
                SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
            }

            return bitmap;
        }
    }

    /**
     * Returns a scaled copy. Both requested sides must be at least 100 and no larger than the
     * current image, so only downscaling or same-size output is possible. For a 1920x1080 image,
     * 640x360 works, 640x99 gives "Too small to resize.", and 2000x1000 gives "Too Big to
     * resize.". Aspect ratio is not preserved.
     */
    public Bitmap getBitmap(int reqWidth, int reqHeight) {
        SDKUtil.Log.v(TAG, "getBitmap witdh : " + reqWidth + " height " + reqHeight);
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else if(reqWidth >= 100 && reqHeight >= 100) {
            if(reqWidth <= this.mWidth && reqHeight <= this.mHeight) {
                // The resize destination is an NV21 image, so the source is converted to NV21 first
                // when it is not already in that format.
                long resizedImageAddr = SCameraImageInterface.nativeCreateSIImage(reqWidth, reqHeight, FORMAT_NV21);
                // The Bitmap is built with the size reported by the resize target, so its
                // dimensions match the ARGB data read from that image.
                int resizedWidth = SCameraImageInterface.nativeGetWidth(resizedImageAddr);
                int resizedHeight = SCameraImageInterface.nativeGetHeight(resizedImageAddr);
                long resizeTarget = this.mNativeImageAddr;
                // An NV21 image is resized from its own handle. Any other format is first
                // converted into a temporary NV21 copy.
                if(this.mFormat != FORMAT_NV21) {
                    resizeTarget = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_NV21);
                }

                SCameraImageInterface.nativeResize(resizeTarget, resizedImageAddr);
                // Only the temporary copy is deleted. When resizeTarget is this image's own
                // handle, deleting it would free the data this instance still owns.
                if(resizeTarget != this.mNativeImageAddr) {
                    SCameraImageInterface.nativeDeleteSIImage(resizeTarget);
                }

                // The resized NV21 image is converted to FORMAT_RGBA32 for Bitmap creation, and
                // both native images are freed before returning.
                long rgbImageAddr = SCameraImageInterface.nativeConvertImageFormat(resizedImageAddr, FORMAT_RGBA32);
                SCameraImageInterface.nativeDeleteSIImage(resizedImageAddr);
                Bitmap bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(rgbImageAddr), resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
                SCameraImageInterface.nativeDeleteSIImage(rgbImageAddr);
                return bitmap;
            } else {
                throw new IllegalArgumentException("Too Big to resize.");
            }
        } else {
            throw new IllegalArgumentException("Too small to resize.");
        }
    }

    /**
     * Returns an encoded JPEG byte stream. A FORMAT_RGB24 image is encoded through a temporary
     * FORMAT_YUYV copy.
     */
    public byte[] getJpegStream() {
        SDKUtil.Log.v(TAG, "getJpegStream");
        if(!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        } else if(this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        } else {
            // For FORMAT_RGB24, encoding runs on a temporary YUYV copy, which is deleted after the
            // bytes are returned by the native call.
            if(this.mFormat == FORMAT_RGB24) {
                long tempImageAddr = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_YUYV);
                byte[] bytes = SCameraImageInterface.nativeGetJpeg(tempImageAddr);
                SCameraImageInterface.nativeDeleteSIImage(tempImageAddr);
                return bytes;
            } else {
                // NV21 and YUYV images are encoded directly from this image's handle.
                return SCameraImageInterface.nativeGetJpeg(this.mNativeImageAddr);
            }
        }
    }

    /**
     * Frees the native image when the object is collected, unless mWidth is -1. That skips
     * released instances, failed Bitmap constructions and adopted 0 handles. The call to
     * super.finalize runs even if the native delete throws.
     */
    protected void finalize() throws Throwable {
        try {
            if(this.mWidth != -1) {
                SCameraImageInterface.nativeDeleteSIImage(this.mNativeImageAddr);
            }
        } finally {
            super.finalize();
        }

    }

    /**
     * Linear scan over SUPPORTED_FORMAT. For example, 3 (NV21) returns true and 2 (RGBA32) returns
     * false.
     */
    static boolean isAvailableFormat(int format) {
        for(int i = 0; i < SUPPORTED_FORMAT.length; ++i) {
            if(SUPPORTED_FORMAT[i] == format) {
                return true;
            }
        }

        return false;
    }

    static {
        // Runs when the class is initialised, before any constructor or isAvailableFormat call can
        // read the array.
        SUPPORTED_FORMAT = new int[]{FORMAT_RGB24, FORMAT_NV21, FORMAT_YUYV};
    }
}

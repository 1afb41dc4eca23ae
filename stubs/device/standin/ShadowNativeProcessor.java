/*
 * Stand-in for the device's native processor engine: answers the natives of NativeProcessor.
 * Each processor keeps its parameters, starting from defaults: still and stream size the first of
 * their size lists (only sizes from those lists are taken), still formats JPEG, stream format NV21,
 * frames a request takes HDR 3..3, depth of field 2..2, low light 2..5 (told per request by command
 * 1000), haze 1. Each still is read as it comes (JPEG, else NV21 of the still size); one that can't
 * be read, a JPEG that does not decode, ends the request with event 1 and ERROR_UNREADABLE_STILL in
 * arg1. A complete request is answered by event 64 with its first frame in the still output format,
 * converted between JPEG and NV21 by the image core stand-in where the two formats differ. Preview
 * frames (16) are left as they are.
 */
package standin;

import android.graphics.ImageFormat;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(NativeProcessor.class)
public class ShadowNativeProcessor {
    /**
     * The stand-in's own error code: a still of the request could not be read.
     */
    public static final int ERROR_UNREADABLE_STILL = 2;
    // the image core's name of NV21
    private static final int IMAGE_CORE_NV21 = 3;

    private static boolean sCoreBaseLoaded = true;

    private Object mWeakSelf;
    private final NativeProcessorParameters mParameters = new NativeProcessorParameters();
    private final List<String> mNames = new ArrayList<>();
    private boolean mInitialized;
    private int mFrameCount;
    private int mReceived;
    private byte[] mFirstFrame;

    /**
     * A device whose engine lacks the core base reports false.
     */
    public static void setCoreBaseLoaded(boolean loaded) {
        sCoreBaseLoaded = loaded;
    }

    @Implementation
    protected static boolean native_checkCoreBase() {
        return sCoreBaseLoaded;
    }

    @Implementation
    protected void native_setup(Object weakSelf, String name, NativeProcessorParameters parameters) {
        mWeakSelf = weakSelf;
        List<String> keys = new ArrayList<>(Arrays.asList("camera-id", "still-size", "still-input-format", "still-output-format"));
        Size[] stillSizes = parameters.get(NativeProcessorParameters.STILL_SIZE_LIST);
        put(NativeProcessorParameters.STILL_SIZE_LIST.getName(), stillSizes);
        put("camera-id", 0);
        put("still-size", stillSizes[0]);
        put("still-input-format", ImageFormat.JPEG);
        put("still-output-format", ImageFormat.JPEG);
        Size[] streamSizes = parameters.get(NativeProcessorParameters.STREAM_SIZE_LIST);
        if (streamSizes != null) {
            put(NativeProcessorParameters.STREAM_SIZE_LIST.getName(), streamSizes);
            put("stream-size", streamSizes[0]);
            put("stream-format", ImageFormat.NV21);
            keys.addAll(Arrays.asList("stream-size", "stream-format"));
        }
        Range<Integer> range = name.endsWith(".hdr") ? new Range<>(3, 3)
                : name.endsWith(".dof") ? new Range<>(2, 2)
                : name.endsWith(".lls") ? new Range<>(2, 5) : null;
        if (range != null) {
            put("multi-input-count-range", range);
        }
        mFrameCount = range == null ? 1 : range.getLower();
        put(NativeProcessorParameters.AVAILABLE_KEY_LIST.getName(), keys.toArray(new String[0]));
    }

    private void put(String name, Object value) {
        mNames.add(name);
        mParameters.set(name, value);
    }

    @Implementation
    protected void native_getParameters(NativeProcessorParameters out) {
        for (String name : mNames) {
            out.set(name, mParameters.get(name));
        }
    }

    /**
     * Takes the values of the keys it lists; others are ignored. A still or stream size is taken
     * only when its size list holds it.
     */
    @Implementation
    protected void native_setParameters(NativeProcessorParameters parameters) {
        for (String key : mParameters.get(NativeProcessorParameters.AVAILABLE_KEY_LIST)) {
            Object value = parameters.get(key);
            Object sizes = mParameters.get(key + "-list");
            if (value != null && (sizes == null || Arrays.asList((Size[]) sizes).contains(value))) {
                mParameters.set(key, value);
            }
        }
    }

    @Implementation
    protected void native_initialize() {
        mInitialized = true;
    }

    @Implementation
    protected void native_deinitialize() {
        mInitialized = false;
        mReceived = 0;
    }

    @Implementation
    protected boolean native_sendToNative(int message, ByteBuffer data) {
        if (!mInitialized || (message != 16 && message != 64)) {
            return false;
        }
        if (message == 64) {
            ByteBuffer frame = data.duplicate();
            frame.rewind();
            byte[] still = new byte[frame.remaining()];
            frame.get(still);
            long image = read(still);
            if (image == 0) {
                mReceived = 0;
                post(1, ERROR_UNREADABLE_STILL, null);
                return true;
            }
            if (mReceived == 0) {
                mFirstFrame = still;
                if (isJpeg("still-input-format") != isJpeg("still-output-format")) {
                    mFirstFrame = isJpeg("still-output-format") ? ShadowSCameraImageInterface.nativeGetJpeg(image)
                            : ShadowSCameraImageInterface.nativeReadData(image);
                }
            }
            ShadowSCameraImageInterface.nativeDeleteSIImage(image);
            if (++mReceived == mFrameCount) {
                mReceived = 0;
                post(64, 0, ByteBuffer.allocateDirect(mFirstFrame.length).put(mFirstFrame).flip());
            }
        }
        return true;
    }

    private boolean isJpeg(String formatKey) {
        return (Integer) mParameters.get(formatKey) == ImageFormat.JPEG;
    }

    /**
     * Reads a still into the image core as NV21: a JPEG by decoding it, any other as NV21 of the
     * still size. Returns its handle, 0 when it can't be read.
     */
    private long read(byte[] still) {
        if (isJpeg("still-input-format")) {
            return ShadowSCameraImageInterface.nativeCreateSIImagefromJpegBuffer(IMAGE_CORE_NV21, still);
        }
        Size size = (Size) mParameters.get("still-size");
        return ShadowSCameraImageInterface.nativeCreateSIImagefromYuvBuffer(size.getWidth(), size.getHeight(), IMAGE_CORE_NV21, still);
    }

    private void post(int type, int arg1, ByteBuffer data) {
        ReflectionHelpers.callStaticMethod(NativeProcessor.class, "postEventFromNative",
                ClassParameter.from(Object.class, mWeakSelf), ClassParameter.from(int.class, type),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, 0),
                ClassParameter.from(ByteBuffer.class, data));
    }

    /**
     * Command 1000 starts a request of arg1 frames.
     */
    @Implementation
    protected void native_sendCommand(int command, int arg1, int arg2) {
        if (command == 1000) {
            mFrameCount = arg1;
            mReceived = 0;
        }
    }

    @Implementation
    protected void native_release() {
        mInitialized = false;
    }

    public static void reset() {
        sCoreBaseLoaded = true;
    }
}

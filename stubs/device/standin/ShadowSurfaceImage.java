/*
 * Stand-in for the frames an ImageReader receives: Robolectric's reader images have no planes.
 * A frame produced on the reader's surface through NativeUtil (NV21, the only format its caller
 * produces) gives the image its size, format and bytes: the Y plane, then V and U with pixel
 * stride 2. Any other frame is a camera frame: YUV planes laid out as a semi-planar camera buffer
 * (rows aligned to 128 bytes, U and V interleaved in one buffer, U first) holding a test pattern
 * computed from the pixel position: luma x + y, U the chroma column, V the chroma row (each modulo
 * 256).
 */
package standin;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image mRealImage;

    // the frame produced on the reader's surface that this image holds, or null for a camera frame
    private ShadowNativeUtil.Frame mFrame;

    /**
     * Called as the reader acquires this image: it takes the next frame produced on the reader's
     * surface, if there is one.
     */
    @Override
    public void setTimeStamp(long timestamp) {
        super.setTimeStamp(timestamp);
        mFrame = ShadowNativeUtil.takeFrame(((ImageReader) ReflectionHelpers.getField(mRealImage, "this$0")).getSurface());
    }

    @Implementation
    protected int getWidth() {
        return mFrame == null ? super.getWidth() : mFrame.mWidth;
    }

    @Implementation
    protected int getHeight() {
        return mFrame == null ? super.getHeight() : mFrame.mHeight;
    }

    @Implementation
    protected int getFormat() {
        return mFrame == null ? super.getFormat() : mFrame.mFormat;
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws ClassNotFoundException {
        int width = mRealImage.getWidth();
        int height = mRealImage.getHeight();
        if (mFrame != null) {
            ByteBuffer luma = ByteBuffer.allocateDirect(mFrame.mData.length).put(mFrame.mData);
            luma.position(width * height);
            ByteBuffer v = luma.slice();
            v.position(1);
            return planes(width, luma.flip(), v.slice(), v.rewind());
        }
        // Camera frames get this computed pattern with rows padded to 128 bytes, where an image on
        // a device holds the bytes its camera wrote.
        int rowStride = (width + 127) / 128 * 128;
        ByteBuffer luma = ByteBuffer.allocateDirect(rowStride * height);
        ByteBuffer chroma = ByteBuffer.allocateDirect(rowStride * height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma.put(y * rowStride + x, (byte) (x + y));
            }
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                chroma.put(y * rowStride + 2 * x, (byte) x);
                chroma.put(y * rowStride + 2 * x + 1, (byte) y);
            }
        }
        chroma.position(1);
        ByteBuffer v = chroma.slice();
        chroma.position(0);
        return planes(rowStride, luma, chroma, v);
    }

    private Object planes(int rowStride, ByteBuffer luma, ByteBuffer u, ByteBuffer v) throws ClassNotFoundException {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false, mRealImage.getClass().getClassLoader());
        Object planes = Array.newInstance(planeClass, 3);
        Array.set(planes, 0, plane(planeClass, rowStride, 1, luma));
        Array.set(planes, 1, plane(planeClass, rowStride, 2, u));
        Array.set(planes, 2, plane(planeClass, rowStride, 2, v));
        return planes;
    }

    private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
        return ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(mRealImage.getClass(), mRealImage),
                ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, pixelStride),
                ClassParameter.from(ByteBuffer.class, buffer));
    }
}

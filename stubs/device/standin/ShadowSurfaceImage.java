/*
 * Stand-in for the camera frames an ImageReader receives: Robolectric's reader images have no
 * planes, so each frame gets YUV planes laid out as a semi-planar camera buffer (rows aligned to
 * 128 bytes, U and V interleaved in one buffer, U first) holding a test pattern computed from the
 * pixel position: luma x + y, U the chroma column, V the chroma row (each modulo 256).
 */
package standin;

import android.media.Image;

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

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws ClassNotFoundException {
        int width = mRealImage.getWidth();
        int height = mRealImage.getHeight();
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
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false, mRealImage.getClass().getClassLoader());
        Object planes = Array.newInstance(planeClass, 3);
        Array.set(planes, 0, plane(planeClass, rowStride, 1, luma));
        Array.set(planes, 1, plane(planeClass, rowStride, 2, chroma));
        Array.set(planes, 2, plane(planeClass, rowStride, 2, v));
        return planes;
    }

    private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
        return ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(mRealImage.getClass(), mRealImage),
                ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, pixelStride),
                ClassParameter.from(ByteBuffer.class, buffer));
    }
}

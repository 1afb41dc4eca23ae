/*
 * Stand-in for the device's surfaces as the natives of NativeUtil reach them: a registry that
 * knows the size and format of each surface a caller registers, takes the size and format it is
 * configured with, and keeps the frames produced on it. A surface it does not know reads as
 * abandoned.
 */
package standin;

import android.media.Image;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.NativeUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(NativeUtil.class)
public class ShadowNativeUtil {
    private static final int OK = 0;
    private static final int ABANDONED = -19;

    private static final Map<Surface, SurfaceState> sSurfaces = new HashMap<>();

    /**
     * One frame as it was produced on a surface.
     */
    public static final class Frame {
        public final int mWidth;
        public final int mHeight;
        public final int mFormat;
        public final byte[] mData;

        Frame(int width, int height, int format, byte[] data) {
            mWidth = width;
            mHeight = height;
            mFormat = format;
            mData = data;
        }
    }

    private static final class SurfaceState {
        int width;
        int height;
        int format;
        final List<Frame> frames = new ArrayList<>();
    }

    public static synchronized void register(Surface surface, int width, int height, int format) {
        SurfaceState state = new SurfaceState();
        state.width = width;
        state.height = height;
        state.format = format;
        sSurfaces.put(surface, state);
    }

    public static synchronized int getFormat(Surface surface) {
        return sSurfaces.get(surface).format;
    }

    public static synchronized List<Frame> getFrames(Surface surface) {
        return new ArrayList<>(sSurfaces.get(surface).frames);
    }

    @Implementation
    protected static synchronized int native_getSurfaceSize(Surface surface, int[] size) {
        SurfaceState state = sSurfaces.get(surface);
        if (state == null) {
            return ABANDONED;
        }
        size[0] = state.width;
        size[1] = state.height;
        return OK;
    }

    @Implementation
    protected static synchronized int native_detectSurfaceType(Surface surface, int[] format) {
        SurfaceState state = sSurfaces.get(surface);
        if (state == null) {
            return ABANDONED;
        }
        format[0] = state.format;
        return OK;
    }

    @Implementation
    protected static synchronized int native_configureSurface(Surface surface, int width, int height, int format, boolean cpuProducer) {
        SurfaceState state = sSurfaces.get(surface);
        if (state == null) {
            return ABANDONED;
        }
        state.width = width;
        state.height = height;
        state.format = format;
        return OK;
    }

    @Implementation
    protected static synchronized int native_setSurfaceFormat(Surface surface, int format) {
        SurfaceState state = sSurfaces.get(surface);
        if (state == null) {
            return ABANDONED;
        }
        state.format = format;
        return OK;
    }

    @Implementation
    protected static synchronized int native_produceFrame(Surface surface, ByteBuffer buffer, int width, int height, int format) {
        SurfaceState state = sSurfaces.get(surface);
        if (state == null) {
            return ABANDONED;
        }
        ByteBuffer frame = buffer.duplicate();
        frame.rewind();
        byte[] data = new byte[frame.remaining()];
        frame.get(data);
        state.frames.add(new Frame(width, height, format, data));
        return OK;
    }

    @Implementation
    protected static synchronized int native_setTransformImage(Surface surface, Image image, boolean mirror) {
        return sSurfaces.containsKey(surface) ? OK : ABANDONED;
    }

    public static synchronized void reset() {
        sSurfaces.clear();
    }
}

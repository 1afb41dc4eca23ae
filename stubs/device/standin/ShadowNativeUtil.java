/*
 * Stand-in for the device's surfaces as the natives of NativeUtil reach them. The surface of an
 * ImageReader reports the reader's size and format until it is configured with others, and a frame
 * produced on it arrives in that reader as its next image (ShadowSurfaceImage gives it its planes).
 * Any other surface, and the surface of a closed reader, reads as abandoned.
 */
package standin;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.NativeUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(NativeUtil.class)
public class ShadowNativeUtil {
    private static final int OK = 0;
    private static final int ABANDONED = -19;
    // the class of the surfaces Robolectric's ImageReader gives; its outer object is the reader's shadow
    private static final String READER_SURFACE = "org.robolectric.shadows.ShadowImageReader$FakeSurface";

    private static final Map<Surface, SurfaceState> sSurfaces = new HashMap<>();

    /**
     * One frame as it was produced on a surface.
     */
    static final class Frame {
        final int mWidth;
        final int mHeight;
        final int mFormat;
        final byte[] mData;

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
        final Deque<Frame> frames = new ArrayDeque<>();
    }

    /**
     * The state of the surface of an open ImageReader, first read from the reader; null for any
     * other surface.
     */
    private static SurfaceState state(Surface surface) {
        if (surface == null || !surface.getClass().getName().equals(READER_SURFACE)) {
            return null;
        }
        Object readerShadow = ReflectionHelpers.getField(surface, "this$0");
        if (!((AtomicBoolean) ReflectionHelpers.getField(readerShadow, "readerValid")).get()) {
            return null;
        }
        SurfaceState state = sSurfaces.get(surface);
        if (state == null) {
            ImageReader reader = ReflectionHelpers.getField(readerShadow, "imageReader");
            state = new SurfaceState();
            state.width = reader.getWidth();
            state.height = reader.getHeight();
            state.format = reader.getImageFormat();
            sSurfaces.put(surface, state);
        }
        return state;
    }

    /**
     * Takes the oldest frame produced on the surface that no image holds yet, or null.
     */
    static synchronized Frame takeFrame(Surface surface) {
        SurfaceState state = sSurfaces.get(surface);
        return state == null ? null : state.frames.poll();
    }

    @Implementation
    protected static synchronized int native_getSurfaceSize(Surface surface, int[] size) {
        SurfaceState state = state(surface);
        if (state == null) {
            return ABANDONED;
        }
        size[0] = state.width;
        size[1] = state.height;
        return OK;
    }

    @Implementation
    protected static synchronized int native_detectSurfaceType(Surface surface, int[] format) {
        SurfaceState state = state(surface);
        if (state == null) {
            return ABANDONED;
        }
        format[0] = state.format;
        return OK;
    }

    @Implementation
    protected static synchronized int native_configureSurface(Surface surface, int width, int height, int format, boolean cpuProducer) {
        SurfaceState state = state(surface);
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
        SurfaceState state = state(surface);
        if (state == null) {
            return ABANDONED;
        }
        state.format = format;
        return OK;
    }

    /**
     * Queues the frame for the reader, then posts a buffer to it, which tells its listener.
     */
    @Implementation
    protected static synchronized int native_produceFrame(Surface surface, ByteBuffer buffer, int width, int height, int format) {
        SurfaceState state = state(surface);
        if (state == null) {
            return ABANDONED;
        }
        ByteBuffer frame = buffer.duplicate();
        frame.rewind();
        byte[] data = new byte[frame.remaining()];
        frame.get(data);
        state.frames.add(new Frame(width, height, format, data));
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        return OK;
    }

    @Implementation
    protected static synchronized int native_setTransformImage(Surface surface, Image image, boolean mirror) {
        return state(surface) != null ? OK : ABANDONED;
    }

    public static synchronized void reset() {
        sSurfaces.clear();
    }
}

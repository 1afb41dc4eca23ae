/*
 * Tests the GIF processor that the processor manager creates: the defaults and accepted ranges of
 * frame duration and still size, a full multi-frame request whose bytes are decoded with ImageIO,
 * and the refusal of bad requests together with deinitialize waiting for a running one. setUp runs
 * before each test, so every test starts with a new processor from a newly initialized SCamera.
 * Results come back through mCallback on a main-looper handler. The test thread drives that looper
 * with ShadowLooper and polls the volatile mResult and mError fields that the callback fills. The
 * tests follow one order of calls: set parameters, initialize, set the callback, request, then
 * deinitialize.
 */
package com.samsung.android.sdk.camera.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.samsung.android.sdk.camera.SCamera;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GifProcessorTest {
    /**
     * Three opaque ARGB colours, one per frame: frame i is later read back and compared with
     * COLORS[i], allowing a difference of up to 8 in each of red, green and blue.
     */
    private static final int[] COLORS = {0xFFE01010, 0xFF10C020, 0xFF2040C0};

    private SCameraGifProcessor mGif;
    /**
     * Both fields are volatile because the polling loops read them while the callback writes them;
     * an mError of 0 is taken to mean no error has been reported.
     */
    private volatile byte[] mResult;
    private volatile int mError;

    /**
     * The callback only records what it gets; a later call overwrites an earlier one, so each test
     * expects at most one result.
     */
    private final SCameraGifProcessor.EventCallback mCallback = new SCameraGifProcessor.EventCallback() {
        @Override
        public void onProcessCompleted(byte[] result) {
            mResult = result;
        }

        @Override
        public void onError(int code) {
            mError = code;
        }
    };

    @Before
    public void setUp() throws Exception {
        SCamera scamera = new SCamera();
        scamera.initialize(standin.StandInDevice.setUp());
        SCameraProcessorManager pm = scamera.getSCameraProcessorManager();
        mGif = pm.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_GIF);
    }

    @Test
    public void parametersHaveDefaultsAndRanges() {
        SCameraProcessorParameter p = mGif.getParameters();
        // Without any setParameters call, the duration is 100 ms and the still size is 320x240.
        assertEquals(Integer.valueOf(100), p.get(SCameraGifProcessor.GIF_FRAME_DURATION));
        assertEquals(new Size(320, 240), p.get(SCameraProcessor.STILL_SIZE));

        // The lowest accepted values are a 10 ms duration and a 1x1 size; the next line reads them
        // back.
        setParams(10, 1, 1);
        assertParams(10, 1, 1);
        // The highest accepted values are 60000 ms and 1024x1024.
        setParams(60000, 1024, 1024);
        assertParams(60000, 1024, 1024);

        // Each row breaks exactly one bound: 9 is below 10 ms, 60001 is above 60000 ms, width 1025
        // is above 1024, and height 0 is below 1.
        int[][] refused = {{9, 16, 12}, {60001, 16, 12}, {100, 1025, 12}, {100, 16, 0}};
        for (int[] r : refused) {
            assertThrows(RuntimeException.class, () -> setParams(r[0], r[1], r[2]));
            // A refused set leaves nothing half applied: in the row {100, 1025, 12} the duration
            // of 100 is valid, yet the parameters stay at 60000 ms and 1024x1024.
            assertParams(60000, 1024, 1024);
        }
    }

    @Test
    public void requestMakesLoopingGif() throws Exception {
        // A 250 ms duration must appear in the file as a delay of 25, since GIF delays count
        // hundredths of a second; 16x12 is also the size of the frames built below.
        setParams(250, 16, 12);
        mGif.initialize();
        mGif.setEventCallback(mCallback, new Handler(Looper.getMainLooper()));
        List<Bitmap> frames = new ArrayList<>();
        for (int color : COLORS) frames.add(solid(16, 12, color, Bitmap.Config.ARGB_8888));
        mGif.requestMultiProcess(frames);
        // One 20 second deadline covers both loops, so neither loop can hang the test.
        long end = System.currentTimeMillis() + 20000;
        // a result posted before the callback is cleared still reaches it
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            // The first loop waits, without running the looper, until the processor has posted
            // something to the main looper.
            Thread.sleep(10);
        }
        // The callback is cleared after the message is posted but before the looper runs it, so
        // the test passes only if the posted delivery keeps the callback that was set when it was
        // posted.
        mGif.setEventCallback(null, null);
        while (mResult == null && mError == 0 && System.currentTimeMillis() < end) {
            // Each round runs the messages that are ready on the main looper, which is where the
            // callback stores mResult or mError.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The error code is checked before the null check, so a reported error fails the test with
        // its own code rather than with the timeout message.
        assertEquals(0, mError);
        assertNotNull("no result in time", mResult);
        mGif.deinitialize();

        // The file must start with the GIF89a signature, the GIF version that allows the extension
        // blocks checked below.
        assertArrayEquals("GIF89a".getBytes("US-ASCII"), Arrays.copyOf(mResult, 6));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(mResult)));
        // Passing true lets the reader scan the whole stream, so this counts every frame: three,
        // one per colour.
        assertEquals(COLORS.length, reader.getNumImages(true));
        for (int i = 0; i < COLORS.length; i++) {
            assertEquals(16, reader.getWidth(i));
            assertEquals(12, reader.getHeight(i));
            // The tree uses ImageIO's native GIF image metadata format, which exposes the
            // extension blocks as elements.
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i)
                    .getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode gce = (IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0);
            // The delay is given in hundredths of a second: 250 ms / 10 = 25 for every frame.
            assertEquals("25", gce.getAttribute("delayTime"));
            if (i == 0) {
                // The NETSCAPE2.0 application extension, which carries the loop count, is looked
                // for only on the first frame.
                IIOMetadataNode app = (IIOMetadataNode) meta.getElementsByTagName("ApplicationExtension").item(0);
                assertEquals("NETSCAPE2.0", app.getAttribute("applicationID") + app.getAttribute("authenticationCode"));
                byte[] loop = (byte[]) app.getUserObject();
                // The user object holds the sub-block bytes: byte 0 is the sub-block id, and bytes
                // 1 and 2 hold the loop count with the low byte first. For example, {1, 0, 0}
                // gives 0, which means loop forever.
                assertEquals(0, (loop[1] & 0xff) | (loop[2] & 0xff) << 8);
            }
            // Pixel (7, 5) lies inside the 16x12 frame, away from its edges.
            int rgb = reader.read(i).getRGB(7, 5);
            // The shifts 0, 8 and 16 pick out blue, green and red; alpha is not compared. For
            // COLORS[0], red is 0xE0 = 224, so a decoded red of 0xE4 gives a difference of 4 and
            // passes.
            for (int shift = 0; shift <= 16; shift += 8) {
                int diff = ((rgb >> shift) & 0xff) - ((COLORS[i] >> shift) & 0xff);
                assertTrue("frame " + i + " colour " + Integer.toHexString(rgb), Math.abs(diff) <= 8);
            }
        }
    }

    @Test
    public void refusesBadRequestsAndDeinitializeWaits() throws Exception {
        // The 1024x1024 maximum makes each frame large, so that the request below keeps running
        // long enough for a second request to arrive while it works.
        setParams(100, 1024, 1024);
        mGif.initialize();
        mGif.setEventCallback(mCallback, new Handler(Looper.getMainLooper()));
        Bitmap good = solid(1024, 1024, COLORS[0], Bitmap.Config.ARGB_8888);
        // An empty frame list is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> mGif.requestMultiProcess(new ArrayList<Bitmap>()));
        // A 16x12 frame is refused because it does not match the 1024x1024 still size.
        assertThrows(IllegalArgumentException.class, () -> mGif.requestMultiProcess(
                Collections.singletonList(solid(16, 12, COLORS[0], Bitmap.Config.ARGB_8888))));
        // A frame of the right size is still refused if its bitmap config is RGB_565 and not
        // ARGB_8888.
        assertThrows(IllegalArgumentException.class, () -> mGif.requestMultiProcess(
                Collections.singletonList(solid(1024, 1024, COLORS[0], Bitmap.Config.RGB_565))));

        // Large frames keep the first request running while the second one comes in.
        List<Bitmap> frames = new ArrayList<>(Collections.nCopies(4, good));
        mGif.requestMultiProcess(frames);
        // A second request while the first is still running is refused; the test requires only
        // some RuntimeException.
        assertThrows(RuntimeException.class, () -> mGif.requestMultiProcess(frames));
        // deinitialize must block until the running request has posted its result, and the
        // callback is still set at this point.
        mGif.deinitialize();
        // The looper is run once only after deinitialize returns, so a null result here means
        // deinitialize returned before the request finished.
        ShadowLooper.idleMainLooper();
        assertEquals(0, mError);
        assertNotNull("deinitialize returned before the request finished", mResult);
    }

    private void setParams(int durationMs, int width, int height) {
        SCameraProcessorParameter p = mGif.getParameters();
        p.set(SCameraGifProcessor.GIF_FRAME_DURATION, durationMs);
        p.set(SCameraProcessor.STILL_SIZE, new Size(width, height));
        mGif.setParameters(p);
    }

    private void assertParams(int durationMs, int width, int height) {
        SCameraProcessorParameter p = mGif.getParameters();
        assertEquals(Integer.valueOf(durationMs), p.get(SCameraGifProcessor.GIF_FRAME_DURATION));
        assertEquals(new Size(width, height), p.get(SCameraProcessor.STILL_SIZE));
    }

    private static Bitmap solid(int width, int height, int color, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(color);
        return bitmap;
    }
}

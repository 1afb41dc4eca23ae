/*
 * Robolectric tests of the processor manager and of the HDR, low light, depth of field and haze
 * removal processors. They cover which processor types the manager lists, the size list built from
 * camera characteristics, parameter and input checks, multi-still requests, error codes, delivery
 * of callbacks on the given handler, and the haze processor's streaming path from its input
 * surface to an app ImageReader. The helpers build the inputs: image() wraps a raw NV21 buffer as
 * an Image of any format label, and stills() encodes real JPEGs with ImageIO. Results go through
 * callbacks posted to the main-looper handler, where onResult keeps them in mResults. await and
 * assertResults drive the looper until enough results arrive, then decode each JPEG and compare
 * its grey level. Each processor has its parameters set and is initialized before any request;
 * deinitialize and close end its use.
 */
package com.samsung.android.sdk.camera.processor;

import static com.samsung.android.sdk.camera.processor.SCameraProcessorManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import standin.ShadowNativeProcessor;
import standin.ShadowNativeUtil;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class ProcessorTest {
    /**
     * Used as both the still size and the stream size of every processor that initialize() sets
     * up, and as the size of every JPEG that stills() builds.
     */
    private static final Size SIZE = new Size(320, 240);
    // the camera's own name of JPEG
    private static final int BLOB = 0x21;
    /**
     * Holds only results delivered on the main looper; because they accumulate across requests
     * within a test, later assertResults calls list the earlier greys again.
     */
    private final List<Image> mResults = new ArrayList<>();
    private Handler mHandler;
    private Context mContext;

    @Before
    public void setUp() {
        // A new device context for each test, which manager() uses to initialize each SCamera.
        mContext = StandInDevice.setUp();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call initializes a new SCamera, so a manager made after the device set-up changes sees
     * the new state, as the second half of the first test relies on.
     */
    private SCameraProcessorManager manager() throws Exception {
        SCamera scamera = new SCamera();
        scamera.initialize(mContext);
        return scamera.getSCameraProcessorManager();
    }

    /** An NV21 picture of grey level 25 * grey, given as an Image of the format. */
    private static Image image(int grey, int format, Size size) {
        // NV21 needs width * height luma bytes plus half as many chroma bytes: for 320x240 that is
        // 76800 + 38400 = 115200.
        byte[] data = new byte[size.getWidth() * size.getHeight() * 3 / 2];
        // A chroma value of 128 is neutral, so the picture is pure grey; the next line then
        // overwrites only the luma part with 25 * grey, for example 225 when grey is 9.
        Arrays.fill(data, (byte) 128);
        Arrays.fill(data, 0, size.getWidth() * size.getHeight(), (byte) (25 * grey));
        // The format argument only labels the buffer, so image(9, ImageFormat.JPEG, SIZE) gives an
        // Image that is labelled JPEG but holds NV21 bytes; the HDR test uses this for its
        // unreadable still.
        return ProcessorImageUtil.createInstance(ByteBuffer.wrap(data), format, size.getWidth(), size.getHeight());
    }

    /** JPEG stills of SIZE, each of grey level 25 * grey. */
    private static List<Image> stills(int... greys) throws IOException {
        List<Image> images = new ArrayList<>();
        for (int grey : greys) {
            BufferedImage picture = new BufferedImage(SIZE.getWidth(), SIZE.getHeight(), BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[SIZE.getWidth() * SIZE.getHeight()];
            // Multiplying by 0x010101 puts the same value in red, green and blue: grey 3 gives 75
            // = 0x4B, so every pixel is 0x4B4B4B.
            Arrays.fill(pixels, 25 * grey * 0x010101);
            picture.setRGB(0, 0, SIZE.getWidth(), SIZE.getHeight(), pixels, 0, SIZE.getWidth());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG is lossy, which is why assertResults allows a grey level that differs by up to
            // 2.
            ImageIO.write(picture, "jpeg", jpeg);
            images.add(ProcessorImageUtil.createInstance(ByteBuffer.wrap(jpeg.toByteArray()), ImageFormat.JPEG, SIZE.getWidth(), SIZE.getHeight()));
        }
        return images;
    }

    /**
     * Both sizes must be set before initialize; the haze test shows that a stream size set later
     * only takes effect at the next initialize.
     */
    private static <P extends SCameraProcessor> P initialize(P processor) {
        SCameraProcessorParameter parameters = processor.getParameters();
        parameters.set(SCameraProcessor.STILL_SIZE, SIZE);
        parameters.set(SCameraProcessor.STREAM_SIZE, SIZE);
        processor.setParameters(parameters);
        processor.initialize();
        return processor;
    }

    /** Keeps a result only when it comes on the main looper, the handler the tests give. */
    private void onResult(Image result) {
        // A result delivered on any other thread is dropped, so the count in await then falls
        // short, which checks that the processor used the handler the test gave.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mResults.add(result);
        }
    }

    private static void await(List<?> events, int count) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep followed by a run of the main looper, about three
        // seconds; the loop stops early once enough events have arrived.
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The count must match exactly, so an extra result fails the test just as a missing one
        // does.
        assertEquals(count, events.size());
    }

    /** Waits until a result is posted to the main looper, then clears the callback before it runs. */
    private static void clearBeforeDelivery(Runnable clear) throws InterruptedException {
        // isIdle stays true while no message is ready on the main looper, so the loop ends as soon
        // as a result is posted, or after about three seconds; clear then runs before anything
        // runs the looper.
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        clear.run();
    }

    /** Waits for the results, each a JPEG of SIZE and of the grey level of its request's first still. */
    private void assertResults(int... greys) throws Exception {
        // greys[i] is the expected grey level of mResults.get(i), counting from the first result
        // of the test.
        await(mResults, greys.length);
        for (int i = 0; i < greys.length; i++) {
            Image result = mResults.get(i);
            assertEquals(SIZE, new Size(result.getWidth(), result.getHeight()));
            assertEquals(ImageFormat.JPEG, result.getFormat());
            // Reading from a duplicate leaves the plane buffer's own position unchanged.
            ByteBuffer buffer = result.getPlanes()[0].getBuffer().duplicate();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            // The blue channel of pixel (9, 9) must be within 2 of 25 * grey: grey 7 expects 175
            // and so accepts 173 to 177.
            assertEquals(25 * greys[i], ImageIO.read(new ByteArrayInputStream(jpeg)).getRGB(9, 9) & 0xff, 2);
        }
    }

    @Test
    public void managerListsProcessorsByFeatureAndCoreBase() throws Exception {
        // Turning the HDR feature off through the package manager removes HDR from the manager's
        // list.
        shadowOf(mContext.getPackageManager()).setSystemFeature(PROCESSOR_TYPE_HDR.getName(), false);
        SCameraProcessorManager manager = manager();
        // The list keeps this order, LOW_LIGHT, DEPTH_OF_FIELD, HAZE_REMOVE, GIF, and has no HDR
        // entry.
        assertEquals(Arrays.asList(PROCESSOR_TYPE_LOW_LIGHT, PROCESSOR_TYPE_DEPTH_OF_FIELD, PROCESSOR_TYPE_HAZE_REMOVE, PROCESSOR_TYPE_GIF),
                manager.getAvailableProcessorTypeList());
        assertFalse(manager.isProcessorAvailable(PROCESSOR_TYPE_HDR));
        assertTrue(manager.isProcessorAvailable(PROCESSOR_TYPE_HAZE_REMOVE));
        // createProcessor gives null for a type that is not available, rather than throwing.
        assertNull(manager.createProcessor(PROCESSOR_TYPE_HDR));

        // A fresh device set-up, with ShadowNativeProcessor's core base flag then turned off,
        // makes a newly built manager list no processor type at all.
        StandInDevice.setUp();
        ShadowNativeProcessor.setCoreBaseLoaded(false);
        assertTrue(manager().getAvailableProcessorTypeList().isEmpty());
    }

    @Test
    public void createProcessorGivesCameraSizesAndClosesThePreviousProcessor() throws Exception {
        // Camera "0" reports the JPEG sizes 6000x4000 and 1920x1080 and the YUV size 100x100,
        // using 0x21 (BLOB) as the JPEG format code.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(BLOB, new Size(6000, 4000))
                        .addOutputSize(BLOB, new Size(1920, 1080))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(100, 100)).build());
        shadowOf((CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        SCameraProcessorManager manager = manager();

        SCameraHdrProcessor hdr = manager.createProcessor(PROCESSOR_TYPE_HDR);
        Size[] sizes = hdr.mSupportedSizes;
        // 22 distinct fixed sizes and two new camera ones
        assertEquals(24, sizes.length);
        // The largest size comes first, and the camera's YUV 100x100 comes last.
        assertEquals(new Size(6000, 4000), sizes[0]);
        assertEquals(new Size(100, 100), sizes[23]);
        for (int i = 1; i < sizes.length; i++) {
            // The areas are computed as long values so that a product of width and height cannot
            // overflow an int; each pair must not grow in area and must not be equal, which rules
            // out duplicates.
            long before = (long) sizes[i - 1].getWidth() * sizes[i - 1].getHeight();
            assertTrue(before >= (long) sizes[i].getWidth() * sizes[i].getHeight() && !sizes[i - 1].equals(sizes[i]));
        }

        // Creating another processor closes the HDR processor, so any later use of it throws
        // IllegalStateException.
        manager.createProcessor(PROCESSOR_TYPE_LOW_LIGHT);
        assertThrows(IllegalStateException.class, hdr::getParameters);
    }

    @Test
    public void hdrMergesACompleteListOfStills() throws Exception {
        List<Integer> errors = new ArrayList<>();
        SCameraHdrProcessor hdr = manager().createProcessor(PROCESSOR_TYPE_HDR);
        // The range [3, 3] means an HDR request must hold exactly three stills.
        assertEquals(new Range<>(3, 3), hdr.getParameters().get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE));
        // A parameter object that does not come from getParameters is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> hdr.setParameters(new SCameraProcessorParameter() {
            public <T> T get(Key<T> key) {
                return null;
            }

            public <T> void set(Key<T> key, T value) {
            }
        }));
        initialize(hdr);
        assertEquals(SIZE, hdr.getParameters().get(SCameraProcessor.STILL_SIZE));
        hdr.setEventCallback(new SCameraHdrProcessor.EventCallback() {
            public void onProcessCompleted(Image result) {
                onResult(result);
            }

            public void onError(int code) {
                errors.add(code);
            }
        }, mHandler);

        // nothing of a refused list reaches the engine
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(stills(9, 9)));
        // Two matching stills plus a 640x480 third one are refused because that size is not the
        // still size.
        List<Image> wrongSize = stills(9, 9);
        wrongSize.add(image(9, ImageFormat.JPEG, new Size(640, 480)));
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(wrongSize));
        // A third still with the right size but labelled NV21 is refused because it does not match
        // the JPEG input format.
        List<Image> wrongFormat = stills(9, 9);
        wrongFormat.add(image(9, ImageFormat.NV21, SIZE));
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(wrongFormat));
        // The result carries the grey level of the first still, 1, not a blend of 1, 2 and 3.
        hdr.requestMultiProcess(stills(1, 2, 3));
        assertResults(1);
        // a still that is not a JPEG ends its request
        List<Image> unreadable = stills(4, 5);
        // The third image is labelled JPEG but holds NV21 bytes, so decoding fails inside the
        // request and is reported through onError rather than thrown from requestMultiProcess.
        unreadable.add(image(6, ImageFormat.JPEG, SIZE));
        hdr.requestMultiProcess(unreadable);
        await(errors, 1);
        assertEquals(ShadowNativeProcessor.ERROR_UNREADABLE_STILL, (int) errors.get(0));

        // YUV stills give a JPEG of the first; a size outside the size lists is not kept
        hdr.deinitialize();
        SCameraProcessorParameter parameters = hdr.getParameters();
        parameters.set(SCameraProcessor.STILL_INPUT_FORMAT, ImageFormat.YUV_420_888);
        parameters.set(SCameraProcessor.STILL_SIZE, new Size(100, 100));
        hdr.setParameters(parameters);
        // The still size stays 320x240 after this setParameters, so the YUV images below must
        // still be of SIZE.
        assertEquals(SIZE, hdr.getParameters().get(SCameraProcessor.STILL_SIZE));
        hdr.initialize();
        // The greys are 7, 8 and 9, so the result must be a JPEG with a grey level of 7.
        hdr.requestMultiProcess(Arrays.asList(image(7, ImageFormat.YUV_420_888, SIZE), image(8, ImageFormat.YUV_420_888, SIZE),
                image(9, ImageFormat.YUV_420_888, SIZE)));
        // a result posted before the callback is cleared still reaches it
        clearBeforeDelivery(() -> hdr.setEventCallback(null, null));
        // mResults still holds the earlier result of grey 1, so the new result is checked as the
        // second entry.
        assertResults(1, 7);

        hdr.deinitialize();
        // After deinitialize, a request throws IllegalStateException until the next initialize.
        assertThrows(IllegalStateException.class, () -> hdr.requestMultiProcess(stills(1, 2, 3)));
        hdr.close();
        // After close, every call throws IllegalStateException, even one whose arguments are null,
        // so the closed state is checked before the arguments.
        assertThrows(IllegalStateException.class, hdr::initialize);
        assertThrows(IllegalStateException.class, hdr::deinitialize);
        assertThrows(IllegalStateException.class, hdr::getParameters);
        assertThrows(IllegalStateException.class, () -> hdr.setParameters(null));
        assertThrows(IllegalStateException.class, () -> hdr.setEventCallback(null, null));
    }

    @Test
    public void lowLightTellsTheFrameCountOfEachRequest() throws Exception {
        SCameraLowLightProcessor lowLight = initialize(manager().createProcessor(PROCESSOR_TYPE_LOW_LIGHT));
        lowLight.setEventCallback(new SCameraLowLightProcessor.EventCallback() {
            public void onProcessCompleted(Image result) {
                onResult(result);
            }

            public void onError(int code) {
            }
        }, mHandler);
        // Three stills give a result with the grey of the first, 1.
        lowLight.requestMultiProcess(stills(1, 2, 3));
        assertResults(1);
        // Two stills are also accepted here, unlike HDR's fixed three; the result carries the grey
        // of the first, 4.
        lowLight.requestMultiProcess(stills(4, 5));
        clearBeforeDelivery(() -> lowLight.setEventCallback(null, null));
        assertResults(1, 4);
    }

    @Test
    public void depthOfFieldReportsStatusWithResult() throws Exception {
        SCameraDepthOfFieldProcessor depthOfField = initialize(manager().createProcessor(PROCESSOR_TYPE_DEPTH_OF_FIELD));
        List<Integer> statuses = new ArrayList<>();
        depthOfField.setEventCallback(new SCameraDepthOfFieldProcessor.EventCallback() {
            public void onProcessCompleted(Image result, int status) {
                statuses.add(status);
                onResult(result);
            }

            public void onError(int code) {
            }
        }, mHandler);
        // The two stills give a result with the grey of the first, 6, and a status of 0, reported
        // once together with the result.
        depthOfField.requestMultiProcess(stills(6, 7));
        clearBeforeDelivery(() -> depthOfField.setEventCallback(null, null));
        assertResults(6);
        assertEquals(Arrays.asList(0), statuses);
    }

    @Test
    public void hazeRemoveProcessesStillsAndPreview() throws Exception {
        SCameraHazeRemoveProcessor haze = initialize(manager().createProcessor(PROCESSOR_TYPE_HAZE_REMOVE));
        haze.setEventCallback(new SCameraHazeRemoveProcessor.EventCallback() {
            public void onProcessCompleted(Image result) {
                onResult(result);
            }

            public void onError(int code) {
            }
        }, mHandler);
        // Haze removal also takes a single still through requestProcess; its result is a JPEG with
        // a grey level of 8.
        haze.requestProcess(stills(8).get(0));
        clearBeforeDelivery(() -> haze.setEventCallback(null, null));
        assertResults(8);

        // the app's reader of another size is refused, one of the stream size gets the frames
        ImageReader larger = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
        // A 640x480 reader is refused while the stream size is 320x240.
        assertThrows(IllegalArgumentException.class, () -> haze.setOutputSurface(larger.getSurface()));
        ImageReader output = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, 2);
        Image frame = preview(haze, output);
        // The reader asked for YUV_420_888, but the frame arrives as NV21, the type the surface
        // reports once the processor has attached it.
        assertEquals(Arrays.asList(320, 240, ImageFormat.NV21), Arrays.asList(frame.getWidth(), frame.getHeight(), frame.getFormat()));
        // the reader's pattern: luma x + y; chroma V the row, U the column, here row 1, column 2
        Image.Plane[] planes = frame.getPlanes();
        // Luma is stored one byte per pixel in rows of 320, so pixel (row 3, column 5) sits at 3 *
        // 320 + 5 = 965 and holds 3 + 5 = 8.
        assertEquals(3 + 5, planes[0].getBuffer().get(3 * 320 + 5));
        // In the chroma planes, offset 320 + 4 falls in chroma row 1, and with two bytes per
        // sample pair, offset 4 is column 2; V holds the row number and U holds the column number.
        assertEquals(1, planes[2].getBuffer().get(320 + 4));
        assertEquals(2, planes[1].getBuffer().get(320 + 4));
        // Starting a stream that is already running throws, and so does stopping one that is
        // already stopped.
        assertThrows(IllegalStateException.class, haze::startStreamProcessing);
        haze.stopStreamProcessing();
        assertThrows(IllegalStateException.class, haze::stopStreamProcessing);

        // a frame still waiting on the stream thread at deinitialize reaches the engine before it
        // is deinitialized, and the input surface is released
        List<Image> frames = new ArrayList<>();
        output.setOnImageAvailableListener(reader -> frames.add(reader.acquireLatestImage()), mHandler);
        haze.startStreamProcessing();
        Surface input = haze.getInputSurface();
        CountDownLatch held = new CountDownLatch(1);
        // This thread holds the ShadowNativeUtil class lock for 300 ms, and the latch makes the
        // test wait until the lock is taken before it posts a frame.
        new Thread(() -> {
            // the device's surfaces are busy for a while
            synchronized (ShadowNativeUtil.class) {
                held.countDown();
                LockSupport.parkNanos(300_000_000L);
            }
        }).start();
        held.await();
        // The frame is posted while the lock is held, so it is still waiting on the stream thread
        // when deinitialize is called.
        input.unlockCanvasAndPost(input.lockCanvas(null));
        haze.deinitialize();
        // The frame must still reach the reader, and the log check that follows shows it was
        // processed without a failure.
        await(frames, 1);
        assertTrue(ShadowLog.getLogsForTag("SEC_SDK/HazeRemoveProcessorImpl").stream()
                .noneMatch(log -> log.msg.equals("Failed to process preview image")));
        // The input surface is released by deinitialize, so asking for its size throws
        // BufferQueueAbandonedException.
        assertThrows(NativeUtil.BufferQueueAbandonedException.class, () -> NativeUtil.getSurfaceSize(input));
        // The app's output surface is left usable, and it reports YUV_420_888 again rather than
        // the NV21 it reported while attached.
        assertEquals(ImageFormat.YUV_420_888, NativeUtil.detectSurfaceType(output.getSurface()));

        // a larger stream size takes effect at the next initialize
        SCameraProcessorParameter parameters = haze.getParameters();
        // This setParameters call comes after deinitialize; the larger size is used from the next
        // initialize on, which makes the 640x480 reader acceptable.
        parameters.set(SCameraProcessor.STREAM_SIZE, new Size(640, 480));
        haze.setParameters(parameters);
        haze.initialize();
        assertEquals(640, preview(haze, larger).getWidth());
        output.close();
        // A closed reader's surface is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> haze.setOutputSurface(output.getSurface()));
    }

    /** Streams one camera frame through haze removal to the reader, and returns what the reader gets. */
    private Image preview(SCameraHazeRemoveProcessor haze, ImageReader output) throws Exception {
        List<Image> frames = new ArrayList<>();
        output.setOnImageAvailableListener(reader -> frames.add(reader.acquireLatestImage()), mHandler);
        // The output surface is set before streaming starts, and the check that follows expects it
        // to report NV21 once it is attached.
        haze.setOutputSurface(output.getSurface());
        assertEquals(ImageFormat.NV21, NativeUtil.detectSurfaceType(output.getSurface()));
        haze.startStreamProcessing();
        Surface input = haze.getInputSurface();
        // Posting a canvas on the input surface hands one frame to the stream, and await then
        // waits for the frame to reach the reader.
        input.unlockCanvasAndPost(input.lockCanvas(null));
        await(frames, 1);
        return frames.get(0);
    }
}

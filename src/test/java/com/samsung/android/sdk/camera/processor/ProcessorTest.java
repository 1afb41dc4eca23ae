package com.samsung.android.sdk.camera.processor;

import static com.samsung.android.sdk.camera.processor.SCameraProcessorManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ShadowNativeProcessor;
import standin.ShadowNativeUtil;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class ProcessorTest {
    private static final Size SIZE = new Size(320, 240);
    // the camera's own name of JPEG
    private static final int BLOB = 0x21;
    private final List<Image> mResults = new ArrayList<>();
    private Handler mHandler;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = StandInDevice.setUp();
        mHandler = new Handler(Looper.getMainLooper());
    }

    private SCameraProcessorManager manager() throws Exception {
        SCamera scamera = new SCamera();
        scamera.initialize(mContext);
        return scamera.getSCameraProcessorManager();
    }

    private static Image image(int first, int format, Size size) {
        ByteBuffer data = ByteBuffer.allocate(size.getWidth() * size.getHeight() * 3 / 2).put(0, (byte) first);
        return ProcessorImageUtil.createInstance(data, format, size.getWidth(), size.getHeight());
    }

    private static List<Image> stills(int... firsts) {
        List<Image> images = new ArrayList<>();
        for (int first : firsts) {
            images.add(image(first, ImageFormat.JPEG, SIZE));
        }
        return images;
    }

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
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mResults.add(result);
        }
    }

    /** Waits for the results' first bytes, each result being a JPEG of SIZE. */
    private void assertResults(int... firsts) throws InterruptedException {
        for (int i = 0; i < 300 && mResults.size() < firsts.length; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(firsts.length, mResults.size());
        for (int i = 0; i < firsts.length; i++) {
            Image result = mResults.get(i);
            assertEquals(SIZE, new Size(result.getWidth(), result.getHeight()));
            assertEquals(ImageFormat.JPEG, result.getFormat());
            assertEquals(firsts[i], result.getPlanes()[0].getBuffer().get(0));
        }
    }

    @Test
    public void managerListsProcessorsByFeatureAndCoreBase() throws Exception {
        shadowOf(mContext.getPackageManager()).setSystemFeature(PROCESSOR_TYPE_HDR.getName(), false);
        SCameraProcessorManager manager = manager();
        assertEquals(Arrays.asList(PROCESSOR_TYPE_LOW_LIGHT, PROCESSOR_TYPE_DEPTH_OF_FIELD, PROCESSOR_TYPE_HAZE_REMOVE, PROCESSOR_TYPE_GIF),
                manager.getAvailableProcessorTypeList());
        assertFalse(manager.isProcessorAvailable(PROCESSOR_TYPE_HDR));
        assertTrue(manager.isProcessorAvailable(PROCESSOR_TYPE_HAZE_REMOVE));
        assertNull(manager.createProcessor(PROCESSOR_TYPE_HDR));

        StandInDevice.setUp();
        ShadowNativeProcessor.setCoreBaseLoaded(false);
        assertTrue(manager().getAvailableProcessorTypeList().isEmpty());
    }

    @Test
    public void createProcessorGivesCameraSizesAndClosesThePreviousProcessor() throws Exception {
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
        assertEquals(new Size(6000, 4000), sizes[0]);
        assertEquals(new Size(100, 100), sizes[23]);
        for (int i = 1; i < sizes.length; i++) {
            long before = (long) sizes[i - 1].getWidth() * sizes[i - 1].getHeight();
            assertTrue(before >= (long) sizes[i].getWidth() * sizes[i].getHeight() && !sizes[i - 1].equals(sizes[i]));
        }

        manager.createProcessor(PROCESSOR_TYPE_LOW_LIGHT);
        assertThrows(IllegalStateException.class, hdr::getParameters);
    }

    @Test
    public void hdrMergesACompleteListOfStills() throws Exception {
        SCameraHdrProcessor hdr = manager().createProcessor(PROCESSOR_TYPE_HDR);
        assertEquals(new Range<>(3, 3), hdr.getParameters().get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE));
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
            }
        }, mHandler);

        // nothing of a refused list reaches the engine
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(stills(9, 9)));
        List<Image> wrongSize = stills(9, 9);
        wrongSize.add(image(9, ImageFormat.JPEG, new Size(640, 480)));
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(wrongSize));
        List<Image> wrongFormat = stills(9, 9);
        wrongFormat.add(image(9, ImageFormat.NV21, SIZE));
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(wrongFormat));
        hdr.requestMultiProcess(stills(1, 2, 3));
        assertResults(1);

        hdr.deinitialize();
        assertThrows(IllegalStateException.class, () -> hdr.requestMultiProcess(stills(1, 2, 3)));
        hdr.close();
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
        lowLight.requestMultiProcess(stills(1, 2, 3));
        lowLight.requestMultiProcess(stills(4, 5));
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
        depthOfField.requestMultiProcess(stills(6, 7));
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
        haze.requestProcess(image(8, ImageFormat.JPEG, SIZE));
        assertResults(8);

        Surface output = new Surface(new SurfaceTexture(0));
        assertThrows(IllegalArgumentException.class, () -> haze.setOutputSurface(output));
        ShadowNativeUtil.register(output, 640, 480, PixelFormat.RGBA_8888);
        assertThrows(IllegalArgumentException.class, () -> haze.setOutputSurface(output));
        ShadowNativeUtil.register(output, 320, 240, PixelFormat.RGBA_8888);
        haze.setOutputSurface(output);
        haze.startStreamProcessing();
        assertThrows(IllegalStateException.class, haze::startStreamProcessing);

        Surface input = haze.getInputSurface();
        input.unlockCanvasAndPost(input.lockCanvas(null));
        for (int i = 0; i < 300 && ShadowNativeUtil.getFrames(output).isEmpty(); i++) {
            Thread.sleep(10);
        }
        List<ShadowNativeUtil.Frame> frames = ShadowNativeUtil.getFrames(output);
        assertEquals(1, frames.size());
        ShadowNativeUtil.Frame frame = frames.get(0);
        assertEquals(Arrays.asList(320, 240, ImageFormat.NV21, 320 * 240 * 3 / 2),
                Arrays.asList(frame.mWidth, frame.mHeight, frame.mFormat, frame.mData.length));
        assertEquals(ImageFormat.NV21, ShadowNativeUtil.getFormat(output));
        // the reader's pattern: luma x + y; chroma V the row, U the column, here row 1, column 2
        assertEquals(3 + 5, frame.mData[3 * 320 + 5]);
        assertEquals(1, frame.mData[320 * 240 + 320 + 4]);
        assertEquals(2, frame.mData[320 * 240 + 320 + 5]);

        haze.stopStreamProcessing();
        assertThrows(IllegalStateException.class, haze::stopStreamProcessing);
        haze.deinitialize();
        assertEquals(PixelFormat.RGBA_8888, ShadowNativeUtil.getFormat(output));
        output.release();
    }
}

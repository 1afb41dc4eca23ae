/*
 * Checks how SCameraCharacteristics exposes a camera's values. setUp registers camera "0" with the
 * Robolectric camera manager and keeps its shadow; each test sets values on that shadow and reads
 * them back through the SDK manager. Vendor keys that the framework keeps hidden are built by
 * reflection in vendorKey(). List results are compared as sets that must also be read-only.
 */
package com.samsung.android.sdk.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.utils.TypeReference;
import android.util.Range;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import standin.ShadowStandInCameraCharacteristics;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SCameraCharacteristicsTest {
    /**
     * The tests set values on this shadow after the camera is registered and expect the SDK to
     * read them.
     */
    private ShadowCameraCharacteristics mCamera;
    private SCameraManager mManager;

    @Before
    public void setUp() throws Exception {
        Context context = StandInDevice.setUp();
        SCamera scamera = new SCamera();
        scamera.initialize(context);
        mManager = scamera.getSCameraManager();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        mCamera = Shadow.extract(characteristics);
        // The characteristics are registered under id "0", the id every test passes to
        // getCameraCharacteristics.
        ShadowCameraManager cameraManager = Shadow.extract(context.getSystemService(CameraManager.class));
        cameraManager.addCamera("0", characteristics);
    }

    /** A vendor key, through the framework's hidden Key(String, Class or TypeReference). */
    @SuppressWarnings("unchecked")
    private static <T> CameraCharacteristics.Key<T> vendorKey(String name, Class<?> typeClass, Object type)
            throws Exception {
        // The constructor is picked by its second parameter type. Class.class is used for plain
        // types such as int[] or boolean. TypeReference.class is used for generic types such as
        // Range<Integer>, whose element type a Class object cannot carry. The lookup throws
        // NoSuchMethodException if that constructor is absent.
        return (CameraCharacteristics.Key<T>) CameraCharacteristics.Key.class
                .getConstructor(String.class, typeClass).newInstance(name, type);
    }

    /**
     * Converting both to HashSet ignores order and duplicates. clear() must then throw, so callers
     * cannot change the list they are handed.
     */
    private static void assertSameElements(Collection<?> expected, Collection<?> actual) {
        assertEquals(new HashSet<Object>(expected), new HashSet<Object>(actual));
        assertThrows(UnsupportedOperationException.class, actual::clear);
    }

    /**
     * Covers framework keys of int array, boolean and float array type, and vendor keys of array,
     * boolean and Range type, each read through a public SCameraCharacteristics constant.
     */
    @Test
    public void getReadsTheCameraValueOfEachKindOfKey() throws Exception {
        int[] aeModes = {0, 1};
        float[] calibration = {1f, 2f, 3f, 4f, 5f};
        int[] meteringModes = {1, 3};
        Range<Integer> hdrLevels = new Range<Integer>(0, 4);
        mCamera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, aeModes);
        mCamera.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        mCamera.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, calibration);
        mCamera.set(vendorKey("samsung.android.control.meteringAvailableMode", Class.class, int[].class),
                meteringModes);
        mCamera.set(vendorKey("samsung.android.control.pafAvailableMode", Class.class, boolean.class), true);
        mCamera.set(vendorKey("samsung.android.control.liveHdrLevelRange", TypeReference.class,
                new TypeReference<Range<Integer>>() {
                }), hdrLevels);

        SCameraCharacteristics characteristics = mManager.getCameraCharacteristics("0");

        assertArrayEquals(aeModes, characteristics.get(SCameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
        assertEquals(true, characteristics.get(SCameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE));
        // Floats are compared with zero tolerance, so the values must come back exactly.
        assertArrayEquals(calibration, characteristics.get(SCameraCharacteristics.LENS_INTRINSIC_CALIBRATION), 0f);
        assertArrayEquals(meteringModes, characteristics.get(SCameraCharacteristics.METERING_AVAILABLE_MODES));
        assertEquals(true, characteristics.get(SCameraCharacteristics.PHASE_AF_INFO_AVAILABLE));
        assertEquals(hdrLevels, characteristics.get(SCameraCharacteristics.LIVE_HDR_INFO_LEVEL_RANGE));
    }

    /**
     * The expected keys leave out CONTROL_AWB_AVAILABLE_MODES, whose value is null, and include
     * CONTROL_MAX_REGIONS_AE as well as the vendor metering key.
     */
    @Test
    public void getKeysListsThePublicKeysTheCameraHasValuesFor() throws Exception {
        mCamera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        mCamera.set(vendorKey("samsung.android.control.meteringAvailableMode", Class.class, int[].class),
                new int[]{1});
        // Listed by the camera with no value.
        mCamera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, null);
        // Derived: the camera does not list it.
        mCamera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);

        List<SCameraCharacteristics.Key<?>> keys = mManager.getCameraCharacteristics("0").getKeys();

        assertSameElements(Arrays.asList(SCameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
                SCameraCharacteristics.METERING_AVAILABLE_MODES, SCameraCharacteristics.CONTROL_MAX_REGIONS_AE), keys);
    }

    /**
     * The camera reports key names as strings. android.jpeg.quality and android.sensor.timestamp
     * appear there but are expected to be absent from the SDK key lists.
     */
    @Test
    public void availableCaptureKeysAreTheSdkKeysTheCameraReports() throws Exception {
        mCamera.set(ShadowStandInCameraCharacteristics.AVAILABLE_REQUEST_KEY_NAMES,
                new String[]{"android.control.aeMode", "android.control.afMode", "android.jpeg.quality"});
        mCamera.set(ShadowStandInCameraCharacteristics.AVAILABLE_RESULT_KEY_NAMES,
                new String[]{"android.control.awbMode", "android.sensor.timestamp"});

        SCameraCharacteristics characteristics = mManager.getCameraCharacteristics("0");

        assertSameElements(Arrays.asList(SCaptureRequest.CONTROL_AE_MODE, SCaptureRequest.CONTROL_AF_MODE),
                characteristics.getAvailableCaptureRequestKeys());
        assertSameElements(Arrays.asList(SCaptureResult.CONTROL_AWB_MODE),
                characteristics.getAvailableCaptureResultKeys());
    }

    @Test
    public void getRejectsANullKey() throws Exception {
        SCameraCharacteristics characteristics = mManager.getCameraCharacteristics("0");

        // The key is checked before any lookup, with the NullPointerException message asserted
        // below.
        NullPointerException e = assertThrows(NullPointerException.class, () -> characteristics.get(null));
        assertEquals("key must not be null", e.getMessage());
    }
}

/*
 * Wraps an Android CameraCharacteristics object and exposes its static camera properties through
 * typed SDK keys. Each Key constant holds a framework CameraCharacteristics.Key, which it gets in
 * one of three ways: taken directly from a framework constant, looked up by field name through
 * SDKUtil, or created from a metadata name and a type. get forwards to the wrapped object with
 * that framework key. Three key lists are built on first request through the inherited
 * getKeysStatic helper, wrapped as unmodifiable lists and cached in fields: all characteristics
 * keys, the available request keys and the available result keys. Keys compare by their framework
 * key and hash by their name.
 */
package com.samsung.android.sdk.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;
import com.samsung.android.sdk.camera.internal.PublicKey;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.internal.SamsungVendorKey;
import com.samsung.android.sdk.camera.internal.SyntheticKey;

import java.util.Collections;
import java.util.List;

/**
 * The base class is parameterized with this file's nested Key type, so getKeys and getKeyClass
 * work in SCameraCharacteristics.Key rather than the framework key type.
 */
public final class SCameraCharacteristics extends SCameraMetadata<SCameraCharacteristics.Key<?>> {

    /*****************************************************************************
     * Keys backed by the framework's CameraCharacteristics
     ****************************************************************************/

    @PublicKey
    public static final Key<int[]> COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES =
            new Key<int[]>(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);

    /**
     * Keys built from a framework constant take both their name and their type parameter from that
     * constant. The compiler therefore rejects a Key<T> whose T differs from the constant's own
     * type.
     */
    @PublicKey
    public static final Key<int[]> CONTROL_AE_AVAILABLE_ANTIBANDING_MODES =
            new Key<int[]>(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);

    @PublicKey
    public static final Key<int[]> CONTROL_AE_AVAILABLE_MODES =
            new Key<int[]>(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

    @PublicKey
    public static final Key<Range<Integer>[]> CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES =
            new Key<Range<Integer>[]>(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

    @PublicKey
    public static final Key<Range<Integer>> CONTROL_AE_COMPENSATION_RANGE =
            new Key<Range<Integer>>(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

    @PublicKey
    public static final Key<Rational> CONTROL_AE_COMPENSATION_STEP =
            new Key<Rational>(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

    @PublicKey
    public static final Key<int[]> CONTROL_AF_AVAILABLE_MODES =
            new Key<int[]>(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_EFFECTS =
            new Key<int[]>(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);

    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_SCENE_MODES =
            new Key<int[]>(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);

    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES =
            new Key<int[]>(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

    @PublicKey
    public static final Key<int[]> CONTROL_AWB_AVAILABLE_MODES =
            new Key<int[]>(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

    /**
     * A framework-constant key like its neighbours, additionally tagged with the SyntheticKey
     * annotation; get reads it the same way as any other key.
     */
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> CONTROL_MAX_REGIONS_AE =
            new Key<Integer>(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

    @PublicKey
    @SyntheticKey
    public static final Key<Integer> CONTROL_MAX_REGIONS_AWB =
            new Key<Integer>(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);

    @PublicKey
    @SyntheticKey
    public static final Key<Integer> CONTROL_MAX_REGIONS_AF =
            new Key<Integer>(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);

    /**
     * Built from a metadata name plus the name of a CameraCharacteristics field; the framework key
     * is resolved from that field name by SDKUtil. If the lookup yields null, get throws
     * IllegalArgumentException for this key and getProtected returns null.
     */
    @PublicKey
    public static final Key<Boolean> CONTROL_AE_LOCK_AVAILABLE =
            new Key<Boolean>("android.control.aeLockAvailable",
                    "CONTROL_AE_LOCK_AVAILABLE");

    @PublicKey
    public static final Key<Boolean> CONTROL_AWB_LOCK_AVAILABLE =
            new Key<Boolean>("android.control.awbLockAvailable",
                    "CONTROL_AWB_LOCK_AVAILABLE");

    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_MODES =
            new Key<int[]>("android.control.availableModes",
                    "CONTROL_AVAILABLE_MODES");

    @PublicKey
    public static final Key<int[]> EDGE_AVAILABLE_EDGE_MODES =
            new Key<int[]>(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);

    @PublicKey
    public static final Key<Boolean> FLASH_INFO_AVAILABLE =
            new Key<Boolean>(CameraCharacteristics.FLASH_INFO_AVAILABLE);

    @PublicKey
    public static final Key<int[]> HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES =
            new Key<int[]>(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);

    @PublicKey
    public static final Key<Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES =
            new Key<Size[]>(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);

    @PublicKey
    public static final Key<float[]> LENS_INFO_AVAILABLE_APERTURES =
            new Key<float[]>(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);

    @PublicKey
    public static final Key<float[]> LENS_INFO_AVAILABLE_FILTER_DENSITIES =
            new Key<float[]>(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);

    @PublicKey
    public static final Key<float[]> LENS_INFO_AVAILABLE_FOCAL_LENGTHS =
            new Key<float[]>(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

    @PublicKey
    public static final Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION =
            new Key<int[]>(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);

    @PublicKey
    public static final Key<Float> LENS_INFO_HYPERFOCAL_DISTANCE =
            new Key<Float>(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);

    @PublicKey
    public static final Key<Float> LENS_INFO_MINIMUM_FOCUS_DISTANCE =
            new Key<Float>(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

    @PublicKey
    public static final Key<Integer> LENS_INFO_FOCUS_DISTANCE_CALIBRATION =
            new Key<Integer>(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);

    @PublicKey
    public static final Key<Integer> LENS_FACING =
            new Key<Integer>(CameraCharacteristics.LENS_FACING);

    /**
     * Like the other string-named keys, mName is set from the first argument, not from the
     * resolved framework key.
     */
    @PublicKey
    public static final Key<float[]> LENS_POSE_ROTATION =
            new Key<float[]>("android.lens.poseRotation",
                    "LENS_POSE_ROTATION");

    @PublicKey
    public static final Key<float[]> LENS_POSE_TRANSLATION =
            new Key<float[]>("android.lens.poseTranslation",
                    "LENS_POSE_TRANSLATION");

    /**
     * Unlike its string-named neighbours, this key passes a Class rather than a field name. A
     * framework key is therefore created from the metadata name and float[] type instead of being
     * resolved from an existing field.
     */
    @PublicKey
    public static final Key<float[]> LENS_INTRINSIC_CALIBRATION =
            new Key<float[]>("android.lens.intrinsicCalibration",
                    float[].class);

    @PublicKey
    public static final Key<float[]> LENS_RADIAL_DISTORTION =
            new Key<float[]>("android.lens.radialDistortion",
                    "LENS_RADIAL_DISTORTION");

    @PublicKey
    public static final Key<int[]> NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES =
            new Key<int[]>(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);

    @PublicKey
    @SyntheticKey
    public static final Key<Integer> REQUEST_MAX_NUM_OUTPUT_RAW =
            new Key<Integer>(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW);

    @PublicKey
    @SyntheticKey
    public static final Key<Integer> REQUEST_MAX_NUM_OUTPUT_PROC =
            new Key<Integer>(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);

    @PublicKey
    @SyntheticKey
    public static final Key<Integer> REQUEST_MAX_NUM_OUTPUT_PROC_STALLING =
            new Key<Integer>(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING);

    @PublicKey
    public static final Key<Integer> REQUEST_MAX_NUM_INPUT_STREAMS =
            new Key<Integer>("android.request.maxNumInputStreams",
                    "REQUEST_MAX_NUM_INPUT_STREAMS");

    @PublicKey
    public static final Key<Byte> REQUEST_PIPELINE_MAX_DEPTH =
            new Key<Byte>(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH);

    @PublicKey
    public static final Key<Integer> REQUEST_PARTIAL_RESULT_COUNT =
            new Key<Integer>(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);

    @PublicKey
    public static final Key<int[]> REQUEST_AVAILABLE_CAPABILITIES =
            new Key<int[]>(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

    @PublicKey
    public static final Key<Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM =
            new Key<Float>(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

    /**
     * The framework constant's type is StreamConfigurationMap, so the value returned by get is the
     * framework's own map object.
     */
    @PublicKey
    @SyntheticKey
    public static final Key<StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP =
            new Key<StreamConfigurationMap>(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

    @PublicKey
    public static final Key<Integer> SCALER_CROPPING_TYPE =
            new Key<Integer>(CameraCharacteristics.SCALER_CROPPING_TYPE);

    @PublicKey
    public static final Key<Rect> SENSOR_INFO_ACTIVE_ARRAY_SIZE =
            new Key<Rect>(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

    @PublicKey
    public static final Key<Range<Integer>> SENSOR_INFO_SENSITIVITY_RANGE =
            new Key<Range<Integer>>(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

    @PublicKey
    public static final Key<Integer> SENSOR_INFO_COLOR_FILTER_ARRANGEMENT =
            new Key<Integer>(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

    @PublicKey
    public static final Key<Range<Long>> SENSOR_INFO_EXPOSURE_TIME_RANGE =
            new Key<Range<Long>>(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

    @PublicKey
    public static final Key<Long> SENSOR_INFO_MAX_FRAME_DURATION =
            new Key<Long>(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);

    @PublicKey
    public static final Key<SizeF> SENSOR_INFO_PHYSICAL_SIZE =
            new Key<SizeF>(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

    @PublicKey
    public static final Key<Size> SENSOR_INFO_PIXEL_ARRAY_SIZE =
            new Key<Size>(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

    @PublicKey
    public static final Key<Integer> SENSOR_INFO_WHITE_LEVEL =
            new Key<Integer>(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);

    @PublicKey
    public static final Key<Integer> SENSOR_INFO_TIMESTAMP_SOURCE =
            new Key<Integer>(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);

    @PublicKey
    public static final Key<Boolean> SENSOR_INFO_LENS_SHADING_APPLIED =
            new Key<Boolean>("android.sensor.info.lensShadingApplied",
                    "SENSOR_INFO_LENS_SHADING_APPLIED");

    @PublicKey
    public static final Key<Rect> SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE =
            new Key<Rect>("android.sensor.info.preCorrectionActiveArraySize",
                    "SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE");

    @PublicKey
    public static final Key<Integer> SENSOR_REFERENCE_ILLUMINANT1 =
            new Key<Integer>(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);

    /**
     * Typed as Byte because the framework constant it wraps is Key<Byte>, whereas ILLUMINANT1
     * wraps a Key<Integer>.
     */
    @PublicKey
    public static final Key<Byte> SENSOR_REFERENCE_ILLUMINANT2 =
            new Key<Byte>(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);

    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM1 =
            new Key<ColorSpaceTransform>(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);

    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM2 =
            new Key<ColorSpaceTransform>(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);

    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_COLOR_TRANSFORM1 =
            new Key<ColorSpaceTransform>(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);

    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_COLOR_TRANSFORM2 =
            new Key<ColorSpaceTransform>(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);

    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_FORWARD_MATRIX1 =
            new Key<ColorSpaceTransform>(CameraCharacteristics.SENSOR_FORWARD_MATRIX1);

    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_FORWARD_MATRIX2 =
            new Key<ColorSpaceTransform>(CameraCharacteristics.SENSOR_FORWARD_MATRIX2);

    @PublicKey
    public static final Key<BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN =
            new Key<BlackLevelPattern>(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);

    @PublicKey
    public static final Key<Integer> SENSOR_MAX_ANALOG_SENSITIVITY =
            new Key<Integer>(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);

    @PublicKey
    public static final Key<Integer> SENSOR_ORIENTATION =
            new Key<Integer>(CameraCharacteristics.SENSOR_ORIENTATION);

    @PublicKey
    public static final Key<int[]> SENSOR_AVAILABLE_TEST_PATTERN_MODES =
            new Key<int[]>(CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES);

    @PublicKey
    public static final Key<int[]> SHADING_AVAILABLE_MODES =
            new Key<int[]>("android.shading.availableModes",
                    "SHADING_AVAILABLE_MODES");

    @PublicKey
    public static final Key<int[]> STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES =
            new Key<int[]>(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);

    @PublicKey
    public static final Key<Integer> STATISTICS_INFO_MAX_FACE_COUNT =
            new Key<Integer>(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);

    @PublicKey
    public static final Key<boolean[]> STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES =
            new Key<boolean[]>(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES);

    @PublicKey
    public static final Key<int[]> STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES =
            new Key<int[]>("android.statistics.info.availableLensShadingMapModes",
                    "STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES");

    @PublicKey
    public static final Key<Integer> TONEMAP_MAX_CURVE_POINTS =
            new Key<Integer>(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);

    @PublicKey
    public static final Key<int[]> TONEMAP_AVAILABLE_TONE_MAP_MODES =
            new Key<int[]>(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);

    @PublicKey
    public static final Key<Integer> INFO_SUPPORTED_HARDWARE_LEVEL =
            new Key<Integer>(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

    @PublicKey
    public static final Key<Integer> SYNC_MAX_LATENCY =
            new Key<Integer>(CameraCharacteristics.SYNC_MAX_LATENCY);

    @PublicKey
    public static final Key<Integer> REPROCESS_MAX_CAPTURE_STALL =
            new Key<Integer>("android.reprocess.maxCaptureStall",
                    "REPROCESS_MAX_CAPTURE_STALL");

    /**
     * Last of the framework-backed keys; the vendor keys below create new framework keys from a
     * name and a Class or TypeReferenceForSDK.
     */
    @PublicKey
    public static final Key<Boolean> DEPTH_DEPTH_IS_EXCLUSIVE =
            new Key<Boolean>("android.depth.depthIsExclusive",
                    "DEPTH_DEPTH_IS_EXCLUSIVE");



    /*****************************************************************************
     * Samsung vendor keys, created from their name and type
     ****************************************************************************/

    /** Range of live HDR levels. */
    @PublicKey
    @SamsungVendorKey
    public static final Key<Range<Integer>> LIVE_HDR_INFO_LEVEL_RANGE =
            new Key<Range<Integer>>("samsung.android.control.liveHdrLevelRange", new TypeReferenceForSDK<Range<Integer>>() {
            });

    /** Available metering modes. */
    @PublicKey
    @SamsungVendorKey
    public static final Key<int[]> METERING_AVAILABLE_MODES =
            new Key<int[]>("samsung.android.control.meteringAvailableMode", int[].class);

    /** Whether phase detection autofocus is available. */
    @PublicKey
    @SamsungVendorKey
    public static final Key<Boolean> PHASE_AF_INFO_AVAILABLE =
            new Key<Boolean>("samsung.android.control.pafAvailableMode", boolean.class);

    /** Available optical stabilization operation modes of the lens. */
    @PublicKey
    @SamsungVendorKey
    public static final Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODE =
            new Key<int[]>("samsung.android.lens.info.availableOpticalStabilizationOperationMode", int[].class);

    /**
     * Lazily filled caches: each stays null until its getter first runs, then holds an
     * unmodifiable list that is returned on every later call.
     */
    private List<Key<?> > mKeys;
    private List<SCaptureRequest.Key<?>> mAvailableRequestKeys;
    private List<SCaptureResult.Key<?>> mAvailableResultKeys;

    /**
     * The wrapped framework object; get, getProtected and the three key-list getters all read from
     * it, and it is also handed to the superclass.
     */
    final CameraCharacteristics mProperties;

    /**
     * Package-private, so instances come from elsewhere in this package rather than from SDK
     * users.
     */
    SCameraCharacteristics(CameraCharacteristics properties) {
        super(properties);

        mProperties = properties;
    }

    /**
     * <p>Get a camera characteristics field value.</p>
     * @param key The characteristics field to read.
     * @param <T> The type of the field, as defined in the {@link SCameraCharacteristics}
     * @return The value of that key, or null if the field is not set.
     * @throws IllegalArgumentException if the key has no backing framework key
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // A null key fails here, before mKey is dereferenced below.
        Precondition.checkNotNull(key, "key must not be null");

        // A key whose framework key could not be resolved is reported as an invalid argument, not
        // as an absent value.
        if (key.mKey == null) {
            throw new IllegalArgumentException("Invalid key");
        }

        // Delegates directly, so absent values come back as whatever the framework returns; for
        // example, get(LENS_FACING) yields the Integer stored under
        // CameraCharacteristics.LENS_FACING.
        return mProperties.get(key.mKey);
    }

    /**
     * Base-class hook for reading by a wildcard key; the unchecked cast hands the caller whatever
     * type it asks for.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getProtected(Key<?> key) {
        // Unlike get, an unresolved key is treated as absent and yields null instead of throwing.
        if (key.mKey == null) {
            return null;
        }
        return (T) mProperties.get(key.mKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<Key<?> > getKeyClass() {
        // Key.class has the raw type Class<Key>, which cannot be cast straight to Class<Key<?>>,
        // so it is widened to Object first.
        Object thisClass = Key.class;
        return (Class<Key<?> >) thisClass;
    }

    @Override
    public List<Key<?> > getKeys() {
        // List of keys is immutable; cache the results after we calculate them
        if (mKeys == null)
            mKeys = Collections.unmodifiableList(getKeysStatic(getClass(), getKeyClass(), this,
                    mProperties.getKeys()));

        // getKeysStatic receives this class, the Key class, this instance and the framework's key
        // list; the result is computed once and reused.
        return mKeys;
    }

    /**
     * Query the available capture request keys.
     *
     * <p>The list returned is not modifiable, so any attempts to modify it will throw
     * a {@code UnsupportedOperationException}.</p>
     *
     * @return List of keys. The list can be empty, but never null.
     */
    @SuppressWarnings("unchecked")
    public List<SCaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        // Built once from the framework's available request keys, mapped onto SCaptureRequest.Key
        // through the shared helper. The raw Class cast lets SCaptureRequest.Key.class satisfy the
        // generic TKey parameter.
        if (mAvailableRequestKeys == null) {
            mAvailableRequestKeys = getAvailableKeyList(
                    SCaptureRequest.class, (Class) SCaptureRequest.Key.class, mProperties.getAvailableCaptureRequestKeys());
        }
        return mAvailableRequestKeys;
    }

    /**
     * Query the available capture result keys.
     *
     * <p>The list returned is not modifiable, so any attempts to modify it will throw
     * a {@code UnsupportedOperationException}.</p>
     *
     * @return List of keys. The list can be empty, but never null.
     */
    @SuppressWarnings("unchecked")
    public List<SCaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        // Same caching pattern as the request keys, but against SCaptureResult and the framework's
        // available result keys.
        if (mAvailableResultKeys == null) {
            mAvailableResultKeys = getAvailableKeyList(
                    SCaptureResult.class, (Class) SCaptureResult.Key.class, mProperties.getAvailableCaptureResultKeys());
        }
        return mAvailableResultKeys;
    }

    /**
     * Shared by both available-key getters: validates the target metadata class, then collects
     * that class's keys without an instance.
     */
    private <TKey> List<TKey> getAvailableKeyList(
            Class<?> metadataClass, Class<TKey> keyClass, List<?> availableKeys) {
        // SCameraMetadata itself declares no keys of its own, so only a concrete subclass is
        // accepted.
        if (metadataClass.equals(SCameraMetadata.class)) {
            throw new AssertionError(
                    "metadataClass must be a strict subclass of SCameraMetadata");
        } else if (!SCameraMetadata.class.isAssignableFrom(metadataClass)) {
            throw new AssertionError(
                    "metadataClass must be a subclass of SCameraMetadata");
        }

        // A null instance is passed, since the keys belong to another metadata class and not to
        // this characteristics object.
        List<TKey> staticKeyList = getKeysStatic(metadataClass, keyClass, /*instance*/null, availableKeys);
        // The wrapper makes the returned list read-only, matching the getters' documented
        // UnsupportedOperationException on modification.
        return Collections.unmodifiableList(staticKeyList);
    }

    /**
     * Typed SDK key pairing a metadata name with a framework CameraCharacteristics.Key. All four
     * constructors are private, so keys can only be declared as constants of this class.
     */
    public static final class Key<T> {

        /**
         * Used by getName, hashCode, toString and the fallback branch of equals.
         */
        private final String mName;
        /**
         * Package-visible so the outer class can read it. It may be null when name-based
         * resolution fails, and get, getProtected and equals all check for that.
         */
        final CameraCharacteristics.Key<T> mKey;

        /**
         * Looks up the framework key by the name of its field in {@link CameraCharacteristics}.
         */
        private Key(String name,String nativeName) {
            // The name comes from the first argument, independently of which framework key is
            // resolved.
            mName = name;
            // Resolves an existing framework key by the name of its CameraCharacteristics field,
            // such as "CONTROL_AE_LOCK_AVAILABLE".
            mKey = SDKUtil.acquireCameraCharacteristicsKey(nativeName);
        }

        private Key(CameraCharacteristics.Key<T> cameraCharacteristicsKey) {
            // The framework key's own name becomes this key's name, keeping hashCode consistent
            // with keys built by name.
            mName = cameraCharacteristicsKey.getName();
            mKey = cameraCharacteristicsKey;
        }

        private Key(String name, Class<T> type) {
            mName = name;
            // The Class is turned into a specialized type reference, so array and primitive types
            // such as int[].class or boolean.class can back a key.
            mKey = SDKUtil.createCameraCharacteristicsKey(name,
                    TypeReferenceForSDK.createSpecializedTypeReference(type));
        }

        private Key(String name, TypeReferenceForSDK<T> typeReference) {
            mName = name;
            // For generic value types such as Range<Integer>, whose type cannot be expressed as a
            // Class, the caller supplies an anonymous TypeReferenceForSDK subclass.
            mKey = SDKUtil.createCameraCharacteristicsKey(name, typeReference);
        }

        /**
         * Return the name of this key, formatted like
         * {@code "root.section[.subsections].name"}.
         *
         * @return String representation of the key name
         */
        public String getName() {
            // For keys built from a framework constant, this is that constant's name; otherwise it
            // is the name given at construction.
            return mName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int hashCode() {
            // Hashing by name only; two keys built with the name "android.control.aeLockAvailable"
            // hash alike regardless of how their framework key was obtained.
            return mName.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        @Override
        public final boolean equals(Object o) {
            // A key without a framework key can only match by name.
            if (mKey == null) {
                // The == compares String references, so only keys that share the same String
                // object for their name compare equal here.
                return o instanceof Key && ((Key<T>) o).mName == mName;
            }

            // A resolved key equals another Key only when the other also has a non-null framework
            // key and the two framework keys are equal.
            return o instanceof Key && ((Key<T>)o).mKey != null && ((Key<T>)o).mKey.equals(mKey);
        }

        /**
         * Return this {@link Key} as a string representation.
         *
         * <p>{@code "SCameraCharacteristics.Key(%s)"}, where {@code %s} represents
         * the name of this key as returned by {@link #getName}.</p>
         *
         * @return string representation of {@link Key}
         */
        @Override
        public String toString() {
            // For example, LENS_FACING prints as SCameraCharacteristics.Key(android.lens.facing),
            // taking the name from the framework constant.
            return String.format("SCameraCharacteristics.Key(%s)", mName);
        }
    }
}

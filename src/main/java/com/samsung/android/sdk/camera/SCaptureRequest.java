/*
 * Declares the capture request keys the SDK exposes, each a Key wrapping the framework
 * CaptureRequest key of the same name and value type. Every field is static and marked @PublicKey,
 * so SCameraMetadata.getKeysStatic finds it by reflection and lists it only when the framework's
 * key list holds a key with the same name. The class is abstract with a private constructor, so
 * only its fields and the nested Key are used.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.internal.PublicKey;

/**
 * The capture request keys: the controls whose available values
 * SCameraCharacteristics lists; SCameraCharacteristics.getAvailableCaptureRequestKeys reports those
 * the camera takes.
 */
public abstract class SCaptureRequest extends SCameraMetadata<SCaptureRequest.Key<?>> {

    /**
     * Key<T> takes a CaptureRequest.Key<T>, so each field's type parameter must match the value
     * type of the framework key it wraps, or the code does not compile.
     */
    @PublicKey
    public static final Key<Integer> COLOR_CORRECTION_ABERRATION_MODE =
            new Key<Integer>(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_AE_ANTIBANDING_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_AE_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_AE_MODE);

    /**
     * Unlike the Integer mode keys around it, this value is a Range<Integer> of frames per second,
     * for example lower 15 and upper 30.
     */
    @PublicKey
    public static final Key<Range<Integer>> CONTROL_AE_TARGET_FPS_RANGE =
            new Key<Range<Integer>>(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);

    @PublicKey
    public static final Key<Integer> CONTROL_AF_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_AF_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_EFFECT_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_EFFECT_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_SCENE_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_SCENE_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_VIDEO_STABILIZATION_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_AWB_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_AWB_MODE);

    @PublicKey
    public static final Key<Integer> CONTROL_MODE =
            new Key<Integer>(CaptureRequest.CONTROL_MODE);

    @PublicKey
    public static final Key<Integer> EDGE_MODE =
            new Key<Integer>(CaptureRequest.EDGE_MODE);

    @PublicKey
    public static final Key<Integer> HOT_PIXEL_MODE =
            new Key<Integer>(CaptureRequest.HOT_PIXEL_MODE);

    /**
     * getKeysStatic ignores the value type, whether Size here or Float and Boolean below, and
     * matches on the name alone.
     */
    @PublicKey
    public static final Key<Size> JPEG_THUMBNAIL_SIZE =
            new Key<Size>(CaptureRequest.JPEG_THUMBNAIL_SIZE);

    @PublicKey
    public static final Key<Float> LENS_APERTURE =
            new Key<Float>(CaptureRequest.LENS_APERTURE);

    @PublicKey
    public static final Key<Float> LENS_FILTER_DENSITY =
            new Key<Float>(CaptureRequest.LENS_FILTER_DENSITY);

    @PublicKey
    public static final Key<Float> LENS_FOCAL_LENGTH =
            new Key<Float>(CaptureRequest.LENS_FOCAL_LENGTH);

    @PublicKey
    public static final Key<Integer> LENS_OPTICAL_STABILIZATION_MODE =
            new Key<Integer>(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE);

    @PublicKey
    public static final Key<Integer> NOISE_REDUCTION_MODE =
            new Key<Integer>(CaptureRequest.NOISE_REDUCTION_MODE);

    @PublicKey
    public static final Key<Integer> SENSOR_TEST_PATTERN_MODE =
            new Key<Integer>(CaptureRequest.SENSOR_TEST_PATTERN_MODE);

    @PublicKey
    public static final Key<Integer> SHADING_MODE =
            new Key<Integer>(CaptureRequest.SHADING_MODE);

    @PublicKey
    public static final Key<Integer> STATISTICS_FACE_DETECT_MODE =
            new Key<Integer>(CaptureRequest.STATISTICS_FACE_DETECT_MODE);

    @PublicKey
    public static final Key<Boolean> STATISTICS_HOT_PIXEL_MAP_MODE =
            new Key<Boolean>(CaptureRequest.STATISTICS_HOT_PIXEL_MAP_MODE);

    @PublicKey
    public static final Key<Integer> STATISTICS_LENS_SHADING_MAP_MODE =
            new Key<Integer>(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE);

    @PublicKey
    public static final Key<Integer> TONEMAP_MODE =
            new Key<Integer>(CaptureRequest.TONEMAP_MODE);

    /**
     * Only the key fields are used. SCameraCharacteristics lists them from a subclass of
     * SCameraMetadata, which this stays, but makes no instance of it.
     */
    private SCaptureRequest() {
        // The base constructor keeps nothing from its argument, so null is passed.
        super(null);
    }

    /**
     * Identifies one field by its framework key.
     */
    public static final class Key<T> {

        /**
         * Package-private, so code in this package can reach the wrapped framework key without a
         * getter.
         */
        final CaptureRequest.Key<T> mKey;

        /**
         * Private, so only the constant fields above create keys and the set of request keys is
         * exactly the set of fields.
         */
        private Key(CaptureRequest.Key<T> key) {
            mKey = key;
        }

        /**
         * @return the metadata name of the key, as {@code "root.section[.subsections].name"}
         */
        public String getName() {
            return mKey.getName();
        }

        @Override
        public final int hashCode() {
            // Hashes by the name that getKeysStatic matches on, so keys wrapping one framework key
            // hash alike.
            return getName().hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            // An SCaptureResult.Key with the same name is another class and never equal to this
            // one.
            return o instanceof Key && ((Key<?>) o).mKey.equals(mKey);
        }

        @Override
        public String toString() {
            // For example, CONTROL_AE_MODE prints as SCaptureRequest.Key(android.control.aeMode).
            return String.format("SCaptureRequest.Key(%s)", getName());
        }
    }
}

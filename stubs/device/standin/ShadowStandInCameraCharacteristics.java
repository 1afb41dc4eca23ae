/*
 * Stand-in for a camera's key lists. Robolectric keeps the values set on a CameraCharacteristics
 * (ShadowCameraCharacteristics.set) but cannot list its keys, so this shadow records the keys set
 * on it and answers from them:
 * - getKeys(): the keys set, less those the framework marks @SyntheticKey. A camera lists its own
 *   metadata entries, and such a key is none: the framework derives its value from other entries.
 * - getAvailableCaptureRequestKeys() / ResultKeys(): a camera names these by int tags under
 *   REQUEST_AVAILABLE_REQUEST_KEYS / REQUEST_AVAILABLE_RESULT_KEYS, and the host cannot map tags to
 *   keys. So the camera is given their names instead, as a String[] under a key of the same name
 *   (AVAILABLE_REQUEST_KEY_NAMES / AVAILABLE_RESULT_KEY_NAMES), and each list is the framework's
 *   CaptureRequest / CaptureResult keys of those names.
 * All three lists are unmodifiable, as the framework's are.
 */
package standin;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.SyntheticKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@Implements(CameraCharacteristics.class)
public class ShadowStandInCameraCharacteristics extends ShadowCameraCharacteristics {
    public static final CameraCharacteristics.Key<String[]> AVAILABLE_REQUEST_KEY_NAMES =
            new CameraCharacteristics.Key<>("android.request.availableRequestKeys", String[].class);
    public static final CameraCharacteristics.Key<String[]> AVAILABLE_RESULT_KEY_NAMES =
            new CameraCharacteristics.Key<>("android.request.availableResultKeys", String[].class);

    private final Map<CameraCharacteristics.Key<?>, Object> mGiven = new LinkedHashMap<>();

    @Override
    public <T> void set(CameraCharacteristics.Key<T> key, T value) {
        super.set(key, value);
        mGiven.put(key, value);
    }

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
        for (CameraCharacteristics.Key<?> key : mGiven.keySet()) {
            if (!isSynthetic(key)) {
                keys.add(key);
            }
        }
        return Collections.unmodifiableList(keys);
    }

    @Implementation
    protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return keysNamed(CaptureRequest.class, CaptureRequest.Key.class, AVAILABLE_REQUEST_KEY_NAMES,
                CaptureRequest.Key::getName);
    }

    @Implementation
    protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return keysNamed(CaptureResult.class, CaptureResult.Key.class, AVAILABLE_RESULT_KEY_NAMES,
                CaptureResult.Key::getName);
    }

    private static boolean isSynthetic(CameraCharacteristics.Key<?> key) {
        for (Field field : CameraCharacteristics.class.getFields()) {
            if (field.isAnnotationPresent(SyntheticKey.class) && key.equals(ReflectionHelpers.getStaticField(field))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The static keyClass fields of type whose names the camera was given under namesKey.
     */
    private <K> List<K> keysNamed(Class<?> type, Class<?> keyClass, CameraCharacteristics.Key<String[]> namesKey,
                                  Function<K, String> nameOf) {
        String[] given = (String[]) mGiven.get(namesKey);
        List<String> names = given == null ? Collections.<String>emptyList() : Arrays.asList(given);
        List<K> keys = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (field.getType() == keyClass) {
                K key = ReflectionHelpers.getStaticField(field);
                if (names.contains(nameOf.apply(key))) {
                    keys.add(key);
                }
            }
        }
        return Collections.unmodifiableList(keys);
    }
}

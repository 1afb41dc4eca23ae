package com.samsung.android.sdk.camera.internal;

import android.hardware.camera2.CameraCharacteristics;

import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Shared helpers of the SDK: logging, usage reporting, and the framework hooks that make metadata
 * keys. The framework's key constructor and type reference factory are hidden, so they are looked
 * up once by reflection when this class loads.
 */
public final class SDKUtil {
    private static final String TAG = "SEC_SDK/" + SDKUtil.class.getSimpleName();

    /**
     * Reports the use of an SDK feature. SCamera sets one; SCameraImage runs it.
     */
    public interface UsageLogger {
        void logUsage();
    }

    /**
     * volatile, so a logger set on one thread is seen by logImageUsage() on another.
     */
    private static volatile UsageLogger sUsageLogger;

    /**
     * Both stay null when the framework does not have them, and then isInitialized() is false.
     */
    private static final Method sCreateTypeReference;
    private static final Constructor<?> sKeyConstructor;

    static {
        Method createTypeReference = null;
        Constructor<?> keyConstructor = null;
        try {
            // The class is hidden, so it can be reached only by name.
            Class<?> typeReferenceClass = Class.forName("android.hardware.camera2.utils.TypeReference");
            createTypeReference = typeReferenceClass.getMethod("createSpecializedTypeReference", Type.class);
            keyConstructor = CameraCharacteristics.Key.class.getConstructor(String.class, typeReferenceClass);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "Fail to find camera metadata key hooks.", e);
            // Clears both, so a lookup that found the method but not the constructor leaves
            // neither set.
            createTypeReference = null;
            keyConstructor = null;
        }
        // Assigned through locals because a static final can be assigned only once, and the catch
        // must be able to replace what the try found.
        sCreateTypeReference = createTypeReference;
        sKeyConstructor = keyConstructor;
    }

    private SDKUtil() {
    }

    public static boolean isInitialized() {
        return sCreateTypeReference != null && sKeyConstructor != null;
    }

    public static void setUsageLogger(UsageLogger logger) {
        sUsageLogger = logger;
    }

    public static void logImageUsage() {
        // Read once, so a setUsageLogger(null) from another thread between the check and the call
        // cannot cause a NullPointerException.
        UsageLogger logger = sUsageLogger;
        if (logger != null) {
            logger.logUsage();
        }
    }

    /**
     * Returns the public static key of CameraCharacteristics with the given field name, or null
     * when this framework version does not have it.
     */
    @SuppressWarnings("unchecked")
    public static <T> CameraCharacteristics.Key<T> acquireCameraCharacteristicsKey(String fieldName) {
        try {
            // get(null) reads the static field. A missing field, or one that is not a Key, is
            // caught and gives null.
            return (CameraCharacteristics.Key<T>) CameraCharacteristics.class.getField(fieldName).get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.v(TAG, "No camera characteristics key " + fieldName);
            return null;
        }
    }

    /**
     * Makes a new framework key from its metadata name and value type, or returns null when the
     * hooks are missing.
     */
    @SuppressWarnings("unchecked")
    public static <T> CameraCharacteristics.Key<T> createCameraCharacteristicsKey(String name,
                                                                                  TypeReferenceForSDK<T> typeReference) {
        if (!isInitialized()) {
            return null;
        }
        try {
            // For a generic value type getType() is a ParameterizedType, which the framework's
            // factory takes as a plain Type.
            Object frameworkTypeReference = sCreateTypeReference.invoke(null, typeReference.getType());
            return (CameraCharacteristics.Key<T>) sKeyConstructor.newInstance(name, frameworkTypeReference);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Fail to create camera characteristics key " + name, e);
            return null;
        }
    }

    /**
     * android.util.Log, under the SDK's own name.
     */
    public static final class Log {
        private Log() {
        }

        public static void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }

        public static void v(String tag, String msg, Throwable tr) {
            android.util.Log.v(tag, msg, tr);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}

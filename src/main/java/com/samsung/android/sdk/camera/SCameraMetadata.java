package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraMetadata;

import com.samsung.android.sdk.camera.internal.PublicKey;
import com.samsung.android.sdk.camera.internal.SyntheticKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The base of the SDK's metadata classes. An instance wraps a framework metadata object, reads its
 * values through getProtected, and lists its keys from its own public Key fields.
 *
 * @param <TKey> the Key class of the subclass
 */
public abstract class SCameraMetadata<TKey> {

    /**
     * The subclass keeps the framework metadata it reads from; this class needs none of it.
     */
    SCameraMetadata(CameraMetadata<?> metadata) {
    }

    /**
     * @return the value of the key, or null when it has none
     */
    protected abstract <T> T getProtected(TKey key);

    protected abstract Class<TKey> getKeyClass();

    /**
     * @return the keys this metadata has a value for
     */
    public abstract List<TKey> getKeys();

    /**
     * Lists the static Key fields of type marked @PublicKey whose name is among the names of the
     * framework keys. A @SyntheticKey needs no framework entry, as its value is derived from other
     * metadata. With an instance, only the keys it has a value for are listed.
     */
    @SuppressWarnings("unchecked")
    static <TKey> List<TKey> getKeysStatic(Class<?> type, Class<TKey> keyClass,
                                           SCameraMetadata<TKey> instance, List<?> frameworkKeys) {
        // Framework keys are a different type from the SDK's, so they are matched by name, and a
        // set makes each test a lookup.
        Set<String> frameworkNames = new HashSet<String>();
        for (Object frameworkKey : frameworkKeys) {
            frameworkNames.add(getName(frameworkKey));
        }

        List<TKey> keyList = new ArrayList<TKey>();
        for (Field field : type.getFields()) {
            // Skips instance fields, fields whose declared type cannot hold the key class, and key
            // fields without @PublicKey.
            if (!Modifier.isStatic(field.getModifiers()) || !field.getType().isAssignableFrom(keyClass)
                    || !field.isAnnotationPresent(PublicKey.class)) {
                continue;
            }
            TKey key;
            try {
                // The field is static, so it is read with no receiver.
                key = (TKey) field.get(null);
            } catch (IllegalAccessException e) {
                // getFields returns only public fields, so this read is not expected to fail.
                throw new AssertionError("Can't get key field " + field.getName(), e);
            }
            // A key whose name the framework does not report on this device is dropped, unless it
            // is synthetic.
            if (!field.isAnnotationPresent(SyntheticKey.class) && !frameworkNames.contains(getName(key))) {
                continue;
            }
            // With no instance, every matching key is listed; with one, a key whose getProtected
            // returns null is left out.
            if (instance == null || instance.getProtected(key) != null) {
                keyList.add(key);
            }
        }
        return keyList;
    }

    /**
     * The SDK's key classes and the framework's each have their own getName, with no common type.
     */
    private static String getName(Object key) {
        try {
            // Reflection reaches getName on either kind of key; a key without a public getName
            // ends in an AssertionError.
            return (String) key.getClass().getMethod("getName").invoke(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("Key has no name: " + key, e);
        }
    }
}

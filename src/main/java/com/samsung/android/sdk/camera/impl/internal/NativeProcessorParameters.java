package com.samsung.android.sdk.camera.impl.internal;

import android.util.Size;

import java.util.HashMap;
import java.util.Map;

/**
 * A typed set of processor parameters, kept by name, that the engine reads and fills. Values are
 * immutable objects, so a copy of the set can be changed on its own.
 */
public final class NativeProcessorParameters {
    public static final Key<Size[]> STILL_SIZE_LIST = new Key<Size[]>("still-size-list");
    public static final Key<Size[]> STREAM_SIZE_LIST = new Key<Size[]>("stream-size-list");
    /**
     * Names of the keys the engine takes for a processor.
     */
    public static final Key<String[]> AVAILABLE_KEY_LIST = new Key<String[]>("available-key-list");

    /**
     * Keyed by name only, so a typed Key and a plain name with the same text reach one entry. A
     * name never set reads as null.
     */
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    public NativeProcessorParameters() {
    }

    public NativeProcessorParameters(NativeProcessorParameters other) {
        // Copies the map only; the value objects are shared, so set() on either set leaves the
        // other's entries as they were.
        mValues.putAll(other.mValues);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // Unchecked cast: a value set by name with another type fails with ClassCastException at
        // the caller's assignment, not here.
        return (T) get(key.getName());
    }

    public <T> void set(Key<T> key, T value) {
        set(key.getName(), value);
    }

    public Object get(String name) {
        return mValues.get(name);
    }

    public void set(String name, Object value) {
        mValues.put(name, value);
    }

    public static final class Key<T> {
        private final String mName;

        private Key(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}

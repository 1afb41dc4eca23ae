package com.samsung.android.sdk.camera.processor;

/**
 * The parameters of a processor, read and written through the keys of the processor classes.
 * Changes take effect when the parameters are passed to the processor's setParameters().
 */
public abstract class SCameraProcessorParameter {
    public abstract <T> T get(Key<T> key);

    public abstract <T> void set(Key<T> key, T value);

    /**
     * Only the name is kept at run time; T checks values at compile time. Keys are made only
     * within this package.
     */
    public static final class Key<T> {
        private final String mName;

        Key(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}

package com.samsung.android.sdk.camera.impl.processor;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

/**
 * Processor parameters over a native parameter set, read and written by key name. The set is
 * copied, so changes reach a processor only through its setParameters().
 */
public class ProcessorParameterImpl extends SCameraProcessorParameter {
    private final NativeProcessorParameters mNativeParameters;

    /**
     * @param processorApiClass the public processor class whose keys this set holds
     */
    public ProcessorParameterImpl(NativeProcessorParameters nativeParameters, Class<?> processorApiClass) {
        // Copied, so later changes to the caller's set and to this one don't reach each other.
        mNativeParameters = new NativeProcessorParameters(nativeParameters);
    }

    public ProcessorParameterImpl(Class<?> processorApiClass) {
        this(new NativeProcessorParameters(), processorApiClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Key<T> key) {
        // Unchecked cast: a value of the wrong type fails at the caller's assignment.
        return (T) mNativeParameters.get(key.getName());
    }

    @Override
    public <T> void set(Key<T> key, T value) {
        mNativeParameters.set(key.getName(), value);
    }

    public NativeProcessorParameters getNativeParameter() {
        // The held set itself, not a copy: changes through it show in get().
        return mNativeParameters;
    }
}

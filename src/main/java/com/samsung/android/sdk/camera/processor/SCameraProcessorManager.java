package com.samsung.android.sdk.camera.processor;

import android.content.Context;

import com.samsung.android.sdk.camera.impl.internal.Precondition;

import java.util.List;

/**
 * Creates the processors this device offers. Only one processor lives at a time: creating one
 * closes the one created before.
 */
public abstract class SCameraProcessorManager {
    /**
     * Each type carries the system feature name of its processor; createProcessor looks the
     * processor up by that name alone.
     */
    public static final ProcessorType<SCameraLowLightProcessor> PROCESSOR_TYPE_LOW_LIGHT =
            new ProcessorType<SCameraLowLightProcessor>("com.samsung.android.sdk.camera.processor.lls");
    public static final ProcessorType<SCameraHdrProcessor> PROCESSOR_TYPE_HDR =
            new ProcessorType<SCameraHdrProcessor>("com.samsung.android.sdk.camera.processor.hdr");
    public static final ProcessorType<SCameraDepthOfFieldProcessor> PROCESSOR_TYPE_DEPTH_OF_FIELD =
            new ProcessorType<SCameraDepthOfFieldProcessor>("com.samsung.android.sdk.camera.processor.dof");
    public static final ProcessorType<SCameraHazeRemoveProcessor> PROCESSOR_TYPE_HAZE_REMOVE =
            new ProcessorType<SCameraHazeRemoveProcessor>("com.samsung.android.sdk.camera.processor.haze");
    public static final ProcessorType<SCameraGifProcessor> PROCESSOR_TYPE_GIF =
            new ProcessorType<SCameraGifProcessor>("com.samsung.android.sdk.camera.processor.gif");

    protected final Context mContext;

    protected SCameraProcessorManager(Context context) {
        mContext = context;
    }

    /**
     * @return the new processor, or null if this device does not offer the type
     */
    @SuppressWarnings("unchecked")
    public <T extends SCameraProcessor> T createProcessor(ProcessorType<T> type) {
        Precondition.checkNotNull(type, "type must not be null");
        // Unchecked cast: it holds only if the subclass returns, for each name, an instance of the
        // class the type constant was declared with. A null result passes through as null.
        return (T) createProcessor(type.getName());
    }

    protected abstract SCameraProcessor createProcessor(String name);

    public abstract List<ProcessorType<?>> getAvailableProcessorTypeList();

    public abstract boolean isProcessorAvailable(ProcessorType<?> type);

    /**
     * A kind of processor, named by its system feature.
     */
    public static final class ProcessorType<T extends SCameraProcessor> {
        private final String mName;

        /**
         * Private, so the constants above are the only types; their declarations alone fix which
         * processor class each name yields.
         */
        private ProcessorType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}

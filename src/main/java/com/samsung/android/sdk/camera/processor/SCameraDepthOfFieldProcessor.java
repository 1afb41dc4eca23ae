package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Makes one still with a shallow depth of field from stills focused at different distances.
 */
public abstract class SCameraDepthOfFieldProcessor extends SCameraProcessor {
    protected SCameraDepthOfFieldProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * All stills for one result go in one call; the result comes back through the EventCallback.
     */
    public abstract void requestMultiProcess(List<Image> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * Receives the results, on the handler given with the callback.
     */
    public abstract static class EventCallback {
        /**
         * @param status the engine's report on the result
         */
        public abstract void onProcessCompleted(Image result, int status);

        public abstract void onError(int code);
    }
}

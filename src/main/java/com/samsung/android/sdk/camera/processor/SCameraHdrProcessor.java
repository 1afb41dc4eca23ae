package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Merges a list of differently exposed stills into one high dynamic range still.
 */
public abstract class SCameraHdrProcessor extends SCameraProcessor {
    protected SCameraHdrProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * All differently exposed stills of one result go in one call.
     */
    public abstract void requestMultiProcess(List<Image> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * Receives the results, on the handler given with the callback.
     */
    public abstract static class EventCallback {
        public abstract void onProcessCompleted(Image result);

        public abstract void onError(int code);
    }
}

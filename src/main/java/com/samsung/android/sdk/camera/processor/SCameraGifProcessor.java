package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Makes an animated GIF of a list of bitmaps, one frame each, in their order.
 */
public abstract class SCameraGifProcessor extends SCameraProcessor {
    /**
     * How long each frame shows, in milliseconds.
     */
    public static final SCameraProcessorParameter.Key<Integer> GIF_FRAME_DURATION =
            new SCameraProcessorParameter.Key<Integer>("gif-frame-duration");

    protected SCameraGifProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * Each bitmap becomes one frame, shown for GIF_FRAME_DURATION milliseconds, and the GIF bytes
     * come back through the EventCallback.
     */
    public abstract void requestMultiProcess(List<Bitmap> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * Receives the results, on the handler given with the callback.
     */
    public abstract static class EventCallback {
        /**
         * @param result the bytes of the animated GIF
         */
        public abstract void onProcessCompleted(byte[] result);

        public abstract void onError(int code);
    }
}

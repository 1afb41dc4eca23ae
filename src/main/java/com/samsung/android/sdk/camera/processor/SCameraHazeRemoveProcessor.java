package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

/**
 * Removes haze from a still, and from a preview stream passed from an input to an output surface.
 */
public abstract class SCameraHazeRemoveProcessor extends SCameraProcessor {
    protected SCameraHazeRemoveProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * The still path; the preview stream goes through the input and output surfaces instead.
     */
    public abstract void requestProcess(Image data);

    /**
     * The surface that takes the preview stream, in STREAM_SIZE.
     */
    public abstract Surface getInputSurface();

    /**
     * The surface that receives the processed stream; its size must equal STREAM_SIZE.
     */
    public abstract void setOutputSurface(Surface output);

    /**
     * Starts passing frames from the input surface to the output surface, each in STREAM_SIZE.
     */
    public abstract void startStreamProcessing();

    public abstract void stopStreamProcessing();

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * Receives the results, on the handler given with the callback.
     */
    public abstract static class EventCallback {
        public abstract void onProcessCompleted(Image result);

        public abstract void onError(int code);
    }
}

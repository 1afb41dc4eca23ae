/*
 * Holds the lifecycle state shared by all processors. Subclasses call setInitialized and the check
 * helpers to keep initialize, use and deinitialize in order, while close ends the object. The
 * parameter keys declared here are common to the processor types, and subclasses add their own
 * beside them. checkHandler chooses the thread on which a subclass's callbacks are posted.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

/**
 * Base class of the processors that SCameraProcessorManager creates. A processor is initialized
 * before use and deinitialized after; once closed, every call throws IllegalStateException.
 */
public abstract class SCameraProcessor {
    public static final SCameraProcessorParameter.Key<Integer> CAMERA_ID =
            new SCameraProcessorParameter.Key<Integer>("camera-id");
    public static final SCameraProcessorParameter.Key<Size> STILL_SIZE =
            new SCameraProcessorParameter.Key<Size>("still-size");
    public static final SCameraProcessorParameter.Key<Integer> STILL_INPUT_FORMAT =
            new SCameraProcessorParameter.Key<Integer>("still-input-format");
    public static final SCameraProcessorParameter.Key<Integer> STILL_OUTPUT_FORMAT =
            new SCameraProcessorParameter.Key<Integer>("still-output-format");
    public static final SCameraProcessorParameter.Key<Size> STREAM_SIZE =
            new SCameraProcessorParameter.Key<Size>("stream-size");
    public static final SCameraProcessorParameter.Key<Integer> STREAM_FORMAT =
            new SCameraProcessorParameter.Key<Integer>("stream-format");
    /**
     * How many images one multi-image request takes.
     */
    public static final SCameraProcessorParameter.Key<Range<Integer>> MULTI_INPUT_COUNT_RANGE =
            new SCameraProcessorParameter.Key<Range<Integer>>("multi-input-count-range");

    protected final Context mContext;
    protected final Size[] mSupportedSizes;

    /**
     * Only subclasses change this, through setInitialized. close reads it to decide whether
     * deinitialize must run first.
     */
    private boolean mIsInitialized = false;
    /**
     * Set last in close, after performClose returns. If deinitialize or performClose throws, the
     * processor is not marked closed, and close can run again.
     */
    private boolean mIsClosed = false;

    protected SCameraProcessor(Context context, Size[] supportedSizes) {
        mContext = context;
        mSupportedSizes = supportedSizes;
    }

    public abstract void initialize();

    public abstract void deinitialize();

    public abstract SCameraProcessorParameter getParameters();

    public abstract void setParameters(SCameraProcessorParameter parameter);

    /**
     * Releases what the processor holds; called once, by close().
     */
    protected abstract void performClose();

    /**
     * Deinitializes the processor if needed and releases it. Closing twice does nothing.
     */
    public synchronized void close() {
        if (mIsClosed) {
            return;
        }
        // A processor that was never initialized goes straight to performClose, with no
        // deinitialize call.
        if (mIsInitialized) {
            deinitialize();
        }
        performClose();
        mIsClosed = true;
    }

    /**
     * Passes until close has finished, since mIsClosed turns true only after performClose returns.
     */
    protected void throwIfProcessorIsClosed() {
        if (mIsClosed) {
            throw new IllegalStateException("Processor is closed.");
        }
    }

    /**
     * Throws unless a subclass has called setInitialized(true) and not yet set it back to false.
     */
    protected void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Processor is not initialized.");
        }
    }

    /**
     * The opposite test: throws while the initialized flag is set.
     */
    protected void checkNotInitialized() {
        if (mIsInitialized) {
            throw new IllegalStateException("Processor is already initialized.");
        }
    }

    protected void setInitialized(boolean isInitialized) {
        mIsInitialized = isInitialized;
    }

    /**
     * Returns the handler, or for a callback without one, a handler on the caller's looper.
     */
    protected Handler checkHandler(Handler handler, Object callback) {
        // A given handler is returned as is. With no callback, null is returned, because nothing
        // will be posted. Otherwise a handler is made on the calling thread's looper. This fails
        // on a thread with no looper, such as a thread that never called Looper.prepare.
        if (handler != null || callback == null) {
            return handler;
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        }
        return new Handler(looper);
    }
}

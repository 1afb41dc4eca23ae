/*
 * Wraps a native low-light still processor that merges several same-sized frames into one output
 * image. The constructor builds the native processor from the supported sizes, fixes the camera id
 * at 0 and reads back the allowed input-count range. initialize copies the size and formats from
 * the parameters and starts a background thread for the native side. requestMultiProcess checks
 * the frames, then sends a count command followed by each frame. Native events come back through a
 * callback that posts the output image or an error code to the user's handler, so initialize must
 * run before processing or setting a callback.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraLowLightProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class LowLightProcessorImpl extends SCameraLowLightProcessor {
    private static final String TAG = "SEC_SDK/" + LowLightProcessorImpl.class.getSimpleName();

    /**
     * Created once in the constructor and used for the object's whole life, until performClose
     * closes it.
     */
    private final NativeProcessor mProcessor;

    private Handler mUserHandler;
    private SCameraLowLightProcessor.EventCallback mUserCallback;

    /**
     * Copied from the parameters only in initialize, so parameter changes made later do not reach
     * input checks or output construction until the next initialize.
     */
    private Size mInputSize;
    private int mInputFormat;
    private int mOutputFormat;

    private ByteBufferHelper mBufferHelper;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private ProcessorParameterImpl mParameters;
    /**
     * Inclusive bounds on how many frames one requestMultiProcess call may pass, refreshed
     * whenever parameters are written.
     */
    private Range<Integer> mMaxCount;

    public LowLightProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);

        NativeProcessorParameters nativeParameters = new NativeProcessorParameters();
        nativeParameters.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.lls", nativeParameters);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        // The camera id is written, pushed to native, then read back, so mParameters holds the
        // values the native side actually kept rather than the requested ones.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), SCameraLowLightProcessor.class);
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mProcessor.setParameters(mParameters.getNativeParameter());
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), SCameraLowLightProcessor.class);

        // Requires the native parameters to supply this range, because requestMultiProcess
        // dereferences it without a null check.
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        mInputSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        // The thread must exist before the native initialize call, since its handler is passed in.
        startBackgroundThread();
        mProcessor.initialize(mBackgroundHandler);
        mBufferHelper = new ByteBufferHelper();
        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        mProcessor.deinitialize();
        stopBackgroundThread();
        mBufferHelper = null;
        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        // Builds a new wrapper on each call around the current native parameters.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), SCameraLowLightProcessor.class);
    }

    @Override
    public void setParameters(SCameraProcessorParameter parameter) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(parameter, "SCameraProcessorParameter must not null");
        if (parameter instanceof ProcessorParameterImpl) {
            ProcessorParameterImpl parameterImpl = (ProcessorParameterImpl) parameter;
            mProcessor.setParameters(parameterImpl.getNativeParameter());
            // Re-reading after the write keeps mParameters and mMaxCount in line with what native
            // accepted.
            mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), SCameraLowLightProcessor.class);

            mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
        } else {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }
    }

    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        // With a range of [3, 10], a list of 2 or 11 images is rejected before any frame is
        // checked.
        Precondition.checkArgumentInRange(data.size(), mMaxCount.getLower(), mMaxCount.getUpper(), "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data, "data");

        for (Image image : data) {
            Size inputSize = new Size(image.getWidth(), image.getHeight());
            // Each image must match both the format and the size copied at initialize. Size is
            // tested first for the message, so an image with both size and format wrong is
            // reported as "size is invalid".
            if (image.getFormat() != mInputFormat || !inputSize.equals(mInputSize)) {
                String cause;
                if (!inputSize.equals(mInputSize)) {
                    cause = "size is invalid";
                } else {
                    cause = "format is invalid.";
                }
                SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) " +
                                "and format 0x%x is not valid, %s",
                        inputSize.getWidth(), inputSize.getHeight(), image.getFormat(), cause));
                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) " +
                                "and format 0x%x is not valid, %s",
                        inputSize.getWidth(), inputSize.getHeight(), image.getFormat(), cause));
            }
        }

        // All frames are validated before anything is sent, so a bad image never leaves the native
        // side holding a partial batch from this call.
        try {
            // Tell the native side how many input frames follow
            mProcessor.sendCommand(1000,
                    data.size(), 0);
            for (Image image : data) {
                // Input frame message
                mProcessor.sendToNative(64,
                        mBufferHelper.getByteBuffer(image));
            }
        } catch (RuntimeException e) {
            SDKUtil.Log.e(TAG, "Process image fail");
            // Rethrown after logging, so the caller still sees the original failure.
            throw e;
        }
    }

    @Override
    public void setEventCallback(SCameraLowLightProcessor.EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Handler eventHandler = checkHandler(handler, callback);

        // A null callback clears both the callback and the handler, and later events are then
        // dropped.
        if (callback != null) {
            mUserHandler = eventHandler;
            mUserCallback = callback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {
        mProcessor.close();
    }

    /**
     * Runs on whichever thread the native processor reports from. Only event types 64 and 1 are
     * acted on, and every other type is ignored.
     */
    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(int type, final int arg1, final int arg2, final ByteBuffer data) {
            // Events that arrive while no callback is set are dropped. Callback and handler are
            // taken once, so an event already posted still reaches them after the user clears them.
            final SCameraLowLightProcessor.EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;
            if (callback != null && handler != null) {
                // 64: output frame, 1: error status
                if (type == 64) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The output image is built on the user's handler thread, from the
                            // native buffer, the output format and the input dimensions copied at
                            // initialize.
                            Image output = ProcessorImageUtil.createInstance(data, mOutputFormat, mInputSize.getWidth(), mInputSize.getHeight());
                            callback.onProcessCompleted(output);
                        }
                    };
                    handler.post(task);
                } else if (type == 1) {
                    SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // Only arg1 reaches the user. arg2 appears only in the log line above.
                            callback.onError(arg1);
                        }
                    };
                    handler.post(task);
                }
            }
        }
    };

    /**
     * Runs only from initialize, which rejects a second call while already initialized, so one
     * thread exists per initialize.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("LLS_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages already queued run, and join waits for the thread to end
            // before the fields are cleared.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs depth-of-field processing on a batch of still images through a NativeProcessor and delivers
 * results asynchronously. The constructor creates the native side with the supported still sizes,
 * sets camera id 0 and records the allowed batch-size range. initialize then captures the input
 * size and formats, starts a background thread and hands its handler to the native side.
 * requestMultiProcess checks the whole batch and sends each image to native with code 64; native
 * events come back through mNativeEventCallback, which wraps results as Images and posts them to
 * the user's handler. initialize must come before setEventCallback and requestMultiProcess, and
 * deinitialize undoes it.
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
import com.samsung.android.sdk.camera.processor.SCameraDepthOfFieldProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class DepthOfFieldProcessorImpl extends SCameraDepthOfFieldProcessor {
    private static final String TAG = "SEC_SDK/" + DepthOfFieldProcessorImpl.class.getSimpleName();
    private final NativeProcessor mProcessor;
    private Size mInputSize;
    private int mInputFormat;
    private int mOutputFormat;

    /**
     * Allowed number of images per request, as reported by native; refreshed whenever parameters
     * are set.
     */
    private Range<Integer> mMaxCount;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Handler mUserHandler;
    private EventCallback mUserCallback;
    private ProcessorParameterImpl mParameters;
    /**
     * Exists only between initialize and deinitialize; requestMultiProcess relies on
     * checkInitialized to avoid using it while null.
     */
    private ByteBufferHelper mBufferHelper;
    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(int cbType, final int arg1, final int arg2, final ByteBuffer data) {
            // Native events are dropped while no user callback is set. Callback and handler are
            // taken once, so an event already posted still reaches them after the user clears them.
            final EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;
            if (callback != null && handler != null) {
                // 64: processed still image, 1: native error
                if (cbType == 64) {
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            // Built on the user's handler thread, using the size captured at
                            // initialize; with no initialize call these fields would be null.
                            Image img = ProcessorImageUtil.createInstance(data,
                                    mOutputFormat,
                                    mInputSize.getWidth(),
                                    mInputSize.getHeight());
                            callback.onProcessCompleted(img, arg1);
                        }
                    };
                    handler.post(r);
                } else if (cbType == 1) {
                    SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            callback.onError(arg1);
                        }
                    };
                    handler.post(r);
                }
            }
        }
    };

    public DepthOfFieldProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);

        NativeProcessorParameters parameters = new NativeProcessorParameters();
        // Native is given the supported sizes at creation, so its still-size choices come from the
        // manager's list.
        parameters.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.dof", parameters);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        // Wraps native parameters with the public superclass so the keys it declares can be
        // resolved.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());

        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        // Camera id 0 is pushed to native before the count range is read below.
        mProcessor.setParameters(mParameters.getNativeParameter());

        // Parameters are reread after setting so the wrapper and count range reflect what native
        // actually accepted.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // Size and formats are fixed here; later setParameters calls do not change input
        // validation or output wrapping until the next initialize.
        mInputSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);
        mBufferHelper = new ByteBufferHelper();

        startBackgroundThread();

        // Native is initialized with the background handler, so the thread must be started first.
        mProcessor.initialize(mBackgroundHandler);

        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();
        // Native is shut down before its background thread stops, since native was given that
        // thread's handler.
        mProcessor.deinitialize();

        stopBackgroundThread();
        mBufferHelper = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        // Returns a new wrapper each call; changes made to it reach native only when passed back
        // through setParameters.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter param) {
        throwIfProcessorIsClosed();

        Precondition.checkNotNull(param, "SCameraProcessorParameter must not null");

        // Only this implementation's wrapper is accepted, because the native parameter object is
        // needed from it.
        if (!(param instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }
        ProcessorParameterImpl paramImpl = (ProcessorParameterImpl) param;
        mProcessor.setParameters(paramImpl.getNativeParameter());

        // Rereading after the set also refreshes mMaxCount, so the batch-size check follows the
        // new parameters.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data , "data must not null");
        // Batch size must lie within the range native reported; for example a range of 2 to 5
        // rejects a list of one image.
        Precondition.checkArgumentInRange(data.size() , mMaxCount.getLower() , mMaxCount.getUpper() , "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data , "data");

        // Every image is checked before any is sent, so a bad image anywhere in the list means
        // nothing reaches native.
        for (Image image : data) {
            final Size size = new Size(image.getWidth(), image.getHeight());
            if ((image.getFormat() != mInputFormat) || !size.equals(mInputSize)) {
                // When the size matches, the format must be the mismatch; when both differ only
                // the size is reported.
                String reason = size.equals(mInputSize) ? "format is invalid."
                        : "size is invalid";
                SDKUtil.Log.e(TAG, String.format(
                        "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        size.getWidth(), size.getHeight(), image.getFormat(), reason));
                throw new IllegalArgumentException(
                        String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                                size.getWidth(), size.getHeight(), image.getFormat(), reason));
            }
        }

        for (Image image : data) {
            // If sending fails midway, earlier images have already been sent; the exception is
            // logged and rethrown to the caller.
            try {
                // 64: still image processing request
                mProcessor.sendToNative(64,
                        mBufferHelper.getByteBuffer(image));
            } catch (RuntimeException e) {
                SDKUtil.Log.e(TAG, "Process image fail");
                throw e;
            }
        }
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();
        // The checked handler is kept only with a non-null callback; passing a null callback
        // clears both, so later native events are dropped.
        Handler tmpHandler = checkHandler(handler, callback);
        if (callback != null) {
            mUserHandler = tmpHandler;
            mUserCallback = callback;

        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {
        // Only the native processor is released here; the background thread is stopped by
        // deinitialize.
        mProcessor.close();
    }

    private void startBackgroundThread() {
        // Dedicated looper thread used by native to deliver events.
        mBackgroundThread = new HandlerThread("DOF_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets already-queued messages run before the loop ends, and join waits for
            // the thread to finish; if interrupted, the thread and handler fields are left set.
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

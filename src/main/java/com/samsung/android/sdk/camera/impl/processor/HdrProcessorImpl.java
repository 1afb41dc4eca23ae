/*
 * Feeds a batch of still images to a native processor. requestMultiProcess checks that the list
 * size lies in the range native reports and that every image matches the size and format captured
 * at initialize, then sends each image to native in order. Results and errors come back through
 * the native event callback and are posted to the user's handler, with the output image built at
 * the input size. A background HandlerThread is started in initialize, handed to native, and
 * stopped after native deinitialize.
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
import com.samsung.android.sdk.camera.processor.SCameraHdrProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class HdrProcessorImpl extends SCameraHdrProcessor {
    private static final String TAG = "SEC_SDK/" + HdrProcessorImpl.class.getSimpleName();

    private final NativeProcessor mProcessor;

    private ProcessorParameterImpl mParameters;

    // processor parameter
    private Size mInputSize;
    private int mInputFormat;
    private int mOutputFormat;
    /**
     * Allowed list size for requestMultiProcess. It is reread in the constructor and after each
     * setParameters, unlike the size and formats, which are fixed at initialize.
     */
    private Range<Integer> mMaxCount;

    /**
     * Created in initialize and set to null in deinitialize; both deinitialize and
     * requestMultiProcess are synchronized, so a batch in progress keeps this helper until it
     * finishes.
     */
    private ByteBufferHelper mBufferHelper;

    // callback and background thread
    private Handler mUserHandler;
    private EventCallback mUserCallback;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(int messageType, final int arg1, final int arg2, final ByteBuffer buffer) {
            // Taken once, so an event already posted still reaches them after the user clears them.
            final EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;
            if (callback == null || handler == null) {
                return;
            }

            // 64: process completed, 1: error
            if (messageType == 64) {
                Runnable event = new Runnable() {
                    @Override
                    public void run() {
                        // Width and height come from the input size, so the result has the same
                        // dimensions as each input image.
                        Image imageUser = ProcessorImageUtil.createInstance(buffer, mOutputFormat, mInputSize.getWidth(), mInputSize.getHeight());

                        callback.onProcessCompleted(imageUser);
                    }
                };
                handler.post(event);
            } else if (messageType == 1) {
                // Every error is logged with both arguments, but only arg1 reaches onError.
                SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);

                Runnable event = new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(arg1);
                    }
                };
                handler.post(event);
            }
        }
    };

    /**
     * Only a still size list is given to native; mMaxCount is read after the native defaults are
     * reread, so it starts at the native processor's range.
     */
    public HdrProcessorImpl(Context context, Size[] sizes) {
        super(context, sizes);

        NativeProcessorParameters parameters = new NativeProcessorParameters();
        parameters.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.hdr", parameters);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        // Initialize parameters
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        // set global setting value here.
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);

        // apply to native
        mProcessor.setParameters(mParameters.getNativeParameter());

        // get native default value to cached parameter.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        mInputSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);
        // initialize class variables
        mBufferHelper = new ByteBufferHelper();

        startBackgroundThread();
        // mBackgroundHandler is set by startBackgroundThread just above, so these two calls must
        // stay in this order.
        mProcessor.initialize(mBackgroundHandler);

        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Native deinitialize runs before the thread it was given is stopped.
        mProcessor.deinitialize();

        stopBackgroundThread();

        mBufferHelper = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), this.getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter parameter) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(parameter, "SCameraProcessorParameter must not null");
        if (!(parameter instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }
        ProcessorParameterImpl newParam = (ProcessorParameterImpl) parameter;
        mProcessor.setParameters(newParam.getNativeParameter());
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }


    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        // The count is checked before any image is inspected; for example, with a range of 3 to 5,
        // a list of 2 images fails here.
        Precondition.checkArgumentInRange(data.size(), mMaxCount.getLower(), mMaxCount.getUpper(), "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data, "data");

        // All images are validated before any is sent, so a single bad image means native receives
        // none of the batch.
        for (Image image : data) {
            Size size = new Size(image.getWidth(), image.getHeight());
            if (image.getFormat() != mInputFormat || !size.equals(mInputSize)) {
                String message = size.equals(mInputSize) ? "format is invalid." : "size is invalid";
                SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s", size.getWidth(), size.getHeight(), image.getFormat(), message));
                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s", size.getWidth(), size.getHeight(), image.getFormat(), message));
            }
        }
        for (Image image : data) {
            // If a send fails partway, the images already sent stay with native; the exception is
            // logged and rethrown to the caller.
            try {
                mProcessor.sendToNative(64, mBufferHelper.getByteBuffer(image));
            } catch (RuntimeException e) {
                SDKUtil.Log.e(TAG, "Process image fail");
                throw e;
            }
        }
    }


    @Override
    public void setEventCallback(EventCallback cb, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();
        // checkHandler picks the handler to use; callback and handler are stored or cleared
        // together, and while they are cleared onEvent drops native events.
        Handler temp = checkHandler(handler, cb);
        if (cb != null) {
            mUserHandler = temp;
            mUserCallback = cb;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {
        // Only the native processor is closed here; the background thread is stopped in
        // deinitialize.
        mProcessor.close();
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("HDR_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages already due finish before the looper stops, and join blocks
            // until the thread has ended.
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

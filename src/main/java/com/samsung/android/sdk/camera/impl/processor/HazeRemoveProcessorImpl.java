/*
 * Drives a native image processor on two paths: a live preview stream and single still images.
 * While streaming, frames from the preview ImageReader are handled on a dedicated stream thread.
 * Each frame is copied into one reused NV21 buffer, sent to the native processor, and then written
 * to the caller's output surface. Still images passed to requestProcess are checked against the
 * size and format captured at initialize before they go to native. Results and errors come back
 * through the native event callback and are posted to the user's handler. Calls must follow the
 * order initialize, setOutputSurface, startStreamProcessing, stopStreamProcessing, deinitialize.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraHazeRemoveProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;

public final class HazeRemoveProcessorImpl extends SCameraHazeRemoveProcessor {
    private static final String TAG = "SEC_SDK/" + HazeRemoveProcessorImpl.class.getSimpleName();

    /**
     * Native engine created in the constructor and closed only in performClose; initialize and
     * deinitialize can cycle it repeatedly in between.
     */
    private final NativeProcessor mProcessor;

    /**
     * Rebuilt from the native processor's parameters after every write, so it holds the values
     * native kept, not the ones the caller passed.
     */
    private ProcessorParameterImpl mParameters;

    // processor parameter
    private Size mStreamSize;
    /**
     * The stream and still sizes and formats are copied from mParameters only in initialize, so a
     * setParameters call made while initialized changes them only at the next initialize.
     */
    private Size mStillSize;
    private int mInputFormat;
    private int mOutputFormat;

    // streaming region
    private ByteBuffer mNV21StreamBuffer = null;
    private ByteBufferHelper mBufferHelper = null;
    private Surface mUserSurface = null;
    /**
     * True between startStreamProcessing and stopStreamProcessing; deinitialize checks it to stop
     * streaming first.
     */
    private boolean mStream = false;

    /**
     * Format the user surface had before it was reconfigured to NV21, restored when another
     * surface replaces it or at deinitialize.
     */
    private int mUserSurfaceOrgFormat;
    private Handler mUserHandler;
    private EventCallback mUserCallback;
    /**
     * Two separate HandlerThreads: the first one's handler is passed to mProcessor.initialize, and
     * the second runs only the preview listener.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundStreamHandler;
    private HandlerThread mBackgroundStreamThread;

    /**
     * Handles two native event types and posts the work to the user's handler; any other type is
     * ignored.
     */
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
                        // Width and height come from the still size, and the fields are read when
                        // the runnable runs on the user handler, not when the event arrives.
                        Image imageUser = ProcessorImageUtil.createInstance(buffer, mOutputFormat, mStillSize.getWidth(), mStillSize.getHeight());

                        callback.onProcessCompleted(imageUser);
                    }
                };
                handler.post(event);
            } else if (messageType == 1) {
                // An error whose arg2 is 1 is only logged and never reaches the user's onError;
                // any other error passes arg1 to it.
                if (arg2 == 1) {
                    SDKUtil.Log.e(TAG, "Error processing preview haze remove(" + arg2 + ")");
                } else {
                    Runnable event = new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(arg1);
                        }
                    };
                    handler.post(event);
                }
            }
        }
    };


    private ImageReader mPreviewReader;


    private ImageReader.OnImageAvailableListener mPreviewListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            SDKUtil.Log.v(TAG, "onImageAvailable");

            Image input = null;
            try {
                // acquireLatestImage discards older queued frames, so the listener skips frames
                // rather than falling behind.
                input = reader.acquireLatestImage();
                if (input != null) {
                    // Allocated once, on the first preview frame, and reused for every later
                    // frame. It is sized for NV21 (w * h * 3 / 2), so 1920x1080 gives 3,110,400
                    // bytes. It is released in deinitialize(), so a new stream size gets its own.
                    if (mNV21StreamBuffer == null) {
                        mNV21StreamBuffer = ByteBuffer.allocateDirect(mStreamSize.getWidth() * mStreamSize.getHeight() * 3 / 2);
                    }
                    try {
                        // An abandoned user surface skips only this step; the frame is still
                        // converted and sent to native.
                        NativeUtil.setTransformImage(mUserSurface, input, false);
                    } catch (NativeUtil.BufferQueueAbandonedException e) {
                        SDKUtil.Log.e(TAG, "Skip set transform: BufferQueueAbandoned");
                    }
                    // The shared buffer is both the native input and, after sendToNative returns,
                    // the data written to the user surface.
                    NativeUtil.convertFlexibleToNV21(input, mNV21StreamBuffer);

                    try {
                        // A failure here is logged, and the frame is still written to the user
                        // surface, so one bad frame does not stop the stream.
                        mProcessor.sendToNative(16, mNV21StreamBuffer);
                    } catch (RuntimeException e) {
                        SDKUtil.Log.e(TAG, "Failed to process preview image");
                    }

                    try {
                        NativeUtil.produceFrame(mUserSurface, mNV21StreamBuffer, mStreamSize.getWidth(), mStreamSize.getHeight(), ImageFormat.NV21);
                    } catch (NativeUtil.BufferQueueAbandonedException e) {
                        SDKUtil.Log.e(TAG, "Skip update to user surface: BufferQueueAbandoned");
                    }
                }
            } finally {
                if (input != null) {
                    // Closed in finally so the reader slot is returned even if a call above throws
                    // an unchecked exception; otherwise the three slots would run out and no more
                    // frames would arrive.
                    input.close();
                }
            }
        }
    };


    /**
     * Gives native the supported sizes as both the still and stream size lists, then applies
     * camera id 0 and the NV21 stream format before rereading the cache.
     */
    public HazeRemoveProcessorImpl(Context context, Size[] sizes) {
        super(context, sizes);

        NativeProcessorParameters parameters = new NativeProcessorParameters();
        parameters.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        parameters.set(NativeProcessorParameters.STREAM_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.haze", parameters);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        // Initialize parameters
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        // set global setting value here.
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mParameters.set(SCameraProcessor.STREAM_FORMAT, ImageFormat.NV21);

        // apply to native
        mProcessor.setParameters(mParameters.getNativeParameter());

        // get native default value to cached parameter.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        mStreamSize = mParameters.get(SCameraProcessor.STREAM_SIZE);
        mStillSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        // Both threads start before the reader and mProcessor.initialize, since native is handed
        // mBackgroundHandler, which stays null until startBackgroundThread runs.
        startBackgroundThread();
        startBackgroundStreamThread();

        // Reader at stream size in YUV_420_888 with three slots; its surface is what
        // getInputSurface returns, and it gets a listener only in startStreamProcessing.
        mPreviewReader = ImageReader.newInstance(mStreamSize.getWidth(), mStreamSize.getHeight(),
                ImageFormat.YUV_420_888, 3);
        mProcessor.initialize(mBackgroundHandler);

        // initialize class variables.
        mBufferHelper = new ByteBufferHelper();

        setInitialized(true);
    }

    @Override
    public void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // stop streaming
        if (mStream) {
            // stopStreamProcessing checks the state itself and throws when not streaming, so it is
            // called only when mStream is set.
            stopStreamProcessing();
        }

        // The stream thread is stopped before the main background thread, and before the native
        // processor, so a preview frame it still holds reaches an initialized native processor.
        stopBackgroundStreamThread();

        // deinitialize processor
        mProcessor.deinitialize();

        // The main thread stops only after native deinitialize, so the handler native was given
        // stays alive while native shuts down.
        stopBackgroundThread();

        // release class variables
        mBufferHelper = null;
        mNV21StreamBuffer = null;
        // Closed after the stream thread is joined, so no listener call can still be running
        // against it.
        mPreviewReader.close();

        // reset user surface format
        try {
            // Gives the user surface back the format recorded in setOutputSurface; an abandoned
            // queue is only logged, and deinitialize still completes.
            if (mUserSurface != null) {
                NativeUtil.setSurfaceFormat(mUserSurface, mUserSurfaceOrgFormat);
            }
        } catch (NativeUtil.BufferQueueAbandonedException e) {
            SDKUtil.Log.e(TAG, "BufferQueueAbandoned", e);
        }

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        // Builds a new ProcessorParameterImpl on each call; it needs only an open processor, so it
        // also works before initialize.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), this.getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter parameter) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(parameter, "SCameraProcessorParameter must not null");

        // Only the implementation type carries a native parameter set, so any other
        // SCameraProcessorParameter is rejected.
        if (!(parameter instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SProcessorParameter.");
        }
        ProcessorParameterImpl newParam = (ProcessorParameterImpl) parameter;
        mProcessor.setParameters(newParam.getNativeParameter());
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
    }

    @Override
    public Surface getInputSurface() {
        throwIfProcessorIsClosed();
        checkInitialized();

        return mPreviewReader.getSurface();
    }

    @Override
    public void setOutputSurface(Surface output) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(output, "output must not null");

        try {
            // check streamSize : if stream size mismatch, throw exception.
            if (!NativeUtil.getSurfaceSize(output).equals(mStreamSize)) {
                throw new IllegalArgumentException("Surface invalid: size must same with streamSize:" + NativeUtil.getSurfaceSize(output).toString());
            }

            // store surface original format and set new format
            int surfaceOrgFormat = NativeUtil.detectSurfaceType(output);
            NativeUtil.configureSurface(output, mStreamSize.getWidth(), mStreamSize.getHeight(), ImageFormat.NV21, true);

            // reset previous surface format if the surface changed
            if ((mUserSurface != output)) {
                if (mUserSurface != null) {
                    NativeUtil.setSurfaceFormat(mUserSurface, mUserSurfaceOrgFormat);
                }

                mUserSurface = output;
                mUserSurfaceOrgFormat = surfaceOrgFormat;
            }
        } catch (NativeUtil.BufferQueueAbandonedException e) {
            // An abandoned queue from any NativeUtil call here is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Surface invalid: BufferQueueAbandoned");
        }
    }

    @Override
    public void startStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(mUserSurface, "Set OutputSurface first.");
        if (mStream) {
            throw new IllegalStateException("don't invoke startStreamProcessing() in the Streamming state.");
        }

        mStream = true;
        // Streaming begins when the listener is attached to the reader on the stream thread's
        // handler.
        mPreviewReader.setOnImageAvailableListener(mPreviewListener, mBackgroundStreamHandler);
    }

    @Override
    public void stopStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();
        if (!mStream) {
            throw new IllegalStateException("don't invoke stopStreamProcessing() in the Stop state.");
        }

        mStream = false;
        // Detaching the listener stops further frames from being handled; the reader and threads
        // stay up until deinitialize.
        mPreviewReader.setOnImageAvailableListener(null, null);
    }

    @Override
    public void requestProcess(Image data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");

        Size size = new Size(data.getWidth(), data.getHeight());
        // The message names the format only when the size matches; for example, a 1920x1080 image
        // against a 4032x3024 still size reports "size is invalid" whatever its format.
        if (data.getFormat() != mInputFormat || !size.equals(mStillSize)) {
            String message = size.equals(mStillSize) ? "format is invalid." : "size is invalid";
            SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s", size.getWidth(), size.getHeight(), data.getFormat(), message));
            throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s", size.getWidth(), size.getHeight(), data.getFormat(), message));
        }

        // The result arrives later through mNativeEventCallback, not as a return value.
        mProcessor.sendToNative(64, mBufferHelper.getByteBuffer(data));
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
        // Only the native processor is closed here; the threads and reader are released in
        // deinitialize.
        mProcessor.close();
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Haze_BG_Thread");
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

    private void startBackgroundStreamThread() {
        mBackgroundStreamThread = new HandlerThread("Haze_Stream_BG_Thread");
        mBackgroundStreamThread.start();
        mBackgroundStreamHandler = new Handler(mBackgroundStreamThread.getLooper());
    }

    private void stopBackgroundStreamThread() {
        if (mBackgroundStreamThread != null) {
            mBackgroundStreamThread.quitSafely();
            try {
                // Waits for the preview frames already queued, as on the main background thread.
                mBackgroundStreamThread.join();
                mBackgroundStreamThread = null;
                mBackgroundStreamHandler = null;
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

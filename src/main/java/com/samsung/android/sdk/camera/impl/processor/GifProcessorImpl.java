/*
 * Encodes a list of same-sized ARGB_8888 bitmaps into an animated GIF and hands the bytes to a
 * user callback asynchronously. The caller must call initialize first, which starts a handler
 * thread and a fixed thread pool. requestMultiProcess validates the input on the caller's thread,
 * then posts an encode job to the handler thread. That job fans frames out to the pool through
 * processFrame and writes the results back in list order. mIsProcessing, guarded by
 * mProcessingStateLock, allows one job in flight, and deinitialize waits on that lock for the job
 * to end before it tears down the pool and thread.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.AnimatedGifEncoder;
import com.samsung.android.sdk.camera.impl.internal.AnimatedGifEncoder.FrameData;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.internal.SDKUtil.Log;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static com.samsung.android.sdk.camera.impl.internal.AnimatedGifEncoder.processFrame;
import static com.samsung.android.sdk.camera.impl.internal.Precondition.checkArgumentInRange;
import static com.samsung.android.sdk.camera.impl.internal.Precondition.checkCollectionElementsNotNull;
import static com.samsung.android.sdk.camera.impl.internal.Precondition.checkNotNull;

public final class GifProcessorImpl extends SCameraGifProcessor {
    private final static String TAG = "SEC_SDK/" + GifProcessorImpl.class.getSimpleName();

    /**
     * Upper bound for both the width and the height of STILL_SIZE, checked in setParameters.
     */
    private static final int MAX_DIMENSION = 1024;
    /**
     * Lower bound of GIF_FRAME_DURATION in milliseconds; ONE_MIN_MILLI (60000) is the upper bound.
     */
    private static final int TEN_MILLI = 10;
    private static final int ONE_MIN_MILLI = 1000 * 60;

    /**
     * Guards mIsProcessing and is the monitor deinitialize waits on; the job's finally block calls
     * notifyAll on it.
     */
    private final Object mProcessingStateLock = new Object();
    private boolean mIsProcessing = false;

    private EventCallback mUserCallback;
    private Handler mUserHandler;

    private ProcessorParameterImpl mParameters;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private ExecutorService mThreadPool;

    public GifProcessorImpl(Context context, Size[] sizes) {
        super(context, sizes);
        mParameters = new ProcessorParameterImpl(getClass().getSuperclass());
        // The default frame delay is 10 * 10 = 100 ms, inside the 10..60000 range that
        // setParameters enforces.
        mParameters.set(GIF_FRAME_DURATION, TEN_MILLI * 10);
        mParameters.set(STILL_SIZE, new Size(320, 240)); // Default output size
        // Lists the two keys this processor accepts in the native parameter; getParameters builds
        // each new instance from this same native parameter.
        mParameters.getNativeParameter().set(NativeProcessorParameters.AVAILABLE_KEY_LIST, new String[]{
                                                GIF_FRAME_DURATION.getName(),
                                                STILL_SIZE.getName()
        });
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // The handler thread runs each encode job, and the pool created next runs the per-frame
        // work; deinitialize tears down both.
        startBackgroundThread();
        // One worker per available processor, so with 8 cores up to 8 frames are prepared at once.
        mThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        synchronized (mProcessingStateLock) {
            // Loops to survive spurious wakeups; interrupts are swallowed, so the wait lasts until
            // the job clears the flag.
            while (mIsProcessing) {
                try {
                    mProcessingStateLock.wait();
                } catch (InterruptedException e) {
                }
            }
            Log.v(TAG, "Wait processing done.");
        }

        // By now no job is running; shutdown stops new submissions, and the wait for any remaining
        // tasks is capped at 2 seconds, with interrupts ignored.
        mThreadPool.shutdown();
        try {
            mThreadPool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }

        stopBackgroundThread();

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        // Each call returns a new ProcessorParameterImpl built from mParameters' native parameter.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), getClass().getSuperclass());
    }

    @Override
    public synchronized void setParameters(SCameraProcessorParameter parameter) {
        throwIfProcessorIsClosed();

        checkNotNull(parameter, "SCameraProcessorParameter must not null");

        // Values are read through ProcessorParameterImpl.get, so other implementations are
        // rejected.
        if (!(parameter instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        try {
            ProcessorParameterImpl param = (ProcessorParameterImpl) parameter;

            Size stillSize = param.get(STILL_SIZE);
            Integer durationMilli = param.get(GIF_FRAME_DURATION);

            checkNotNull(stillSize, "STILL_SIZE must not null");
            checkNotNull(durationMilli, "GIF_FRAME_DURATION must not null");

            // Every check runs before either set, so a bad value leaves mParameters untouched; for
            // example, a 5 ms delay fails here and the old size stays.
            checkArgumentInRange(durationMilli, TEN_MILLI, ONE_MIN_MILLI,
                    "GIF_FRAME_DURATION");
            checkArgumentInRange(stillSize.getWidth(), 1, MAX_DIMENSION,
                    "STILL_SIZE");
            checkArgumentInRange(stillSize.getHeight(), 1, MAX_DIMENSION,
                    "STILL_SIZE");

            mParameters.set(GIF_FRAME_DURATION, durationMilli);
            mParameters.set(STILL_SIZE, stillSize);
        } catch (RuntimeException  e) {
            // Check failures propagate unchanged, and any checked exception is wrapped with the
            // message prefix.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("setParameters failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void requestMultiProcess(List<Bitmap> data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        checkNotNull(data, "data must not null");
        checkCollectionElementsNotNull(data, "data");
        if (data.isEmpty()) throw new IllegalArgumentException("data must not empty");

        // The size and delay are read here under the method's lock and captured by the job, so a
        // later setParameters does not change a job already posted.
        final Size gifOutputSize = mParameters.get(STILL_SIZE);
        final int gifDuration = mParameters.get(GIF_FRAME_DURATION);

        for (Bitmap bitmap : data) {
            Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
            // Each bitmap must be ARGB_8888 and exactly STILL_SIZE; a 640x480 bitmap against the
            // 320x240 default fails with "size is invalid". When both are wrong, the size message
            // wins, and "format is invalid." is used only when the size matches.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !size.equals(gifOutputSize)) {

                String msg = "size is invalid";
                if (size.equals(gifOutputSize)) msg = "format is invalid.";

                Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format %s is not valid, %s",
                        size.getWidth(), size.getHeight(), bitmap.getConfig().toString(), msg));

                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format %s is not valid, %s",
                        size.getWidth(), size.getHeight(), bitmap.getConfig().toString(), msg));
            }
        }

        // The flag is claimed only after validation passes, so a rejected call does not block the
        // next one; a call made while a job runs throws instead.
        synchronized (mProcessingStateLock) {
            if (mIsProcessing) throw new RuntimeException("requestProcess fail. previous requestMultiProcess not finished.");
            mIsProcessing = true;
            Log.v(TAG, "Post Processing runnable.");
        }

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Processing started.");

                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    AnimatedGifEncoder encoder = new AnimatedGifEncoder();

                    encoder.setDelay(gifDuration);
                    encoder.setRepeat(0);
                    encoder.setSize(gifOutputSize.getWidth(), gifOutputSize.getHeight());
                    // result starts as start's outcome and is ANDed with every writeFrame and with
                    // finish, so any single false step ends in onError.
                    boolean result = encoder.start(output);

                    List<Future<FrameData>> list = new ArrayList<>();

                    // The caller's list object is read here on the background thread, after
                    // requestMultiProcess has returned.
                    for (int i = 0; i < data.size(); i++) {
                        final Bitmap bitmap = data.get(i);
                        final int index = i;
                        // Frames are prepared concurrently, and each task receives its list index
                        // along with the shared encoder.
                        list.add(mThreadPool.submit(new Callable<FrameData>() {
                            @Override
                            public FrameData call() throws Exception {
                                return processFrame(encoder, bitmap, index);
                            }
                        }));
                    }

                    // The futures are consumed in submission order, so frames are written in list
                    // order however the tasks finish. get blocks, and it rethrows a task's failure
                    // as ExecutionException, which the catch below handles.
                    for (Future<FrameData> dataFuture: list) {
                        final FrameData data = dataFuture.get();
                        if (data == null) {
                            throw new RuntimeException("No frmaedata.");
                        }

                        result &= encoder.writeFrame(data);
                    }

                    result &= encoder.finish();

                    if (!result) {
                        throw new RuntimeException("Fail to processing.");
                    }

                    // Callback and handler are taken once, so the posted result still reaches
                    // them after the user clears them.
                    final EventCallback callback = mUserCallback;
                    final Handler handler = mUserHandler;
                    if (callback != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProcessCompleted(output.toByteArray());
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Every failure path, including a failed future, a null frame or a false
                    // result, reports code 5003, but only if a callback and handler are set at
                    // this moment.
                    Log.e(TAG, "Processing error.", t);

                    final EventCallback callback = mUserCallback;
                    final Handler handler = mUserHandler;
                    if (callback != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(5003);
                            }
                        });
                    }
                } finally {
                    // Runs on success and failure alike, so deinitialize can stop waiting and the
                    // next request can be accepted.
                    synchronized (mProcessingStateLock) {
                        mIsProcessing = false;
                        Log.v(TAG, "Processing done.");
                        mProcessingStateLock.notifyAll();
                    }
                }
            }
        });
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        // The handler returned by checkHandler is stored, not necessarily the one passed in.
        Handler h = checkHandler(handler, callback);

        // A null callback clears both fields, so results from a later job are not delivered.
        if (callback != null) {
            mUserHandler = h;
            mUserCallback = callback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {

    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("DOF_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // Drops queued runnables that have not started, then quitSafely and join wait for the
            // looper thread to exit. If join is interrupted, both fields stay set.
            mBackgroundHandler.removeCallbacksAndMessages(null);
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

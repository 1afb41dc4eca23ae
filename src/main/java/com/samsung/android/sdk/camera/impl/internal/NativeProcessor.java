package com.samsung.android.sdk.camera.impl.internal;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Java side of one processor of the native engine. The engine keeps the processor's parameters,
 * takes its frames and commands, and reports back through postEventFromNative, which delivers
 * each event on the handler given to initialize().
 */
public class NativeProcessor {
    private static final String TAG = "SEC_SDK/" + NativeProcessor.class.getSimpleName();

    /**
     * Receives the engine's events: 64 a processed still, 16 a processed preview frame, 1 an
     * error with its code in arg1.
     */
    public interface NativeEventCallback {
        void onEvent(int type, int arg1, int arg2, ByteBuffer data);
    }

    private final String mName;
    private NativeEventCallback mNativeEventCallback;
    private Handler mHandler;

    //jni
    private long mNativeContext;

    /**
     * False when the engine's core base is missing, including when no engine is loaded at all.
     */
    public static boolean checkCoreBaseLoaded() {
        // Throws UnsatisfiedLinkError when no native library is loaded; that case reports false.
        try {
            return native_checkCoreBase();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public NativeProcessor(String name, NativeProcessorParameters parameters) {
        mName = name;
        // The engine gets a weak reference, so it cannot keep this object alive; events for a
        // collected processor are dropped.
        native_setup(new WeakReference<NativeProcessor>(this), name, parameters);
    }

    public void setNativeEventCallback(NativeEventCallback callback) {
        mNativeEventCallback = callback;
    }

    /**
     * Returns a new set holding the values the engine keeps for this processor.
     */
    public NativeProcessorParameters getParameters() {
        // A fresh object on each call; changing it has no effect until setParameters.
        NativeProcessorParameters parameters = new NativeProcessorParameters();
        native_getParameters(parameters);
        return parameters;
    }

    public void setParameters(NativeProcessorParameters parameters) {
        native_setParameters(parameters);
    }

    public void initialize(Handler handler) {
        // The handler is set before the engine starts, so events raised during initialization can
        // be delivered.
        mHandler = handler;
        native_initialize();
    }

    public void deinitialize() {
        // The engine stops before the handler is cleared; events after that are dropped.
        native_deinitialize();
        mHandler = null;
    }

    public void sendToNative(int message, ByteBuffer data) {
        // A refused message throws, naming the processor and the message.
        if (!native_sendToNative(message, data)) {
            throw new RuntimeException("Processor " + mName + " fails to take message " + message);
        }
    }

    public void sendCommand(int command, int arg1, int arg2) {
        native_sendCommand(command, arg1, arg2);
    }

    public void close() {
        native_release();
    }

    /**
     * Called by the engine, on any thread, with the weak reference that native_setup gave it.
     * Events that arrive while the processor is not initialized are dropped.
     */
    @SuppressWarnings("unchecked")
    private static void postEventFromNative(Object weakSelf, final int type, final int arg1, final int arg2,
                                            final ByteBuffer data) {
        final NativeProcessor processor = ((WeakReference<NativeProcessor>) weakSelf).get();
        // The handler is read once into a local, so a concurrent deinitialize cannot clear it
        // between the check and the post.
        Handler handler = processor == null ? null : processor.mHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read at delivery, so changing it also affects events that are
                // already queued.
                NativeEventCallback callback = processor.mNativeEventCallback;
                if (callback != null) {
                    callback.onEvent(type, arg1, arg2, data);
                }
            }
        });
    }

    // JNI functions
    private static native boolean native_checkCoreBase();
    private native void native_setup(Object weakSelf, String name, NativeProcessorParameters parameters);
    private native void native_getParameters(NativeProcessorParameters parameters);
    private native void native_setParameters(NativeProcessorParameters parameters);
    private native void native_initialize();
    private native void native_deinitialize();
    private native boolean native_sendToNative(int message, ByteBuffer data);
    private native void native_sendCommand(int command, int arg1, int arg2);
    private native void native_release();
}

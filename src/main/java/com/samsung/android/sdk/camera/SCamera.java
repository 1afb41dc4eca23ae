package com.samsung.android.sdk.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.processor.CameraProcessorManagerImpl;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraProcessorManager;

/**
 * The SCamera class is the entry point of Samsung Camera SDK.<br>
 * <br>
 * The SCamera.initialize() method must be called first before other API methods are used.<br>
 * <br>
 * The following code shows how to use the Samsung Camera SDK.<br>
 * <pre>
 * // Example usage of Samsung Camera SDK.
 * SCamera scamera = new SCamera();
 * try {
 *     scamera.initialize(this);
 * } catch (SsdkUnsupportedException e) {
 *     // Do nothing.
 * }
 * if (scamera.isFeatureEnabled(SCamera.SCAMERA_IMAGE)) {
 *     SCameraManager cameraManager = scamera.getSCameraManager();
 *     // Use the Samsung Camera SDK to provide additional features.
 * }
 * </pre>
 */
public final class SCamera implements SsdkInterface {

    private final static String TAG = "SEC_SDK/" + SCamera.class.getSimpleName();

    private static int SDK_VERSION_CODE = 3;
    private static String SDK_VERSION_NAME = "1.2.0";

    public static final int SCAMERA_FILTER = 1;
    public static final int SCAMERA_PROCESSOR = 2;
    public static final int SCAMERA_IMAGE = 3;

    /**
     * These managers are static, so all SCamera instances share them. They are created lazily
     * under sLock and never reset.
     */
    private static SCameraManager mManager;
    private static SCameraFilterManager mFilterManager;
    private static SCameraProcessorManager mProcessorManager;

    private static final String FILTER_FEATURE = "com.sec.android.secimaging";
    private static final String PROCESSOR_FEATURE = "com.samsung.android.sdk.camera.processor";
    private static final String IPX_FEATURE = "com.samsung.android.sdk.camera.ipx";

    private static final Object sLock = new Object();

    private Context mContext = null;
    private boolean mSCameraManagerLogged = false;
    private boolean mSCameraFilterManagerLogged = false;
    private boolean mSCameraProcessorManagerLogged = false;
    private boolean mIsInitialized = false;

    /**
     * Reports image usage at most once per SCamera instance. It reads mContext, which is set at
     * the end of initialize, and swallows SecurityException.
     */
    private SDKUtil.UsageLogger mImageUsageLogger = new SDKUtil.UsageLogger() {
        private boolean mImageLogged = false;

        @Override
        public void logUsage() {
            try {
                if (!mImageLogged) {
                    mImageLogged = true;
                    insertLog(mContext, "SCameraImage");
                }
            } catch (SecurityException e) {
                // context permission is not allowed. do nothing.
            }
        }
    };

    /**
     * Public constructor for SCamera.
     */
    public SCamera() {
        // Do nothing.
    }

    /**
     * Initializes the instance of the Samsung Camera SDK. <br>
     * This method must be called once at App start up, before using any other functionality.
     *
     * @param context The context of application.
     *
     * @throws SsdkUnsupportedException This exception is thrown if this product does not
     *         support the Samsung Camera SDK package.
     * @see #isFeatureEnabled(int)
     * @see SsdkUnsupportedException
     */
    @Override
    public void initialize(Context context) throws SsdkUnsupportedException {

        Precondition.checkNotNull(context, "context must not be null");

        // Touching the package manager and package name rejects a context whose internals throw
        // NullPointerException. That exception is turned into IllegalArgumentException.
        try {
            context.getPackageManager();
            context.getPackageName();
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("context must valid");
        }

        // Devices below API 21 are reported as unsupported before any native loading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new SsdkUnsupportedException("Android 5.0 (Lollipop) or above supports the Camera SDK",
                    SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }

        // The native library is loaded only when the processor or ipx feature exists, so
        // filter-only devices skip it. Any Throwable from loading becomes
        // SsdkUnsupportedException.
        if (context.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE) ||
                context.getPackageManager().hasSystemFeature(IPX_FEATURE)) {
            /** load scamera_jni*/
            try {
                System.loadLibrary("scamera_jni");
            } catch (UnsatisfiedLinkError e) {
                throw new SsdkUnsupportedException("Fail to load native engine",
                        SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
            } catch (Exception e) {
                throw new SsdkUnsupportedException("Fail to load native engine",
                        SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
            } catch (Throwable e) {
                throw new SsdkUnsupportedException("Fail to load native engine",
                        SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
            }
        }

        /* SDKUtil initialize */
        if (!SDKUtil.isInitialized()) {
            throw new SsdkUnsupportedException("Fail to initialize SDK utility.",
                    SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }

        /* Log */
        if (SsdkVendorCheck.isSamsungDevice()) {
            // On Samsung devices, a missing survey permission makes initialize itself fail with
            // SecurityException. The getters below instead swallow it.
            try {
                SDKUtil.setUsageLogger(mImageUsageLogger);
                insertLog(context, null);
            } catch(SecurityException e) {
                throw new SecurityException("com.samsung.android.providers.context.permission." +
                        "WRITE_USE_APP_FEATURE_SURVEY permission is required.");
            }
        }

        // These fields are set only after every check passes. A failed initialize therefore leaves
        // the instance uninitialized, and every getter throws IllegalStateException.
        mContext = context;
        mIsInitialized = true;
    }

    /**
     * Verifies the feature availability.
     *
     * @param feature The feature to check such as {@link #SCAMERA_FILTER},
     *                {@link #SCAMERA_IMAGE}, or {@link #SCAMERA_PROCESSOR}.
     * @return True, if the feature is supported, else false.
     *
     * @throws IllegalArgumentException if feature is not valid.
     * @throws IllegalStateException if feature is checked before called initialize() method.
     * @see #initialize(Context)
     */
    @Override
    public boolean isFeatureEnabled(int feature) {
        // Requires initialize() to have been called
        checkInitialized();

        switch (feature) {
            case SCAMERA_FILTER: {
                return (mContext.getPackageManager().hasSystemFeature(FILTER_FEATURE)
                        && mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE));
            }
            case SCAMERA_PROCESSOR: {
                return (mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE));
            }
            case SCAMERA_IMAGE: {
                // Image support needs both the native core and the ipx system feature.
                return ( NativeProcessor.checkCoreBaseLoaded() &&
                        mContext.getPackageManager().hasSystemFeature(IPX_FEATURE));

            }
            default: {
                throw new IllegalArgumentException("Invalid feature type.");
            }
        }
    }

    /**
     * Gets the version code of the Samsung Camera SDK library.
     *
     * @return The version code.
     */
    @Override
    public int getVersionCode() {
        return SDK_VERSION_CODE;
    }

    /**
     * Gets the version name of the Samsung Camera SDK library.
     *
     * @return The version name.
     */
    @Override
    public String getVersionName() {
        return SDK_VERSION_NAME;
    }

    /**
     * The instance of {@link SCameraManager}<br>
     * <br>
     * Usage Example:<br>
     * <pre>
     * SCamera scamera = new SCamera();
     * scamera.initialize(this);
     * SCameraManager manager = scamera.getSCameraManager();
     * </pre>
     *
     * @return The Samsung camera manager or null if the service is not supported
     *
     * @see SCameraManager
     * @throws IllegalStateException if method is checked before called initialize() method.
     */
    public SCameraManager getSCameraManager() {
        checkInitialized();

        // The flag is set before logging, so each manager is logged at most once per instance even
        // if logging throws.
        if (!mSCameraManagerLogged) {
            mSCameraManagerLogged = true;
            try {
                insertLog(mContext, "SCameraManager");
            } catch (SecurityException e) {
                // context permission denied. do nothing.
            }
        }

        // sLock serializes lazy creation across threads. If createImpl returns null, creation is
        // attempted again on the next call.
        synchronized (sLock) {
            if (mManager == null) {
                mManager = SCameraManager.createImpl(mContext);
            }
            return mManager;
        }
    }

    /**
     * The instance of {@link SCameraFilterManager}
     *
     * @return The SCameraFilterManager or null if the service is not supported
     *
     * @see SCameraFilterManager
     * @throws IllegalStateException if method is checked before called initialize() method.
     */
    public SCameraFilterManager getSCameraFilterManager() {
        checkInitialized();

        if (!mSCameraFilterManagerLogged) {
            mSCameraFilterManagerLogged = true;
            try {
                insertLog(mContext, "SCameraFilterManager");
            } catch (SecurityException e) {
                // context permission denied. do nothing.
            }
        }

        synchronized (sLock) {
            // Both system features are required. Otherwise null is returned and the check repeats
            // on every call.
            if (mFilterManager == null &&
                    mContext.getPackageManager().hasSystemFeature(FILTER_FEATURE) &&
                    mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE)) {
                mFilterManager = new CameraFilterManagerImpl(mContext);
            }
            return mFilterManager;
        }
    }

    /**
     * The instance of {@link SCameraProcessorManager}
     *
     * @return The camera processor manager or null if the service is not supported
     *
     * @see SCameraProcessorManager
     * @throws IllegalStateException if method is checked before called initialize() method.
     */
    public SCameraProcessorManager getSCameraProcessorManager() {
        checkInitialized();

        if (!mSCameraProcessorManagerLogged) {
            mSCameraProcessorManagerLogged = true;
            try {
                insertLog(mContext, "SCameraProcessorManager");
            } catch (SecurityException e) {
                // context permission denied. do nothing.
            }
        }

        // The CAMERA permission is checked on every call, even when a cached manager already
        // exists.
        if (mContext.checkCallingOrSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("android.permission.CAMERA permission is required.");
        }

        synchronized (sLock) {
            if (mProcessorManager == null &&
                    mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE)) {
                mProcessorManager = new CameraProcessorManagerImpl(mContext);
            }
            return mProcessorManager;
        }
    }

    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Call initialize() first.");
        }
    }

    /**
     * A broadcast is sent only when the context provider's versionCode exceeds 1, the survey
     * permission is granted and the floating feature is enabled. version stays -1 when the
     * provider is not installed, which takes the else branch.
     */
    private void insertLog(Context context, String sCameraFeature) {
        /** Get the Context Provider Version */
        int version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(
                    "com.samsung.android.providers.context", PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SM_SDK", "Could not find ContextProvider");
        }

        Log.d("SM_SDK", "versionCode: " + version);
        if (version > 1) {
            if (context.checkCallingOrSelfPermission("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY") != PackageManager.PERMISSION_GRANTED) {
                Log.d("SM_SDK", " com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY is not allowed ");
                return;
            }

            if (getFloatingFeature()) {
                ContentValues values = new ContentValues();
                String app_id = this.getClass().getPackage().getName();
                // Combines the caller's package with the SDK version code, e.g.
                // "com.example.app#3".
                String feature = context.getPackageName() + "#" + getVersionCode();
                values.put("app_id", app_id);
                values.put("feature", feature);
                if (sCameraFeature != null)
                    values.put("extra", sCameraFeature);
                Intent intent = new Intent();
                intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
                intent.putExtra("data", values);
                intent.setPackage("com.samsung.android.providers.context");
                context.sendBroadcast(intent);
            }
        } else {
            Log.d("SM_SDK", "Add com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission");
        }
        return;
    }

    /**
     * Tries the FloatingFeature class first, then the semFloatingFeature class. Any exception,
     * including a failed cast or a missing class, falls through to false.
     */
    private boolean getFloatingFeature() {
        boolean enabled;
        try {
            Class<?> floatingFeatureClass = Class.forName("com.samsung.android.feature.FloatingFeature");
            Object floatingFeatureInstance = floatingFeatureClass.getMethod("getInstance", (Class<?>[]) null).invoke(null);
            // The concatenated key is the same string that the fallback below passes to
            // getBoolean.
            enabled = (Boolean) floatingFeatureClass.getMethod("getEnableStatus", String.class).invoke(floatingFeatureInstance,   "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_" + "MODE");
            Log.d("SecFloating", "floating feature : " + enabled);
        } catch (Exception e) {
            Log.d("SecFloating", "Floating feature is not supported (non-samsung device)");
            try {
                Class<?> semFloatingFeatureClass = Class.forName("com.samsung.android.feature.semFloatingFeature");
                Object semFloatingFeatureInstance = semFloatingFeatureClass.getMethod("getInstance", (Class<?>[]) null).invoke(null);
                enabled = (Boolean) semFloatingFeatureClass.getMethod("getBoolean", String.class).invoke(semFloatingFeatureInstance, "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
                Log.d("SecFloating", "floating feature : " + enabled);
            } catch (Exception e2) {
                Log.d("SecFloating", "Floating feature is not supported this device (non-samsung device)");
                enabled = false;
            }
        }
        return enabled;
    }
}

package com.samsung.android.sdk.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

/**
 * The SDK's view of the framework camera service. SCamera creates it with createImpl().
 */
public class SCameraManager {
    /**
     * Set once from the system service; never null, because createImpl returns null before
     * constructing.
     */
    private final CameraManager mCameraManager;

    private SCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    /**
     * @return the manager, or null when the framework has no camera service
     */
    static SCameraManager createImpl(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A device without the camera service gets null here rather than a manager, so callers
        // check for null.
        if (cameraManager == null) {
            return null;
        }
        return new SCameraManager(cameraManager);
    }

    /**
     * @return the properties of the camera, read through SCameraCharacteristics keys
     * @throws CameraAccessException when the camera service cannot be reached
     */
    public SCameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraAccessException {
        // Each call wraps new framework characteristics; the framework call fails for an unusable
        // id before anything is wrapped.
        return new SCameraCharacteristics(mCameraManager.getCameraCharacteristics(cameraId));
    }
}

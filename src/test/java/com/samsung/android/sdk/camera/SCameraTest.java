package com.samsung.android.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SCameraTest {
    private static final String SURVEY_PERMISSION =
            "com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY";

    private Application mContext;
    /**
     * JUnit creates a new test-class instance per test method, so each test gets a fresh,
     * uninitialized SCamera.
     */
    private final SCamera mSCamera = new SCamera();

    @Before
    public void setUp() {
        mContext = StandInDevice.setUp();
    }

    @Test
    public void initializeEnablesTheDeviceFeatures() throws Exception {
        // The null check comes first. Until initialize() succeeds, feature queries and manager
        // getters throw IllegalStateException.
        NullPointerException e = assertThrows(NullPointerException.class, () -> mSCamera.initialize(null));
        assertEquals("context must not be null", e.getMessage());
        assertThrows(IllegalStateException.class, () -> mSCamera.isFeatureEnabled(SCamera.SCAMERA_FILTER));
        assertThrows(IllegalStateException.class, mSCamera::getSCameraManager);

        mSCamera.initialize(mContext);
        assertTrue(mSCamera.isFeatureEnabled(SCamera.SCAMERA_FILTER));
        assertTrue(mSCamera.isFeatureEnabled(SCamera.SCAMERA_PROCESSOR));
        assertTrue(mSCamera.isFeatureEnabled(SCamera.SCAMERA_IMAGE));
        // 0 names no feature, so it is rejected rather than reported as disabled.
        assertThrows(IllegalArgumentException.class, () -> mSCamera.isFeatureEnabled(0));
        assertEquals(3, mSCamera.getVersionCode());
        assertEquals("1.2.0", mSCamera.getVersionName());
        assertNotNull(mSCamera.getSCameraManager());
        assertNotNull(mSCamera.getSCameraFilterManager());
        assertNotNull(mSCamera.getSCameraProcessorManager());
    }

    @Test
    public void managersNeedTheirFeatureAndPermission() throws Exception {
        // With this system feature off, SCAMERA_FILTER reports disabled and the filter manager
        // comes back null instead of throwing. The denied CAMERA permission makes the processor
        // manager getter throw SecurityException.
        shadowOf(mContext.getPackageManager()).setSystemFeature("com.sec.android.secimaging", false);
        shadowOf(mContext).denyPermissions(Manifest.permission.CAMERA);
        mSCamera.initialize(mContext);

        assertFalse(mSCamera.isFeatureEnabled(SCamera.SCAMERA_FILTER));
        assertNull(mSCamera.getSCameraFilterManager());
        SecurityException e = assertThrows(SecurityException.class, mSCamera::getSCameraProcessorManager);
        assertEquals("android.permission.CAMERA permission is required.", e.getMessage());
    }

    @Test
    public void usageIsBroadcastWithTheSurveyPermission() throws Exception {
        mSCamera.initialize(mContext);
        // Without the survey permission, initialize() sends no broadcast.
        assertTrue(shadowOf(mContext).getBroadcastIntents().isEmpty());

        shadowOf(mContext).grantPermissions(SURVEY_PERMISSION);
        SCamera other = new SCamera();
        // initialize() and getSCameraManager() each send one broadcast, so two intents arrive;
        // only the getter's intent carries "extra", naming the manager.
        other.initialize(mContext);
        other.getSCameraManager();

        List<Intent> intents = shadowOf(mContext).getBroadcastIntents();
        assertEquals(2, intents.size());
        Intent intent = intents.get(1);
        assertEquals("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY", intent.getAction());
        assertEquals(StandInDevice.CONTEXT_PROVIDER_PACKAGE, intent.getPackage());
        ContentValues data = intent.getParcelableExtra("data");
        assertEquals("com.samsung.android.sdk.camera", data.getAsString("app_id"));
        // The feature value is the app's package name followed by #3.
        assertEquals(mContext.getPackageName() + "#3", data.getAsString("feature"));
        assertEquals("SCameraManager", data.getAsString("extra"));
        assertFalse(intents.get(0).<ContentValues>getParcelableExtra("data").containsKey("extra"));

        // After the manufacturer is changed, initializing another SCamera adds no broadcast, so
        // the count stays at 2.
        ShadowBuild.setManufacturer("google");
        new SCamera().initialize(mContext);
        assertEquals(2, shadowOf(mContext).getBroadcastIntents().size());
    }
}

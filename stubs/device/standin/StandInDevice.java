/*
 * Stand-in for the device itself: one set-up call that makes the Robolectric host a camera device
 * of the SDK's vendor, as a new app process finds it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.sdk.camera.SCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class StandInDevice {
    public static final String FILTER_FILE = "/system/cameradata/preloadfilters/internal_filter.xml";
    public static final String FILTER_AUTHORITY = "com.samsung.android.provider.filterprovider";
    public static final String CONTEXT_PROVIDER_PACKAGE = "com.samsung.android.providers.context";

    private static final String[] FEATURES = {
            "com.sec.android.secimaging",
            "com.samsung.android.sdk.camera.processor",
            "com.samsung.android.sdk.camera.ipx",
            "com.samsung.android.sdk.camera.processor.lls",
            "com.samsung.android.sdk.camera.processor.hdr",
            "com.samsung.android.sdk.camera.processor.dof",
    };

    private StandInDevice() {
    }

    /**
     * Sets the device up and returns the application. The device starts afresh: Robolectric does
     * not reset the stand-ins it is told of, and a new process starts without SCamera's shared
     * managers, so both are cleared here.
     */
    public static Application setUp() {
        ShadowNativeProcessor.reset();
        ShadowNativeUtil.reset();
        ShadowCameraFilterContextImpl.reset();
        ShadowSCameraImageInterface.reset();
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        for (String feature : FEATURES) {
            packageManager.setSystemFeature(feature, true);
        }
        // Only the manufacturer is set here; the other Build fields keep Robolectric's values
        // rather than those of a device of this vendor.
        ShadowBuild.setManufacturer("samsung");
        FloatingFeature.getInstance().setEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE", true);

        PackageInfo contextProvider = new PackageInfo();
        contextProvider.packageName = CONTEXT_PROVIDER_PACKAGE;
        contextProvider.versionCode = 2;
        contextProvider.applicationInfo = new ApplicationInfo();
        contextProvider.applicationInfo.packageName = CONTEXT_PROVIDER_PACKAGE;
        packageManager.installPackage(contextProvider);

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        Robolectric.setupContentProvider(FilterProvider.class, FILTER_AUTHORITY);
        Uri filters = Uri.parse("content://" + FILTER_AUTHORITY + "/filters");
        application.getContentResolver().insert(filters, filterRow("Sketch", "com.example.filters_sketch", "SINGLE", "com.example.filters"));
        application.getContentResolver().insert(filters, filterRow("Frame", "com.example.filters_frame", "MULTI", "com.example.filters"));
        application.getContentResolver().insert(filters, filterRow("Unnamed filter", "Unnamed filter", "Unknown FilterType", "com.example.filters"));

        try (InputStream xml = StandInDevice.class.getResourceAsStream("internal_filter.xml")) {
            Path file = Paths.get(FILTER_FILE);
            Files.createDirectories(file.getParent());
            Files.copy(xml, file, StandardCopyOption.REPLACE_EXISTING);
            for (String name : new String[]{"mManager", "mFilterManager", "mProcessorManager"}) {
                Field field = SCamera.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Fail to set the device up", e);
        }
        return application;
    }

    private static ContentValues filterRow(String name, String fileName, String type, String packageName) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("filename", fileName);
        row.put("filter_type", type);
        row.put("package_name", packageName);
        return row;
    }
}

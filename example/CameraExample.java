/*
 * Runs SCamera once under Robolectric and prints what it reports: its version, whether the filter
 * feature is on and every filter the manager lists. It then prints the parameters and size of a
 * Brightness filter's output, and that output's size, format, first pixel and JPEG length read
 * through an SCameraImage. Each step uses the one before: the initialized SCamera gives the
 * manager, the manager the filter, and the filter the bitmap the image wraps.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.image.SCameraImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDevice;

/**
 * Starts SCamera on the stand-in device, lists its filters, applies one to a bitmap and reads the
 * result through an SCameraImage.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
    @Test
    public void run() throws Exception {
        Context context = StandInDevice.setUp();
        SCamera scamera = new SCamera();
        scamera.initialize(context);
        System.out.println("SCamera " + scamera.getVersionName() + ", filters: "
                + scamera.isFeatureEnabled(SCamera.SCAMERA_FILTER));

        SCameraFilterManager filterManager = scamera.getSCameraFilterManager();
        for (SCameraFilterInfo info : filterManager.getAvailableFilters()) {
            System.out.println("  " + info.getPackageName() + " / " + info.getName() + " (type " + info.getType() + ")");
        }

        // The filter is picked by package and name; the intensity set next shows up in the
        // getParameters text printed below.
        SCameraFilter filter = filterManager.createFilter("com.samsung.android.provider.filterprovider", "Brightness");
        filter.setParameter("intensity", 30);
        Bitmap input = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // One colour fills the whole 160x120 bitmap, so pixel (0,0) starts with the same value as
        // every other pixel.
        input.eraseColor(Color.rgb(200, 120, 40));
        Bitmap output = filter.processImage(input);
        System.out.println("Brightness " + filter.getParameters() + " gave a " + output.getWidth() + "x" + output.getHeight() + " bitmap");

        SCameraImage image = new SCameraImage(output);
        // Integer.toHexString prints the unsigned form, so an ARGB int with its top bit set, as a
        // full alpha gives, shows as eight hex digits.
        System.out.println("As SCameraImage: " + image.getWidth() + "x" + image.getHeight() + ", format " + image.getFormat()
                + ", pixel (0,0) " + Integer.toHexString(image.getPixel(0, 0)) + ", JPEG " + image.getJpegStream().length + " bytes");
        // Release comes after the last read of the image.
        image.release();
    }
}

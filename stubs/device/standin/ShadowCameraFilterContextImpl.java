/*
 * Stand-in for the device's native filter renderer: records the effect and parameter it is given
 * and gives back a copy of its input, unchanged. It reports version 2 unless a test sets another.
 */
package standin;

import android.graphics.Bitmap;

import com.samsung.android.sdk.camera.impl.filter.CameraFilterContextImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(CameraFilterContextImpl.class)
public class ShadowCameraFilterContextImpl {
    private static int sVersion = 2;
    private static Object sEffect;
    private static String sParameter;

    public static void setVersion(int version) {
        sVersion = version;
    }

    /**
     * The internal effect number, or the external "package,identifier", last set.
     */
    public static Object getEffect() {
        return sEffect;
    }

    public static String getParameter() {
        return sParameter;
    }

    @Implementation
    protected int native_getVersion() {
        return sVersion;
    }

    @Implementation
    protected boolean native_setEffect_internal(int effect) {
        sEffect = effect;
        return true;
    }

    @Implementation
    protected boolean native_setEffect_external(String effect) {
        sEffect = effect;
        return true;
    }

    @Implementation
    protected boolean native_setEffect_parameter(String params) {
        sParameter = params;
        return true;
    }

    @Implementation
    protected Object native_process_bitmap(Object data) {
        Bitmap bitmap = (Bitmap) data;
        return bitmap.copy(bitmap.getConfig(), true);
    }

    @Implementation
    protected void native_process_file(String inputFileName, String outputFileName) throws IOException {
        Files.copy(Paths.get(inputFileName), Paths.get(outputFileName), StandardCopyOption.REPLACE_EXISTING);
    }

    @Implementation
    protected ByteBuffer native_process_image(Object data, int length) {
        ByteBuffer input = ((ByteBuffer) data).duplicate();
        ByteBuffer output = ByteBuffer.allocateDirect(length);
        input.limit(input.position() + length);
        output.put(input);
        output.position(0);
        return output;
    }

    public static void reset() {
        sVersion = 2;
        sEffect = null;
        sParameter = null;
    }
}

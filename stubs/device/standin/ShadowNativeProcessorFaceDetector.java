/*
 * Stand-in for the device's native face detector: finds one face in the middle half of the image,
 * and takes the skin tone range from the brightness of the pixels in that box. An image smaller
 * than 4x4 has no room for a face.
 */
package standin;

import android.graphics.Bitmap;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessorFaceDetector;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorFaceDetector.FaceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Each entry point turns its input into a row-major ARGB array and hands it to detect, which fills
 * faceInfo only for an image of at least 4x4; a smaller image, or a JPEG that does not decode,
 * leaves faceInfo as it was.
 */
@Implements(NativeProcessorFaceDetector.class)
public class ShadowNativeProcessorFaceDetector {

    @Implementation
    protected void native_detect_bitmap(Object data, FaceInfo faceInfo) {
        Bitmap bitmap = (Bitmap) data;
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        detect(argb, bitmap.getWidth(), bitmap.getHeight(), faceInfo);
    }

    @Implementation
    protected void native_detect_jpeg(byte[] jpeg, FaceInfo faceInfo) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        detect(image.getRGB(0, 0, width, height, null, 0, width), width, height, faceInfo);
    }

    private static void detect(int[] argb, int width, int height, FaceInfo faceInfo) {
        if (width < 4 || height < 4) {
            return;
        }
        faceInfo.mFaceNum = 1;
        faceInfo.mWidth = width;
        faceInfo.mHeight = height;
        faceInfo.mFaceLeft = width / 4;
        faceInfo.mFaceTop = height / 4;
        faceInfo.mFaceRight = width * 3 / 4;
        faceInfo.mFaceBottom = height * 3 / 4;
        int min = 255;
        int max = 0;
        for (int y = faceInfo.mFaceTop; y < faceInfo.mFaceBottom; y++) {
            for (int x = faceInfo.mFaceLeft; x < faceInfo.mFaceRight; x++) {
                int pixel = argb[y * width + x];
                int luma = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff) + 114 * (pixel & 0xff)) / 1000;
                min = Math.min(min, luma);
                max = Math.max(max, luma);
            }
        }
        faceInfo.mSkinToneMin = min;
        faceInfo.mSkinToneMax = max;
    }
}

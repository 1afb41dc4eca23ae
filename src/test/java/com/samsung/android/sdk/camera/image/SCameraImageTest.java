package com.samsung.android.sdk.camera.image;

import static com.samsung.android.sdk.camera.image.SCameraImage.FORMAT_NV21;
import static com.samsung.android.sdk.camera.image.SCameraImage.FORMAT_RGB24;
import static com.samsung.android.sdk.camera.image.SCameraImage.FORMAT_YUYV;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.ShadowCameraFilterContextImpl;
import standin.ShadowNativeProcessor;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SCameraImageTest {
    private static final int RED = 0xff0000;
    private static final int BLUE = 0xff;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private SCamera mSCamera;

    @Before
    public void setUp() throws Exception {
        mSCamera = new SCamera();
        mSCamera.initialize(StandInDevice.setUp());
    }

    /** Red left half, blue right half. */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? RED : BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Each call writes to a new temporary file and returns its path.
     */
    private String file(byte[] data) throws Exception {
        return Files.write(mFolder.newFile().toPath(), data).toString();
    }

    /**
     * Compares the blue, green and red bytes in turn (shifts 0, 8 and 16), each within 48; the
     * alpha byte above bit 24 is not checked.
     */
    private static void assertColor(int rgb, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(rgb >> shift & 255, actual >> shift & 255, 48);
        }
    }

    private static void assertHalves(BufferedImage image, int width, int height) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // Samples the middle row 10 pixels in from each side, away from the seam where JPEG blurs
        // red into blue.
        assertColor(RED, image.getRGB(10, height / 2));
        assertColor(BLUE, image.getRGB(width - 10, height / 2));
    }

    @Test
    public void makesImages() throws Exception {
        // YUYV uses 2 bytes per pixel: 64 * 48 * 2 = 6144.
        assertEquals(64 * 48 * 2, new SCameraImage(64, 48, FORMAT_YUYV).getPixels().length);
        // NV21 holds width * height luma bytes plus half as many chroma bytes: 8 * 6 * 3 / 2 = 72.
        // Setting byte 50 lets the comparison show that the supplied data is kept.
        byte[] nv21 = new byte[8 * 6 * 3 / 2];
        nv21[50] = 77;
        assertArrayEquals(nv21, new SCameraImage(8, 6, FORMAT_NV21, nv21).getPixels());

        byte[] jpeg = jpeg(160, 120);
        SCameraImage rgb = new SCameraImage(FORMAT_RGB24, jpeg);
        assertEquals(160, rgb.getWidth());
        assertColor(RED, rgb.getPixel(10, 60));
        assertColor(BLUE, rgb.getPixel(150, 60));

        Bitmap bitmap = Bitmap.createBitmap(new int[]{0, 0xff0000ff}, 2, 1, Bitmap.Config.ARGB_8888);
        // The fully opaque blue pixel comes back with its alpha byte.
        assertEquals(0xff0000ff, new SCameraImage(bitmap).getPixel(1, 0));

        // A file given without a format argument is decoded as NV21.
        SCameraImage nv21File = new SCameraImage(file(jpeg));
        assertEquals(FORMAT_NV21, nv21File.getFormat());
        assertColor(BLUE, nv21File.getPixel(150, 60));
        SCameraImage rgbFile = new SCameraImage(file(jpeg), FORMAT_RGB24);
        assertEquals(120, rgbFile.getHeight());
        assertColor(RED, rgbFile.getPixel(10, 60));
    }

    @Test
    public void readsAndChangesPixels() {
        // RGB24 takes 3 bytes per pixel, red first. Byte 3 is the red byte of pixel (1, 0), so
        // that pixel reads 0x120000.
        byte[] data = new byte[4 * 2 * 3];
        data[3] = 0x12;
        SCameraImage image = new SCameraImage(4, 2, FORMAT_RGB24, data);
        assertEquals(FORMAT_RGB24, image.getFormat());
        assertEquals(24, image.getBpp());
        assertEquals(0x120000, image.getPixel(1, 0));
        image.setPixel(3, 1, 0x345678);
        assertEquals(0x345678, image.getPixel(3, 1));
        // Pixel (3, 1) starts at byte (1 * 4 + 3) * 3 = 21, so its green byte 0x56 sits at index
        // 22.
        assertEquals(0x56, image.getPixels()[22]);
        data[0] = 9;
        // setPixels takes a whole frame of the image's size; the changed first byte shows the new
        // data replaces the old.
        image.setPixels(data);
        assertArrayEquals(data, image.getPixels());
    }

    @Test
    public void savesAndEncodes() throws Exception {
        SCameraImage rgb = new SCameraImage(FORMAT_RGB24, jpeg(160, 120));
        File out = mFolder.newFile("out.jpg");
        // Quality 90 is accepted, while 0 and 101 are refused in rejectsBadUse.
        rgb.saveAsJpeg(out.getPath(), 90);
        assertHalves(ImageIO.read(out), 160, 120);
        File raw = mFolder.newFile("out.raw");
        rgb.saveAsRaw(raw.getPath());
        // saveAsRaw writes only the pixel bytes, with no header.
        assertArrayEquals(rgb.getPixels(), Files.readAllBytes(raw.toPath()));
        assertHalves(ImageIO.read(new ByteArrayInputStream(rgb.getJpegStream())), 160, 120);
    }

    @Test
    public void makesBitmaps() throws Exception {
        SCameraImage image = new SCameraImage(file(jpeg(200, 150)));
        Bitmap full = image.getBitmap();
        assertEquals(150, full.getHeight());
        assertColor(RED, full.getPixel(10, 75));
        // The requested size differs from the source in both dimensions, yet red must stay on the
        // left and blue on the right.
        Bitmap small = image.getBitmap(100, 120);
        assertEquals(100, small.getWidth());
        assertEquals(120, small.getHeight());
        assertColor(RED, small.getPixel(5, 60));
        assertColor(BLUE, small.getPixel(95, 60));
        image.release();
        // A second release() is accepted without an exception.
        image.release();
    }

    private SCameraFilter brightness() {
        return mSCamera.getSCameraFilterManager().createFilter(StandInDevice.FILTER_AUTHORITY, "Brightness");
    }

    @Test
    public void filtersFileThroughBitmapOnVersion1() throws Exception {
        ShadowCameraFilterContextImpl.setVersion(1);
        String in = file(jpeg(200, 120));
        File out = mFolder.newFile("filtered.jpg");
        brightness().processImage(in, out.getPath());
        // the direct path copies the file
        assertFalse(Files.mismatch(Paths.get(in), out.toPath()) < 0);
        assertHalves(ImageIO.read(out), 200, 120);
    }

    @Test
    public void filtersImageThroughBitmapOnVersion2() throws Exception {
        byte[] jpeg = jpeg(200, 151);
        ByteBuffer buffer = ByteBuffer.allocateDirect(jpeg.length).put(jpeg);
        Image image = ProcessorImageUtil.createInstance(buffer, ImageFormat.JPEG, 200, 151);
        ByteBuffer result = brightness().processImage(image).getPlanes()[0].getBuffer();
        byte[] out = new byte[result.remaining()];
        result.get(out);
        // The output must be a different JPEG from the input that still decodes to 200x151 with
        // both halves.
        assertFalse(Arrays.equals(jpeg, out));
        assertHalves(ImageIO.read(new ByteArrayInputStream(out)), 200, 151);
    }

    private static void assertRejects(ThrowingRunnable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    @Test
    public void rejectsBadImages() throws Exception {
        // Refused here: format value 2, zero width, null data, NV21 data of 64 bytes where an 8x8
        // frame needs 96, bytes that are not a JPEG, and a missing file.
        assertRejects(() -> new SCameraImage(8, 8, 2));
        assertRejects(() -> new SCameraImage(0, 8, FORMAT_NV21));
        assertRejects(() -> new SCameraImage(8, 8, FORMAT_NV21, null));
        assertRejects(() -> new SCameraImage(8, 8, FORMAT_NV21, new byte[8 * 8]));
        assertRejects(() -> new SCameraImage(FORMAT_NV21, new byte[]{1, 2, 3}));
        assertRejects(() -> new SCameraImage(mFolder.getRoot() + "/none.jpg"));
    }

    @Test
    public void rejectsBadUse() throws Exception {
        SCameraImage image = new SCameraImage(200, 150, FORMAT_RGB24);
        String out = mFolder.getRoot() + "/out.jpg";
        // x = 200 is one past the last column of a 200-wide image.
        assertRejects(() -> image.getPixel(200, 0));
        // setPixel on an NV21 image is refused.
        assertRejects(() -> new SCameraImage(8, 8, FORMAT_NV21).setPixel(0, 0, 0));
        // A frame one byte longer than 200 * 150 * 3 is refused.
        assertRejects(() -> image.setPixels(new byte[200 * 150 * 3 + 1]));
        assertRejects(() -> image.saveAsJpeg(out, 0));
        assertRejects(() -> image.saveAsJpeg(out, 101));
        // A directory path is refused as a JPEG target.
        assertRejects(() -> image.saveAsJpeg(mFolder.getRoot().getPath(), 90));
        // Both 99x150 and 200x151 are refused, while 100x120 is accepted in makesBitmaps.
        assertRejects(() -> image.getBitmap(99, 150));
        assertRejects(() -> image.getBitmap(200, 151));
        image.release();
        // After release(), both the pixel data and the Bitmap are refused.
        assertRejects(image::getPixels);
        assertRejects(image::getBitmap);
    }

    @Test
    public void refusesWithoutCoreBase() {
        // Created before the flag is cleared, so the later getPixels call shows that an existing
        // image is refused too.
        SCameraImage image = new SCameraImage(8, 8, FORMAT_NV21);
        ShadowNativeProcessor.setCoreBaseLoaded(false);
        assertThrows(UnsupportedOperationException.class, () -> new SCameraImage(8, 8, FORMAT_NV21));
        assertThrows(UnsupportedOperationException.class, image::getPixels);
    }
}

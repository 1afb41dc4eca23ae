package com.samsung.android.sdk.camera.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.ShadowCameraFilterContextImpl;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SCameraFilterTest {
    private static final String FILTER_PACKAGE = "com.samsung.android.provider.filterprovider";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SCameraFilterManager mManager;

    @Before
    public void setUp() throws Exception {
        SCamera scamera = new SCamera();
        scamera.initialize(StandInDevice.setUp());
        mManager = scamera.getSCameraFilterManager();
    }

    /**
     * Keeps the list order, so the assertions check the order in which filters are listed.
     */
    private static List<String> names(List<SCameraFilterInfo> filters) {
        List<String> names = new ArrayList<>();
        for (SCameraFilterInfo info : filters) {
            names.add(info.getName());
        }
        return names;
    }

    /**
     * A new BufferedImage is all zeros, so the JPEG is a black picture of the given size. It is
     * package-private so that jpegImage can use it.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The full list starts with No Effect. Filters can be narrowed by type, by package, or by
     * both, and the returned list is read-only.
     */
    @Test
    public void listsNoEffectInternalAndProviderFilters() {
        assertEquals(List.of("No Effect", "Beauty", "Brightness", "Highlights and Shadows", "Vignette", "Sketch", "Frame"),
                names(mManager.getAvailableFilters()));
        assertEquals(List.of("No Effect", "Beauty", "Brightness", "Highlights and Shadows", "Sketch"),
                names(mManager.getAvailableFilters(SCameraFilterInfo.FILTER_TYPE_EFFECT)));
        assertEquals(List.of("Sketch", "Frame"), names(mManager.getAvailableFilters("com.example.filters")));
        // Vignette is the only filter in the internal package with FILTER_TYPE_NONE.
        assertEquals(List.of("Vignette"), names(mManager.getAvailableFilters(FILTER_PACKAGE, SCameraFilterInfo.FILTER_TYPE_NONE)));
        assertThrows(UnsupportedOperationException.class, () -> mManager.getAvailableFilters().clear());
    }

    @Test
    public void createsFiltersByInfoAndByName() {
        // Asking the second provider for type 1 yields Sketch first.
        SCameraFilterInfo sketch = mManager.getAvailableFilters("com.example.filters", 1).get(0);
        assertEquals("Sketch", mManager.createFilter(sketch).getInfo().getName());
        assertEquals("No Effect", mManager.createFilter(FILTER_PACKAGE, "No Effect").getInfo().getName());
        assertEquals(1, mManager.createFilter(FILTER_PACKAGE, "Brightness").getInfo().getType());
        // An unknown name gives null rather than an exception.
        assertNull(mManager.createFilter(FILTER_PACKAGE, "Unknown"));
    }

    /**
     * Beauty's intensity starts at 0; 4 is accepted and 5 is refused. Highlights and Shadows
     * accept -100 and 100 and refuse 101. A Long is refused even when in range, a name the filter
     * lacks is refused, and null throws NullPointerException.
     */
    @Test
    public void parametersFollowTheDeclaredRanges() {
        SCameraFilter beauty = mManager.createFilter(FILTER_PACKAGE, "Beauty");
        assertEquals(0, beauty.getParameter("intensity"));
        beauty.setParameter("intensity", 4);
        assertEquals("intensity=4", beauty.getParameters());
        assertThrows(IllegalArgumentException.class, () -> beauty.setParameter("intensity", 5));
        assertThrows(IllegalArgumentException.class, () -> beauty.setParameter("intensity", 2L));
        assertThrows(IllegalArgumentException.class, () -> beauty.getParameter("shadow"));
        assertThrows(NullPointerException.class, () -> beauty.setParameter("intensity", null));

        SCameraFilter shades = mManager.createFilter(FILTER_PACKAGE, "Highlights and Shadows");
        shades.setParameter("highlight", -100);
        shades.setParameter("shadow", 100);
        assertEquals(-100, shades.getParameter("highlight"));
        assertThrows(IllegalArgumentException.class, () -> shades.setParameter("shadow", 101));
        // No Effect has no intensity parameter, so setting one fails.
        assertThrows(IllegalArgumentException.class,
                () -> mManager.createFilter(FILTER_PACKAGE, "No Effect").setParameter("intensity", 0));
    }

    @Test
    public void appliesFiltersToBitmapsFilesAndImages() throws Exception {
        SCameraFilter brightness = mManager.createFilter(FILTER_PACKAGE, "Brightness");
        brightness.setParameter("intensity", 50);
        Bitmap result = brightness.processImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        assertEquals(64, result.getWidth());
        assertEquals(402, ShadowCameraFilterContextImpl.getEffect());
        assertEquals("intensity=50", ShadowCameraFilterContextImpl.getParameter());

        SCameraFilter sketch = mManager.createFilter("com.example.filters", "Sketch");
        File in = mFolder.newFile("in.jpg");
        Files.write(in.toPath(), jpeg(64, 48));
        File out = new File(mFolder.getRoot(), "out.jpg");
        sketch.processImage(in.getPath(), out.getPath());
        // Here the effect is named by the provider package and sketch, joined by a comma.
        assertEquals("com.example.filters,sketch", ShadowCameraFilterContextImpl.getEffect());
        // The test expects the output file to hold exactly the input bytes.
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
        // Three paths are refused: an input that does not exist, an output not ending in .jpg, and
        // an output directory that does not exist.
        assertThrows(IllegalArgumentException.class, () -> sketch.processImage(in.getPath() + "x", out.getPath()));
        assertThrows(IllegalArgumentException.class, () -> sketch.processImage(in.getPath(), out.getPath() + ".png"));
        assertThrows(IllegalArgumentException.class, () -> sketch.processImage(in.getPath(), "/no/such/dir/out.jpg"));

        SCameraFilter beauty = mManager.createFilter(FILTER_PACKAGE, "Beauty");
        beauty.setParameter("intensity", 2);
        Image image = beauty.processImage(jpegImage(64, 48));
        assertEquals(ImageFormat.JPEG, image.getFormat());
        assertEquals(48, image.getHeight());
        // The face box in the expected string spans the middle half of the 64x48 image: 16 to 48
        // across and 12 to 36 down.
        assertEquals("face=1,width=64,height=48,left=16,top=12,right=48,bottom=36,tonemin=0,tonemax=0,intensity=2",
                ShadowCameraFilterContextImpl.getParameter());
        beauty.processImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // A 2x2 bitmap yields no face, so the parameter string shrinks to face=0, with no box and
        // no intensity.
        assertEquals("face=0", ShadowCameraFilterContextImpl.getParameter());
        // The NV21 buffer holds 96 bytes, exactly 8 * 8 * 3 / 2, the size of an 8x8 NV21 frame.
        assertThrows(IllegalArgumentException.class, () -> beauty.processImage(
                ProcessorImageUtil.createInstance(ByteBuffer.allocateDirect(96), ImageFormat.NV21, 8, 8)));
    }

    static Image jpegImage(int width, int height) throws Exception {
        byte[] data = jpeg(width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        // put() leaves the position at the end of the data; position(0) rewinds it so the Image's
        // plane starts at the first JPEG byte.
        buffer.put(data).position(0);
        return ProcessorImageUtil.createInstance(buffer, ImageFormat.JPEG, width, height);
    }
}

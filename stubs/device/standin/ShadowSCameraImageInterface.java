/*
 * Stand-in for the device's native image core behind SCameraImage: keeps images by handle,
 * converts between formats through ARGB, reads and writes JPEG with javax.imageio.
 */
package standin;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Images live in a static map under handles counted up from 1, so 0 never names an image and the
 * create calls return it when they fail. Every conversion, resize and JPEG write goes through
 * toArgb and fromArgb, which visit one pixel at a time and lay it out by format: 0 as three bytes
 * R,G,B, 2 as four bytes R,G,B,A, 3 as NV21, and any other as YUYV, at the bits per pixel bpp
 * gives. Raw reads and writes copy only as many bytes as both arrays hold.
 */
@Implements(className = "com.samsung.android.sdk.camera.image.SCameraImageInterface")
public class ShadowSCameraImageInterface {
    private static final int JPEG_STREAM_QUALITY = 95;
    // A finalizer may delete an image while a test runs, so the map is a concurrent one. The
    // counter is not reset: a late finalizer of an earlier test then cannot hit a new image.
    private static final Map<Long, Img> sImages = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /**
     * One image: its size, format and raw bytes laid out as that format.
     */
    private static final class Img {
        final int mWidth;
        final int mHeight;
        final int mFormat;
        final byte[] mData;

        Img(int width, int height, int format) {
            mWidth = width;
            mHeight = height;
            mFormat = format;
            mData = new byte[width * height * bpp(format) / 8];
        }
    }

    public static void reset() {
        sImages.clear();
    }

    private static int bpp(int format) {
        switch (format) {
            case 0: return 24;
            case 2: return 32;
            case 3: return 12;
            default: return 16;
        }
    }

    private static long keep(Img img) {
        long handle = sNextHandle.getAndIncrement();
        sImages.put(handle, img);
        return handle;
    }

    private static Img get(long handle) {
        return sImages.get(handle);
    }

    private static int clamp(double v) {
        return Math.max(0, Math.min(255, (int) Math.round(v)));
    }

    // NV21: the V,U pair of a 2x2 block after the Y plane; an odd last row or column shares the
    // block before it, and an image under 2x2 keeps no colour.
    private static int nv21Chroma(Img img, int x, int y) {
        int cw = img.mWidth / 2;
        int ch = img.mHeight / 2;
        if (cw == 0 || ch == 0) {
            return -1;
        }
        return img.mWidth * img.mHeight + (Math.min(y / 2, ch - 1) * cw + Math.min(x / 2, cw - 1)) * 2;
    }

    private static int argbAt(Img img, int x, int y) {
        byte[] d = img.mData;
        int p = y * img.mWidth + x;
        int yy;
        int u = 128;
        int v = 128;
        switch (img.mFormat) {
            case 0:
                return 0xff000000 | (d[3 * p] & 255) << 16 | (d[3 * p + 1] & 255) << 8 | d[3 * p + 2] & 255;
            case 2:
                return (d[4 * p + 3] & 255) << 24 | (d[4 * p] & 255) << 16 | (d[4 * p + 1] & 255) << 8
                        | d[4 * p + 2] & 255;
            case 3:
                yy = d[p] & 255;
                int c = nv21Chroma(img, x, y);
                if (c >= 0) {
                    v = d[c] & 255;
                    u = d[c + 1] & 255;
                }
                break;
            default:
                // YUYV: pixel pairs Y0 U Y1 V, the stream running on across rows
                int base = p / 2 * 4;
                yy = d[base + (p & 1) * 2] & 255;
                u = d[base + 1] & 255;
                if (base + 3 < d.length) {
                    v = d[base + 3] & 255;
                }
                break;
        }
        return 0xff000000 | clamp(yy + 1.402 * (v - 128)) << 16
                | clamp(yy - 0.344136 * (u - 128) - 0.714136 * (v - 128)) << 8 | clamp(yy + 1.772 * (u - 128));
    }

    private static void putArgb(Img img, int x, int y, int argb) {
        byte[] d = img.mData;
        int p = y * img.mWidth + x;
        int r = argb >> 16 & 255;
        int g = argb >> 8 & 255;
        int b = argb & 255;
        switch (img.mFormat) {
            case 0:
                d[3 * p] = (byte) r;
                d[3 * p + 1] = (byte) g;
                d[3 * p + 2] = (byte) b;
                return;
            case 2:
                d[4 * p] = (byte) r;
                d[4 * p + 1] = (byte) g;
                d[4 * p + 2] = (byte) b;
                d[4 * p + 3] = (byte) (argb >>> 24);
                return;
            default:
                break;
        }
        // BT.601 full range; a shared chroma pair keeps the last pixel written to it
        byte yy = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
        byte u = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
        byte v = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
        if (img.mFormat == 3) {
            d[p] = yy;
            int c = nv21Chroma(img, x, y);
            if (c >= 0) {
                d[c] = v;
                d[c + 1] = u;
            }
        } else {
            int base = p / 2 * 4;
            d[base + (p & 1) * 2] = yy;
            d[base + 1] = u;
            if (base + 3 < d.length) {
                d[base + 3] = v;
            }
        }
    }

    private static int[] toArgb(Img img) {
        int[] argb = new int[img.mWidth * img.mHeight];
        for (int y = 0; y < img.mHeight; y++) {
            for (int x = 0; x < img.mWidth; x++) {
                argb[y * img.mWidth + x] = argbAt(img, x, y);
            }
        }
        return argb;
    }

    private static long fromArgb(int[] argb, int width, int height, int format) {
        Img img = new Img(width, height, format);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                putArgb(img, x, y, argb[y * width + x]);
            }
        }
        return keep(img);
    }

    private static long fromDecoded(BufferedImage decoded, int format) {
        if (decoded == null) {
            return 0;
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        return fromArgb(decoded.getRGB(0, 0, w, h, null, 0, w), w, h, format);
    }

    private static void writeJpeg(Img img, OutputStream out, int quality) throws IOException {
        BufferedImage rgb = new BufferedImage(img.mWidth, img.mHeight, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, img.mWidth, img.mHeight, toArgb(img), 0, img.mWidth);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    @Implementation
    protected static long nativeCreateSIImage(int width, int height, int format) {
        return keep(new Img(width, height, format));
    }

    @Implementation
    protected static long nativeCreateSIImagefromYuvBuffer(int width, int height, int format, byte[] data) {
        Img img = new Img(width, height, format);
        System.arraycopy(data, 0, img.mData, 0, Math.min(data.length, img.mData.length));
        return keep(img);
    }

    @Implementation
    protected static long nativeCreateSIImagefromJpegBuffer(int format, byte[] data) {
        try {
            return fromDecoded(ImageIO.read(new ByteArrayInputStream(data)), format);
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static long nativeCreateSIImagefromBitmap(Bitmap bitmap, int format) {
        if (bitmap == null) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        return fromArgb(argb, w, h, format);
    }

    @Implementation
    protected static long nativeCreateSIImagefromFile(String filePath, int format) {
        try {
            return fromDecoded(ImageIO.read(new File(filePath)), format);
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static long nativeConvertImageFormat(long handle, int format) {
        Img img = get(handle);
        return fromArgb(toArgb(img), img.mWidth, img.mHeight, format);
    }

    @Implementation
    protected static void nativeDeleteSIImage(long handle) {
        sImages.remove(handle);
    }

    @Implementation
    protected static int nativeGetWidth(long handle) {
        return get(handle).mWidth;
    }

    @Implementation
    protected static int nativeGetHeight(long handle) {
        return get(handle).mHeight;
    }

    @Implementation
    protected static int nativeGetFormat(long handle) {
        return get(handle).mFormat;
    }

    @Implementation
    protected static int nativeGetBpp(long handle) {
        return bpp(get(handle).mFormat);
    }

    /**
     * @return 0xRRGGBB for RGB24, the pixel's ARGB for the other formats
     */
    @Implementation
    protected static int nativeGetPixel(long handle, int x, int y) {
        Img img = get(handle);
        int argb = argbAt(img, x, y);
        return img.mFormat == 0 ? argb & 0xffffff : argb;
    }

    @Implementation
    protected static void nativeSetPixel(long handle, int x, int y, int value) {
        Img img = get(handle);
        putArgb(img, x, y, img.mFormat == 0 ? 0xff000000 | value : value);
    }

    @Implementation
    protected static byte[] nativeReadData(long handle) {
        return get(handle).mData.clone();
    }

    @Implementation
    protected static void nativeWriteData(long handle, byte[] data) {
        byte[] d = get(handle).mData;
        System.arraycopy(data, 0, d, 0, Math.min(data.length, d.length));
    }

    @Implementation
    protected static int[] nativeGetArgb(long handle) {
        return toArgb(get(handle));
    }

    /**
     * Scales by the nearest source pixel.
     */
    @Implementation
    protected static void nativeResize(long source, long target) {
        Img from = get(source);
        Img to = get(target);
        for (int y = 0; y < to.mHeight; y++) {
            for (int x = 0; x < to.mWidth; x++) {
                putArgb(to, x, y, argbAt(from, x * from.mWidth / to.mWidth, y * from.mHeight / to.mHeight));
            }
        }
    }

    @Implementation
    protected static int nativeSaveAsJpeg(long handle, String path, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            writeJpeg(get(handle), out, quality);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int nativeSaveAsRaw(long handle, String path) {
        try {
            Files.write(new File(path).toPath(), get(handle).mData);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static byte[] nativeGetJpeg(long handle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeJpeg(get(handle), out, JPEG_STREAM_QUALITY);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}

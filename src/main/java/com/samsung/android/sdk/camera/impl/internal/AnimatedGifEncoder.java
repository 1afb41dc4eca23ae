/*
 * Writes an animated GIF to a stream in three stages: start writes the header and optional loop
 * extension, each writeFrame writes one frame, and finish writes the trailer. Frames are first
 * turned into FrameData by the static processFrame, which reduces a Bitmap to at most 256 colours
 * by median cut over a 5-bit-per-channel histogram. writeFrame then writes a control block with
 * the current delay, an image descriptor, the frame's local colour table and its LZW-coded
 * indexes. setSize and setRepeat must be called before start, as the header holds their values,
 * while mStarted gates writeFrame and finish.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;

import com.samsung.android.sdk.camera.internal.SDKUtil.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** GIF89a writer: each frame gets a median-cut local colour table and LZW-compressed pixels. */
public class AnimatedGifEncoder {
    private static final String TAG = "SEC_SDK/" + AnimatedGifEncoder.class.getSimpleName();


    private int mWidth;
    private int mHeight;
    private int mDelay; // 1/100 s
    private int mRepeat = -1; // -1: no NETSCAPE2.0 extension
    /**
     * finish flushes this stream but never closes it; the caller keeps it.
     */
    private OutputStream mOut;
    private boolean mStarted;
    /**
     * Bit accumulator shared by compress and putCode, so only one frame may be compressed at a
     * time.
     */
    private int mBitAcc;
    private int mBitCount;

    /** One frame: colour table (RGB triples) and a table index per pixel. */
    public static class FrameData {
        private final int mWidth;
        private final int mHeight;
        private final int mTableBits;
        private final byte[] mColorTable;
        private final byte[] mPixels;

        FrameData(int width, int height, int tableBits, byte[] colorTable, byte[] pixels) {
            mWidth = width;
            mHeight = height;
            mTableBits = tableBits;
            mColorTable = colorTable;
            mPixels = pixels;
        }
    }

    public void setDelay(int ms) {
        // Rounds to hundredths of a second: 75 ms gives 7.5, stored as 8. Each writeFrame reads
        // it, so it may change between frames.
        mDelay = Math.round(ms / 10f);
    }

    public void setRepeat(int iter) {
        // 0 is the GIF convention for looping forever; it has no effect after start.
        mRepeat = iter;
    }

    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public boolean start(OutputStream os) {
        if (os == null) return false;
        mOut = os;
        try {
            os.write("GIF89a".getBytes("US-ASCII"));
            writeShort(mWidth);
            writeShort(mHeight);
            os.write(new byte[]{0x70, 0, 0}); // no global colour table, 8-bit resolution
            if (mRepeat >= 0) {
                // Application extension introducer, label and block size, then the loop count as a
                // 3-byte sub-block, little-endian, and a zero terminator.
                os.write(new byte[]{0x21, (byte) 0xFF, 11});
                os.write("NETSCAPE2.0".getBytes("US-ASCII"));
                os.write(new byte[]{3, 1, (byte) mRepeat, (byte) (mRepeat >> 8), 0});
            }
            // Reached only if every write succeeded; otherwise start returns false.
            mStarted = true;
        } catch (IOException e) {
            Log.e(TAG, "start failed", e);
        }
        return mStarted;
    }

    /** Quantizes one frame; touches no encoder state (runs on pool threads). */
    public static FrameData processFrame(AnimatedGifEncoder encoder, Bitmap bitmap, int index) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);

        // Histogram over 5-bit RGB cells; sum keeps full 8-bit channel totals so table colours are
        // true averages, not cell centres.
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        for (int c : argb) {
            int b = cell(c);
            count[b]++;
            for (int k = 0; k < 3; k++) sum[b * 3 + k] += (c >> (16 - 8 * k)) & 0xff;
        }
        int n = 0;
        int[] cells = new int[32768];
        // cells lists the n distinct cells; boxes are ranges lo[i]..hi[i] of it that together
        // cover 0..n.
        for (int b = 0; b < 32768; b++) if (count[b] > 0) cells[n++] = b;

        // Median cut: split the box with the widest channel range at its weighted median.
        int[] lo = new int[256], hi = new int[256];
        hi[0] = n;
        int boxes = 1;
        while (boxes < 256) {
            int best = -1, bestRange = 0, shift = 0;
            for (int i = 0; i < boxes; i++) {
                // s of 0, 5 and 10 selects the blue, green and red field of a cell.
                for (int s = 0; s <= 10; s += 5) {
                    int min = 31, max = 0;
                    for (int j = lo[i]; j < hi[i]; j++) {
                        int v = (cells[j] >> s) & 31;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    // Strictly greater: ties go to the first box found, and a one-cell box is
                    // never chosen.
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = i;
                        shift = s;
                    }
                }
            }
            // Each box now holds one cell, so the boxes number the distinct cells, fewer than 256.
            if (best < 0) break;
            int from = lo[best], to = hi[best];
            long total = 0;
            for (int j = from; j < to; j++) {
                // Puts the chosen channel in bits 15-19 so the sort orders by it; the low 15 bits
                // still name the cell and are restored after the split.
                cells[j] |= ((cells[j] >> shift) & 31) << 15;
                total += count[cells[j] & 0x7fff];
            }
            Arrays.sort(cells, from, to);
            long acc = 0;
            // Weighted median: stops once half the pixels lie at or before a cell, never past the
            // second-last, so both halves are non-empty. Counts 1, 1, 10 give 2 of 12 at most, so
            // the split falls before the last cell.
            int split = from + 1;
            for (int j = from; j < to - 1; j++) {
                acc += count[cells[j] & 0x7fff];
                split = j + 1;
                if (acc * 2 >= total) break;
            }
            for (int j = from; j < to; j++) cells[j] &= 0x7fff;
            lo[boxes] = split;
            hi[boxes] = to;
            hi[best] = split;
            boxes++;
        }

        // Smallest table of at least 2 entries holding every box: 5 boxes give bits 3, and the
        // three unused entries stay black.
        int bits = 1;
        while ((1 << bits) < boxes) bits++;
        byte[] table = new byte[3 << bits];
        byte[] map = new byte[32768];
        for (int i = 0; i < boxes; i++) {
            long pop = 0;
            long[] rgb = new long[3];
            for (int j = lo[i]; j < hi[i]; j++) {
                int c = cells[j];
                map[c] = (byte) i;
                pop += count[c];
                for (int k = 0; k < 3; k++) rgb[k] += sum[c * 3 + k];
            }
            // Rounded mean: red sums 200 + 101 over 2 pixels give (301 + 1) / 2 = 151.
            for (int k = 0; pop > 0 && k < 3; k++) table[i * 3 + k] = (byte) ((rgb[k] + pop / 2) / pop);
        }
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) pixels[i] = map[cell(argb[i])];
        return new FrameData(w, h, bits, table, pixels);
    }

    public boolean writeFrame(FrameData frame) {
        if (!mStarted || frame == null) return false;
        try {
            // Graphic control extension: no disposal, no transparency, delay in 1/100 s.
            mOut.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) mDelay, (byte) (mDelay >> 8), 0, 0});
            // Image descriptor with a local colour table.
            mOut.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(frame.mWidth);
            writeShort(frame.mHeight);
            // Local table flag plus size field: 8 table bits give 0x87, a 256-entry table.
            mOut.write(0x80 | (frame.mTableBits - 1));
            mOut.write(frame.mColorTable);
            // GIF's minimum LZW code size is 2, so 1-bit tables still use 2.
            int minBits = Math.max(2, frame.mTableBits);
            mOut.write(minBits);
            byte[] data = compress(frame.mPixels, minBits);
            // Sub-blocks of at most 255 bytes, each length-prefixed: 600 bytes go out as 255, 255
            // and 90.
            for (int i = 0; i < data.length; i += 255) {
                int len = Math.min(255, data.length - i);
                mOut.write(len);
                mOut.write(data, i, len);
            }
            mOut.write(0);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFrame failed", e);
            return false;
        }
    }

    public boolean finish() {
        if (!mStarted) return false;
        // Cleared first, so a failed trailer still leaves later calls returning false.
        mStarted = false;
        try {
            mOut.write(0x3B);
            mOut.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "finish failed", e);
            return false;
        }
    }

    private static int cell(int c) {
        // Top 5 bits of red, green and blue: red 0x80, green 0xFF, blue 0x40 give 16<<10 | 31<<5 |
        // 8 = 17384.
        return ((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0) | ((c >> 3) & 0x1f);
    }

    private void writeShort(int v) throws IOException {
        mOut.write(v & 0xff);
        mOut.write((v >> 8) & 0xff);
    }

    /** GIF LZW: variable-width codes packed LSB first, a clear code when the table is full. */
    private byte[] compress(byte[] pixels, int minBits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // clear and clear+1, the end code, are reserved; codes start one bit wider than an index.
        int clear = 1 << minBits, bits = minBits + 1, next = clear + 2;
        int[] keys = new int[8192], codes = new int[8192]; // open addressing, load <= 1/2
        mBitAcc = 0;
        mBitCount = 0;
        putCode(out, clear, bits);
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xff;
            // The +1 keeps key 0 free to mark an empty slot, which prefix 0 then index 0 would
            // otherwise produce.
            int key = ((prefix << 8) | k) + 1;
            // The unsigned shift keeps the top 13 bits, a slot in 0..8191; collisions probe
            // linearly.
            int h = (key * 0x9E3779B1) >>> 19;
            while (keys[h] != 0 && keys[h] != key) h = (h + 1) & 8191;
            if (keys[h] == key) {
                prefix = codes[h];
                continue;
            }
            putCode(out, prefix, bits);
            if (next < 4096) {
                keys[h] = key;
                codes[h] = next++;
                // Widens once next exceeds 2^bits, as the decoder lags one entry: with minBits 8,
                // adding code 512 makes next 513 and bits 10.
                if (next > (1 << bits)) bits++;
            } else {
                // At 4096 codes, a 12-bit clear code makes the decoder reset its table too.
                putCode(out, clear, bits);
                Arrays.fill(keys, 0);
                bits = minBits + 1;
                next = clear + 2;
            }
            prefix = k;
        }
        putCode(out, prefix, bits);
        // The decoder adds an entry for that code and may widen before the end code.
        if (next == (1 << bits) && bits < 12) bits++;
        putCode(out, clear + 1, bits);
        // Last partial byte, padded with zero bits.
        if (mBitCount > 0) out.write(mBitAcc & 0xff);
        return out.toByteArray();
    }

    private void putCode(ByteArrayOutputStream out, int code, int bits) {
        // At most 7 bits are pending and a code has at most 12, so the int holds them.
        mBitAcc |= code << mBitCount;
        mBitCount += bits;
        while (mBitCount >= 8) {
            out.write(mBitAcc & 0xff);
            mBitAcc >>>= 8;
            mBitCount -= 8;
        }
    }
}

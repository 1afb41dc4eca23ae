package com.itextpdf.text.pdf.codec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes CCITT fax data as TIFF stores it: modified Huffman, ITU-T T.4 with one- or
 * two-dimensional coding, and T.6. Rows come out with one bit a pixel, black = 1, each padded to
 * whole bytes.
 *
 * A row is kept as the list of its changing elements: the columns where a black run starts (even
 * indices) or ends (odd indices), followed by end markers at the row width.
 */
public class TIFFFaxDecompressor {

    /** The T.4 white run codes: terminating codes for 0 to 63, then make-up codes for 64 to 1728. */
    private static final String WHITE_CODES =
            "00110101 000111 0111 1000 1011 1100 1110 1111 "
            + "10011 10100 00111 01000 001000 000011 110100 110101 "
            + "101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 "
            + "0101000 0101011 0010011 0100100 0011000 00000010 00000011 00011010 "
            + "00011011 00010010 00010011 00010100 00010101 00010110 00010111 00101000 "
            + "00101001 00101010 00101011 00101100 00101101 00000100 00000101 00001010 "
            + "00001011 01010010 01010011 01010100 01010101 00100100 00100101 01011000 "
            + "01011001 01011010 01011011 01001010 01001011 00110010 00110011 00110100 "
            + "11011 10010 010111 0110111 00110110 00110111 01100100 01100101 "
            + "01101000 01100111 011001100 011001101 011010010 011010011 011010100 011010101 "
            + "011010110 011010111 011011000 011011001 011011010 011011011 010011000 010011001 "
            + "010011010 011000 010011011 ";

    /** The T.4 black run codes, in the same order. */
    private static final String BLACK_CODES =
            "0000110111 010 11 10 011 0011 0010 00011 "
            + "000101 000100 0000100 0000101 0000111 00000100 00000111 000011000 "
            + "0000010111 0000011000 0000001000 00001100111 00001101000 00001101100 00000110111 00000101000 "
            + "00000010111 00000011000 000011001010 000011001011 000011001100 000011001101 000001101000 000001101001 "
            + "000001101010 000001101011 000011010010 000011010011 000011010100 000011010101 000011010110 000011010111 "
            + "000001101100 000001101101 000011011010 000011011011 000001010100 000001010101 000001010110 000001010111 "
            + "000001100100 000001100101 000001010010 000001010011 000000100100 000000110111 000000111000 000000100111 "
            + "000000101000 000001011000 000001011001 000000101011 000000101100 000001011010 000001100110 000001100111 "
            + "0000001111 000011001000 000011001001 000001011011 000000110011 000000110100 000000110101 0000001101100 "
            + "0000001101101 0000001001010 0000001001011 0000001001100 0000001001101 0000001110010 0000001110011 0000001110100 "
            + "0000001110101 0000001110110 0000001110111 0000001010010 0000001010011 0000001010100 0000001010101 0000001011010 "
            + "0000001011011 0000001100100 0000001100101 ";

    /** The extended make-up codes for 1792 to 2560, shared by both colours. */
    private static final String EXTENDED_MAKE_UP_CODES =
            "00000001000 00000001100 00000001101 000000010010 000000010011 000000010100 000000010101 "
            + "000000010110 000000010111 000000011100 000000011101 000000011110 000000011111 ";

    /** The two-dimensional mode codes: vertical VL3 to VR3 (0 to 6), then pass and horizontal. */
    private static final String MODE_CODES = "0000010 000010 010 1 011 000011 0000011 0001 001 ";
    /**
     * Indices in MODE_CODES. Vertical modes 0 to 6 give offsets -3 to +3 as mode - 3.
     */
    private static final int PASS = 7;
    private static final int HORIZONTAL = 8;

    /**
     * Codes 0 to 63 and 64 to 1728 are 91 codes, so the first extended code has index 91, worth
     * (91 - 63) * 64 = 1792.
     */
    private static final Map<Integer, Integer> WHITE = table(WHITE_CODES + EXTENDED_MAKE_UP_CODES);
    private static final Map<Integer, Integer> BLACK = table(BLACK_CODES + EXTENDED_MAKE_UP_CODES);
    private static final Map<Integer, Integer> MODES = table(MODE_CODES);

    /** Rows that could not be decoded in the last call. */
    public int fails;

    private int fillOrder;
    private int compression;
    private int t4Options;
    private byte[] data;
    /** The next bit to read. */
    private int pos;
    /** The number of changing elements in the row being decoded. */
    private int changes;

    /**
     * Maps each code, as its bits after a leading 1, to its value: the index in the list up to 63,
     * then 64 more for each further code (the make-up run lengths).
     */
    private static Map<Integer, Integer> table(String codes) {
        Map<Integer, Integer> table = new HashMap<Integer, Integer>();
        String[] c = codes.split(" ");
        for (int i = 0; i < c.length; ++i)
            table.put(Integer.parseInt("1" + c[i], 2), i < 64 ? i : (i - 63) * 64);
        return table;
    }

    /**
     * @param fillOrder 1 when the first pixel of a byte is its most significant bit, 2 when it is
     * the least significant one
     * @param compression 2 modified Huffman (rows byte-aligned, no EOL), 3 T.4, 4 T.6
     * @param t4Options bit 0: two-dimensional coding, each row led by a tag bit (1 one-, 0
     * two-dimensional); bit 2: fill bits before each EOL so that it ends on a byte boundary (a
     * row without an EOL then starts on one)
     * @param t6Options not read: uncompressed mode (bit 1) is not supported
     */
    public void SetOptions(int fillOrder, int compression, int t4Options, int t6Options) {
        this.fillOrder = fillOrder;
        this.compression = compression;
        this.t4Options = t4Options;
    }

    /**
     * Decodes the rows of an image, setting the bits of its black pixels in out, which starts
     * zeroed and holds (width + 7) / 8 bytes a row.
     */
    public void decodeRaw(byte[] out, byte[] data, int width, int height) {
        decode(out, data, 0, width, height);
    }

    /**
     * Does the work of decodeRaw for rows whose coding covers the columns from startX on; the
     * columns left of it stay white. T.4 goes on after a bad row at the next EOL; the other
     * codings cannot, so there the rest of the rows count as failed too.
     */
    void decode(byte[] out, byte[] data, int startX, int width, int height) {
        this.data = data;
        pos = 0;
        fails = 0;
        // Changing elements count from startX, so the coded row is w pixels wide.
        int w = width - startX;
        int rowBytes = (width + 7) / 8;
        // Changes are strictly rising columns from 0 to w, so at most w + 1 of them, plus the
        // three end markers.
        int[] ref = new int[w + 4];
        int[] cur = new int[w + 4];
        // Every change of the white row above sits at w.
        Arrays.fill(ref, w); // the row above the first one is white
        for (int row = 0; row < height; ++row) {
            // T.6 rows are always two-dimensional and modified Huffman rows never are.
            boolean twoD = compression == 4;
            if (compression == 3) {
                // A row may be led by an EOL; with fill bits, one without starts on a byte boundary.
                // An EOL there ends on a byte boundary, so only the last 4 fill bits before the
                // boundary may count as its zeros.
                if ((t4Options & 4) != 0)
                    pos = Math.max(pos, ((pos + 7) & ~7) - 4);
                if (!skipEol(false) && (t4Options & 4) != 0)
                    pos = (pos + 7) & ~7;
                // Only with the two-dimensional option is a tag bit read; otherwise no bit is
                // used.
                twoD = (t4Options & 1) != 0 && bit() == 0;
            } else if (compression == 2 && row > 0) {
                // The first row already starts at bit 0.
                pos = (pos + 7) & ~7;
            }
            // Kept so a failed row can be searched for the next EOL from its start.
            int start = pos;
            boolean ok = twoD ? decode2D(ref, cur, w) : decode1D(cur, w);
            // Pairs of changes bound black runs; an odd count leaves a last black run to the row
            // end.
            for (int i = 0; i < changes; i += 2) {
                int to = startX + (i + 1 < changes ? cur[i + 1] : w);
                for (int x = startX + cur[i]; x < to; ++x)
                    out[row * rowBytes + (x >> 3)] |= (byte)(0x80 >> (x & 7));
            }
            // The end markers let decode2D on the next row find b1 and b2 past the last change. A
            // failed row still becomes the reference.
            cur[changes] = cur[changes + 1] = cur[changes + 2] = w;
            int[] t = ref;
            ref = cur;
            cur = t;
            if (!ok) {
                ++fails;
                pos = start;
                // Only T.4 can resume, at the next EOL after the bad row's start.
                if (compression != 3 || !skipEol(true)) {
                    fails += height - row - 1;
                    return;
                }
            }
        }
    }

    /** Decodes a row coded as alternating white and black runs. */
    private boolean decode1D(int[] cur, int w) {
        changes = 0;
        for (int a0 = 0; a0 < w; ) {
            // An even count of changes means the next run is white.
            int run = run(changes & 1);
            if (run < 0)
                return false;
            a0 += run;
            if (!change(cur, a0, w))
                return false;
        }
        return true;
    }

    /** Decodes a row coded against the one above it, whose changing elements are in ref. */
    private boolean decode2D(int[] ref, int[] cur, int w) {
        changes = 0;
        int a0 = -1; // just left of the row: the first run starts at column 0
        int b = 0;
        while (a0 < w) {
            int color = changes & 1;
            // b1 = ref[b]: the first change above and right of a0 into the colour opposite to a0's
            while (b > 0 && ref[b - 1] > a0)
                --b;
            // With a0 < w, one of two markers at w has the needed parity, so this stops.
            while (ref[b] <= a0 || (b & 1) != color)
                ++b;
            int mode = code(MODES);
            if (mode < 0)
                return false;
            if (mode == PASS) {
                // Pass mode moves a0 to b2 with no change, so the colour stays.
                a0 = ref[b + 1];
            } else if (mode == HORIZONTAL) {
                int run1 = run(color);
                int run2 = run(1 - color);
                // a0 of -1 at the row start counts as column 0.
                a0 = Math.max(a0, 0) + run1;
                if (run1 < 0 || run2 < 0 || !change(cur, a0, w) || !change(cur, a0 += run2, w))
                    return false;
            } else {
                // Mode 3 is V0, so a1 = b1; mode 0 gives b1 - 3.
                a0 = ref[b] + mode - 3;
                if (!change(cur, a0, w))
                    return false;
            }
        }
        return true;
    }

    /**
     * Adds a changing element at column p; one at the same column as the last cancels it, as a
     * run of length 0 does.
     * @return false if p lies left of the last one or beyond the row
     */
    private boolean change(int[] cur, int p, int w) {
        int last = changes > 0 ? cur[changes - 1] : 0;
        // The changes > 0 test keeps a white run of 0 at the row start as a change at 0, so the
        // row starts black.
        if (changes > 0 && p == last)
            --changes;
        else if (p < last || p > w)
            return false;
        else
            cur[changes++] = p;
        return true;
    }

    /**
     * Reads the length of a run of the given colour (0 white, 1 black): make-up codes, then a
     * terminating code.
     * @return the length, or -1 if the bits are not a code of that colour
     */
    private int run(int color) {
        int total = 0;
        int n;
        do {
            n = code(color == 0 ? WHITE : BLACK);
            if (n < 0)
                return -1;
            total += n;
        } while (n >= 64);
        return total;
    }

    /** Reads one code of the table; -1 if no code of up to 13 bits matches. */
    private int code(Map<Integer, Integer> table) {
        int key = 1;
        // The longest code in the tables has 13 bits.
        for (int length = 1; length <= 13; ++length) {
            key = key << 1 | bit();
            Integer value = table.get(key);
            if (value != null)
                return value;
        }
        return -1;
    }

    private int bit() {
        return bitAt(pos++);
    }

    /** The bit at position p; past the end of the data, 0. */
    private int bitAt(int p) {
        // Missing bits read as 0, so short data makes a code fail to match rather than throw.
        if (p >> 3 >= data.length)
            return 0;
        // Fill order 2 reads bit 0 of each byte first.
        return data[p >> 3] >> (fillOrder == 2 ? p & 7 : 7 - (p & 7)) & 1;
    }

    /**
     * Moves past an EOL (eleven or more 0 bits, then a 1) at the current position or, when
     * searching, the first one after it.
     * @return whether there was one; if not, the position stays
     */
    private boolean skipEol(boolean search) {
        int zeros = 0;
        for (int p = pos; p >> 3 < data.length; ++p) {
            if (bitAt(p) == 0) {
                ++zeros;
            } else if (zeros >= 11) {
                pos = p + 1;
                return true;
            } else if (!search) {
                // A 1 before 11 zeros means there is no EOL here; pos is not moved.
                return false;
            } else {
                // While searching, a 1 that ends no EOL starts the zero count over.
                zeros = 0;
            }
        }
        return false;
    }
}

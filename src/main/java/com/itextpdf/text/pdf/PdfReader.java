package com.itextpdf.text.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The stream decoding helpers the filter handlers use.
 */
public final class PdfReader {

    private PdfReader() {
    }

    /**
     * This code has no indirect objects, so every object is already the object itself.
     * @param obj a PDF object or null
     * @return obj
     */
    public static PdfObject getPdfObjectRelease(PdfObject obj) {
        // Returns obj unchanged, null included.
        return obj;
    }

    /**
     * Inflates zlib data.
     * @param in the compressed bytes
     * @return the inflated bytes; data cut short gives what was inflated up to there
     * @throws IOException if the data is not zlib
     */
    public static byte[] FlateDecode(byte[] in) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // With no output and no way to go on without more input or a preset dictionary,
                // the loop would spin forever on cut-short data.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // In finally, so the native zlib memory is freed on error too.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Decodes PDF LZW: codes of 9 to 12 bits, most significant bit first, where 256 clears
     * the table, 257 ends the data and the code width grows one code early.
     * @param in the compressed bytes
     * @return the decoded bytes, up to the end code, the end of the input or a code that is
     * not yet in the table
     */
    public static byte[] LZWDecode(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 4096 entries cover every 12-bit code.
        byte[][] table = new byte[4096][];
        // Codes 0-255 are single bytes and 256 and 257 are clear and end, so table entries start
        // at 258.
        int next = 258, bits = 9, buf = 0, have = 0;
        byte[] prev = null;
        for (byte b : in) {
            buf = buf << 8 | (b & 0xff);
            have += 8;
            // Each byte adds 8 bits and a code takes at least 9, so at most one code comes out per
            // byte.
            if (have < bits)
                continue;
            int code = buf >> (have - bits) & ((1 << bits) - 1);
            have -= bits;
            if (code == 257)
                break;
            if (code == 256) {
                next = 258;
                bits = 9;
                prev = null;
                continue;
            }
            byte[] entry;
            if (code < 256)
                entry = new byte[] {(byte)code};
            else if (code < next)
                entry = table[code];
            else if (code == next && prev != null) // the code being defined: prev + prev[0]
                entry = append(prev, prev[0]);
            else
                break;
            out.write(entry, 0, entry.length);
            // The first code after a clear, and any code once the table is full, add no entry.
            if (prev != null && next < 4096)
                table[next++] = append(prev, entry[0]);
            prev = entry;
            // For example, once next reaches 511, next + 1 = 512 >= 1 << 9, so the width becomes
            // 10 one code before 512 is assigned.
            if (next + 1 >= 1 << bits && bits < 12)
                ++bits;
        }
        return out.toByteArray();
    }

    /**
     * Returns a new array one byte longer; b is left as it is.
     */
    private static byte[] append(byte[] b, byte last) {
        byte[] r = Arrays.copyOf(b, b.length + 1);
        r[b.length] = last;
        return r;
    }

    /**
     * Decodes hex digits. White space is skipped, {@code >} ends the data and an odd last digit
     * counts as followed by 0.
     * @param in the hex text
     * @return the decoded bytes
     * @throws IOException on a character that is neither a hex digit nor white space
     */
    public static byte[] ASCIIHexDecode(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        for (byte b : in) {
            // The mask keeps bytes above 127 from turning negative.
            int ch = b & 0xff;
            if (ch == '>')
                break;
            if (isWhitespace(ch))
                continue;
            // Upper- and lower-case hex digits are both accepted.
            int digit = Character.digit(ch, 16);
            if (digit < 0)
                throw new IOException("Illegal character in ASCIIHexDecode: " + (char)ch);
            if (high < 0) {
                high = digit;
            } else {
                out.write(high << 4 | digit);
                high = -1;
            }
        }
        // For example, a lone last digit 7 gives 0x70.
        if (high >= 0)
            out.write(high << 4);
        return out.toByteArray();
    }

    /**
     * Decodes base-85 text: five characters from {@code !} to {@code u} give four bytes,
     * {@code z} gives four zero bytes, white space is skipped and {@code ~} starts the end
     * marker. A short last group of n characters gives n - 1 bytes.
     * @param in the base-85 text
     * @return the decoded bytes
     * @throws IOException on a character outside the alphabet
     */
    public static byte[] ASCII85Decode(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long value = 0;
        int count = 0;
        for (byte b : in) {
            int ch = b & 0xff;
            if (ch == '~')
                break;
            if (isWhitespace(ch))
                continue;
            // 'z' counts only at the start of a group; inside one it falls through and is
            // rejected, since it lies above 'u'.
            if (ch == 'z' && count == 0) {
                out.write(new byte[4], 0, 4);
                continue;
            }
            if (ch < '!' || ch > 'u')
                throw new IOException("Illegal character in ASCII85Decode: " + (char)ch);
            // Five digits can reach 85^5 - 1 = 4437053124, above 2^32 - 1, so value is a long and
            // the check below is needed.
            value = value * 85 + (ch - '!');
            if (++count == 5) {
                if (value > 0xFFFFFFFFL)
                    throw new IOException("Illegal group in ASCII85Decode: above 2^32 - 1");
                for (int shift = 24; shift >= 0; shift -= 8)
                    out.write((int)(value >> shift));
                value = 0;
                count = 0;
            }
        }
        // One character cannot carry a whole byte.
        if (count == 1)
            throw new IOException("Illegal final group of one character in ASCII85Decode");
        if (count > 1) {
            // The encoder left out the characters of the padding, which count as 'u'.
            for (int i = count; i < 5; ++i)
                value = value * 85 + 84;
            // For example, count 3 gives two bytes: bits 31-24 and 23-16 of the padded value.
            for (int i = 1; i < count; ++i)
                out.write((int)(value >> (32 - 8 * i)));
        }
        return out.toByteArray();
    }

    private static boolean isWhitespace(int ch) {
        // The PDF white-space characters: NUL, tab, line feed, form feed, carriage return and
        // space.
        return ch == 0 || ch == 9 || ch == 10 || ch == 12 || ch == 13 || ch == 32;
    }

    /**
     * Undoes the predictor named in the decode parameters: 2 is the TIFF one (each sample
     * stored as its difference to the sample of the same colour to its left), 10 and above are
     * the PNG ones (each row led by its filter type: None, Sub, Up, Average or Paeth). Colors,
     * BitsPerComponent and Columns default to 1, 8 and 1.
     * @param in the decompressed bytes
     * @param decodeParams the DecodeParms of the stream, or null
     * @return the image rows; in itself when there is no predictor to undo
     * @throws IOException on an unknown PNG filter type
     */
    public static byte[] decodePredictor(byte[] in, PdfObject decodeParams) throws IOException {
        if (!(decodeParams instanceof PdfDictionary))
            return in;
        PdfDictionary dic = (PdfDictionary)decodeParams;
        int predictor = intValue(dic, PdfName.PREDICTOR, 1);
        // Predictor 1, a missing entry and 3 to 9 all mean no predictor.
        if (predictor != 2 && predictor < 10)
            return in;
        int colors = intValue(dic, PdfName.COLORS, 1);
        int bpc = intValue(dic, PdfName.BITSPERCOMPONENT, 8);
        int columns = intValue(dic, PdfName.COLUMNS, 1);
        // Bytes a row, rounded up: 3 colours of 8 bits over 100 columns give 300; 1 colour of 1
        // bit over 10 columns gives 2.
        int rowBytes = (colors * bpc * columns + 7) / 8;

        if (predictor == 2) {
            // Works on a copy, so the caller's array is never changed.
            byte[] out = in.clone();
            int mask = (1 << bpc) - 1;
            // Rows are whole bytes; a trailing partial row is left as it is.
            for (int row = 0; row + rowBytes <= out.length; row += rowBytes) {
                // i counts samples in the row. The first pixel has no left neighbour, so it starts
                // at colors.
                for (int i = colors; i < colors * columns; ++i) {
                    // row is a byte offset, so times 8 gives its bit position.
                    int pos = row * 8 + i * bpc;
                    int left = sample(out, pos - colors * bpc, bpc);
                    // The sum wraps modulo 2^bpc.
                    setSample(out, pos, bpc, (sample(out, pos, bpc) + left) & mask);
                }
            }
            return out;
        }

        // Bytes a pixel, at least 1: 8-bit RGB gives 3 and 1-bit grey gives 1. It is the distance
        // back to the left byte.
        int bpp = (colors * bpc + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starts zeroed: the row above the first counts as zeros.
        byte[] prior = new byte[rowBytes];
        // Each row is its filter-type byte followed by rowBytes bytes; a trailing incomplete row
        // is dropped.
        for (int p = 0; p + rowBytes < in.length; p += rowBytes + 1) {
            // A signed byte: a type above 127 is negative and reaches the default case.
            int filter = in[p];
            byte[] cur = Arrays.copyOfRange(in, p + 1, p + 1 + rowBytes);
            for (int i = 0; i < rowBytes; ++i) {
                // a comes from cur, whose left bytes this loop has already decoded.
                int a = i >= bpp ? cur[i - bpp] & 0xff : 0;
                int b = prior[i] & 0xff;
                int c = i >= bpp ? prior[i - bpp] & 0xff : 0;
                switch (filter) {
                    case 0: break;
                    // The byte cast makes each sum wrap modulo 256.
                    case 1: cur[i] += a; break;
                    case 2: cur[i] += b; break;
                    case 3: cur[i] += (a + b) / 2; break;
                    case 4: cur[i] += paeth(a, b, c); break;
                    default: throw new IOException("Unknown PNG filter type: " + filter);
                }
            }
            out.write(cur, 0, rowBytes);
            prior = cur;
        }
        return out.toByteArray();
    }

    private static int intValue(PdfDictionary dic, PdfName key, int defaultValue) {
        PdfNumber n = dic.getAsNumber(key);
        return n == null ? defaultValue : n.intValue();
    }

    /** The left, upper or upper left byte, whichever is closest to left + upper - upper left. */
    private static int paeth(int a, int b, int c) {
        int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        // Ties go to a, then b, then c. For example, a = 10, b = 20, c = 15 gives p = 15, pa = 5,
        // pb = 5 and pc = 0, so c.
        return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
    }

    /** Reads the sample of the given bit length at a bit position, most significant bit first. */
    private static int sample(byte[] b, int bitPos, int bits) {
        int v = 0;
        for (int i = bitPos; i < bitPos + bits; ++i)
            v = v << 1 | (b[i >> 3] >> (7 - (i & 7)) & 1);
        return v;
    }

    /**
     * Writes the low bits of v from the last bit back to bitPos; the other bits of the touched
     * bytes are kept.
     */
    private static void setSample(byte[] b, int bitPos, int bits, int v) {
        for (int i = bitPos + bits - 1; i >= bitPos; --i, v >>= 1)
            b[i >> 3] = (byte)(b[i >> 3] & ~(0x80 >> (i & 7)) | (v & 1) << (7 - (i & 7)));
    }
}

/*
 * Exercises the default decoders that PDF stream filters map to. Each test builds encoded bytes by
 * hand, looks a handler up by filter name in the shared map, and compares the decoded bytes with
 * the expected output. Bit-level inputs are written as strings of 0s and 1s and packed by bits(),
 * and filter parameters come from dict(). The CCITT tests share IMAGE as their expected result and
 * pass the image width and height in the last argument of decode(); the other filters take null
 * there.
 */
package com.itextpdf.text.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.itextpdf.text.exceptions.UnsupportedPdfException;
import com.itextpdf.text.pdf.codec.TIFFFaxDecompressor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.Test;

public class FilterHandlersTest {

    /**
     * Fetched once and shared by every test; the last test relies on this map refusing changes.
     */
    private static final Map<PdfName, FilterHandlers.FilterHandler> HANDLERS = FilterHandlers.getDefaultFilterHandlers();

    /** The 16x2 test image, black = 1: 4 white, 8 black, 4 white; then 5 white, 8 black, 3 white. */
    private static final byte[] IMAGE = bytes(0x0F, 0xF0, 0x07, 0xF8);

    /**
     * A name missing from the map makes get() return null, so the call fails with a
     * NullPointerException before any decoding.
     */
    private static byte[] decode(PdfName filter, byte[] data, PdfObject params, PdfDictionary dict) throws IOException {
        return HANDLERS.get(filter).decode(data, filter, params, dict);
    }

    /**
     * Each int is narrowed to its low 8 bits, so values such as 0xF0 or 128 can be written without
     * casts; 128 becomes the byte -128.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; ++i)
            b[i] = (byte)values[i];
        return b;
    }

    /**
     * ISO-8859-1 maps each char below 256 to the byte of the same value, so "\0" yields a zero
     * byte.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Packs bit strings (spaces ignored), most significant bit first, padding with 0 bits. */
    private static byte[] bits(String... codes) {
        String s = String.join("", codes).replace(" ", "");
        // Rounds up to whole bytes: 15 bits take 2 bytes, and bits("1011") gives the single byte
        // 0xB0.
        byte[] b = new byte[(s.length() + 7) / 8];
        for (int i = 0; i < s.length(); ++i)
            if (s.charAt(i) == '1')
                b[i / 8] |= 0x80 >> (i % 8);
        return b;
    }

    /**
     * Takes alternating PdfName keys and values; an Integer becomes a PdfNumber and any other
     * value is cast to Boolean, so only Integer and Boolean values may be passed.
     */
    private static PdfDictionary dict(Object... keysAndValues) {
        PdfDictionary d = new PdfDictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            d.put((PdfName)keysAndValues[i], v instanceof Integer ? new PdfNumber((Integer)v) : new PdfBoolean((Boolean)v));
        }
        return d;
    }

    /**
     * Each row is a filter-type byte followed by 3 columns of one byte per pixel; Predictor 15
     * makes the decoder read that type byte on every row. For example, Average's first byte is 13
     * + (0 + 15) / 2 = 20. For Paeth's second byte, left 100, above 40 and upper left 20 give the
     * estimate 120, nearest to the left value, so 181 + 100 = 281 wraps to 25.
     */
    @Test
    public void flateUndoesPngRowFilters() throws IOException {
        byte[] rows = bytes(
                1, 10, 10, 10,   // Sub     -> 10 20 30
                2, 5, 5, 5,      // Up      -> 15 25 35
                3, 13, 18, 23,   // Average -> 20 40 60
                4, 80, 181, 10,  // Paeth, choosing above, left, then upper left -> 100 25 50
                0, 1, 2, 3);     // None
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] flate = new byte[100];
        // deflate() returns the number of bytes it wrote, so the copy trims the 100-byte buffer to
        // the compressed stream.
        flate = Arrays.copyOf(flate, deflater.deflate(flate));

        byte[] out = decode(PdfName.FLATEDECODE, flate, dict(PdfName.PREDICTOR, 15, PdfName.COLUMNS, 3), null);
        assertArrayEquals(bytes(10, 20, 30, 15, 25, 35, 20, 40, 60, 100, 25, 50, 1, 2, 3), out);
    }

    /**
     * Predictor 2 with 2 colors and 2 columns makes rows of 4 bytes, in which each sample adds the
     * same color of the pixel before it. So 5 5 5 5 becomes 5 5 10 10, and 7 1 7 1 becomes 7 1 14
     * 2.
     */
    @Test
    public void lzwWithTiffPredictor() throws IOException {
        // clear, 5, 258 (the code being defined: 5 5), 5, 7, 1, 261 (7 1), end -> 5 5 5 5 7 1 7 1
        StringBuilder codes = new StringBuilder();
        // Each code is padded to 9 binary digits with leading zeros, so 5 becomes 000000101.
        for (int code : new int[] {256, 5, 258, 5, 7, 1, 261, 257})
            codes.append(String.format("%9s", Integer.toBinaryString(code)).replace(' ', '0'));
        PdfDictionary params = dict(PdfName.PREDICTOR, 2, PdfName.COLORS, 2, PdfName.COLUMNS, 2);

        byte[] out = decode(PdfName.LZWDECODE, bits(codes.toString()), params, null);
        assertArrayEquals(bytes(5, 5, 10, 10, 7, 1, 14, 2), out);
    }

    /**
     * Hex digits 61, 62 and a lone 7 before > give 0x61, 0x62 and 0x70, the missing final digit
     * counting as 0. For ASCII85, z stands for four zero bytes, a final three-character group
     * yields two bytes, and text after ~> is ignored.
     */
    @Test
    public void asciiFiltersSkipWhiteSpaceAndStopAtTheirEndMarkers() throws IOException {
        assertArrayEquals(bytes(0x61, 0x62, 0x70), decode(PdfName.ASCIIHEXDECODE, ascii("6 1\n62\t7>41"), null, null));
        assertArrayEquals(ascii("Man \0\0\0\0ab"), decode(PdfName.ASCII85DECODE, ascii("9jqo^ z\r\n@:B~>9jqo^"), null, null));
        // A group above 2^32 - 1 and a final group of one character are errors.
        assertThrows(IOException.class, () -> decode(PdfName.ASCII85DECODE, ascii("uuuuu~>"), null, null));
        // Six characters before ~> leave a last group of one after the first five.
        assertThrows(IOException.class, () -> decode(PdfName.ASCII85DECODE, ascii("87cUR8~>"), null, null));
    }

    /**
     * A length byte n from 0 to 127 copies the next n + 1 bytes, so 2 gives abc. -3, which is 253
     * unsigned, repeats the next byte 257 - 253 = 4 times. 128 ends the data, so q is dropped.
     */
    @Test
    public void runLengthStopsAtEod() throws IOException {
        byte[] data = bytes(2, 'a', 'b', 'c', -3, 'x', 128, 'q');
        assertArrayEquals(ascii("abcxxxx"), decode(PdfName.RUNLENGTHDECODE, data, null, null));
    }

    @Test
    public void cryptGivesTheBytesBack() throws IOException {
        byte[] data = ascii("secret");
        // assertSame requires the very array that was passed in, not an equal copy.
        assertSame(data, decode(PdfName.CRYPT, data, null, null));
    }

    /**
     * With K -1 every row is coded two-dimensionally against the row above, the first row against
     * an all-white line. K 0 codes each row alone after an EOL, and K 2 lets rows be coded either
     * way, marked by a tag bit after each EOL. All three encodings must give the same image.
     */
    @Test
    public void ccittDecodesT6AndT4() throws IOException {
        PdfDictionary size = dict(PdfName.WIDTH, 16, PdfName.HEIGHT, 2);
        String eol = "000000000001";
        // Row 1 coded alone: white 4, black 8, white 4. Row 2 against row 1: VR1, VR1, V0.
        String row1 = "1011 000101 1011";
        String row1T6 = "001 1011 000101 1"; // horizontal white 4, black 8; then V0
        String row2 = "1100 000101 1000";
        String row2T6 = "011 011 1";

        byte[] t6 = bits(row1T6, row2T6);
        assertArrayEquals(IMAGE, decode(PdfName.CCITTFAXDECODE, t6, dict(PdfName.K, -1, PdfName.BLACKIS1, true), size));
        byte[] t41d = bits(eol, row1, eol, row2);
        assertArrayEquals(IMAGE, decode(PdfName.CCITTFAXDECODE, t41d, dict(PdfName.K, 0, PdfName.BLACKIS1, true), size));
        byte[] t42d = bits(eol, "1", row1, eol, "0", row2T6); // the tag bit: 1 one-, 0 two-dimensional
        assertArrayEquals(IMAGE, decode(PdfName.CCITTFAXDECODE, t42d, dict(PdfName.K, 2, PdfName.BLACKIS1, true), size));
    }

    /**
     * Without BlackIs1 the decoded bits come out inverted, so each byte of IMAGE is complemented:
     * 0x0F becomes 0xF0 and 0x07 becomes 0xF8.
     */
    @Test
    public void ccittInvertsUnlessBlackIs1() throws IOException {
        byte[] t6 = bits("001 1011 000101 1", "011 011 1");
        byte[] out = decode(PdfName.CCITTFAXDECODE, t6, dict(PdfName.K, -1), dict(PdfName.WIDTH, 16, PdfName.HEIGHT, 2));
        assertArrayEquals(bytes(0xF0, 0x0F, 0xF8, 0x07), out);
    }

    /**
     * Row 1 is a tag bit, 14 code bits and one fill bit, 16 bits in all, and row 2 is exactly 8
     * bits, so the padding puts row 2 on a byte boundary.
     */
    @Test
    public void ccittEncodedByteAlignStartsEachRowOnAByte() throws IOException {
        // T.4 2-D without EOLs: each row, tag bit included, starts on a byte boundary.
        byte[] data = bits("1 1011 000101 1011 0", "0 011 011 1");
        PdfDictionary params = dict(PdfName.K, 1, PdfName.BLACKIS1, true, PdfName.ENCODEDBYTEALIGN, true);
        assertArrayEquals(IMAGE, decode(PdfName.CCITTFAXDECODE, data, params, dict(PdfName.WIDTH, 16, PdfName.HEIGHT, 2)));
        // 31x2: the fill bits and the leading zeros of row 2 (0, VL3, V0) make no EOL.
        data = bytes(0x81, 0x60, 0x02, 0x80);
        // Each 31-pixel row fills 4 output bytes with its final bit unused, so two rows give 8
        // bytes.
        assertArrayEquals(bytes(0, 0, 0, 6, 0, 0, 0, 0x3E), decode(PdfName.CCITTFAXDECODE, data, params, dict(PdfName.WIDTH, 31, PdfName.HEIGHT, 2)));
        // K 0, each row white 29, black 2: without EOLs, then with fill bits before each EOL.
        String eol = "000000000001";
        // Both encodings are decoded straight through TIFFFaxDecompressor, which counts decoding
        // errors in fails. Both must decode without an error to the same two rows.
        for (byte[] t4 : new byte[][] {bytes(0x02, 0xC0, 0x02, 0xC0), bits("0000", eol, "00000010 11 00", eol, "00000010 11")}) {
            TIFFFaxDecompressor decoder = new TIFFFaxDecompressor();
            decoder.SetOptions(1, 3, 4, 0);
            byte[] out = new byte[8];
            decoder.decodeRaw(out, t4, 31, 2);
            assertEquals(0, decoder.fails);
            assertArrayEquals(bytes(0, 0, 0, 6, 0, 0, 0, 6), out);
        }
    }

    /**
     * Without HEIGHT the handler refuses with the message checked below, and a WIDTH of 0 is
     * refused the same way.
     */
    @Test
    public void ccittNeedsAPositiveImageSize() {
        UnsupportedPdfException e = assertThrows(UnsupportedPdfException.class,
                () -> decode(PdfName.CCITTFAXDECODE, new byte[1], null, dict(PdfName.WIDTH, 16)));
        assertEquals("Filter CCITTFaxDecode is only supported for images.", e.getMessage());
        assertThrows(UnsupportedPdfException.class,
                () -> decode(PdfName.CCITTFAXDECODE, new byte[1], null, dict(PdfName.WIDTH, 0, PdfName.HEIGHT, 2)));
    }

    /**
     * The short names must map to handlers of the same class as their full names; comparing
     * classes allows the handlers to be distinct instances.
     */
    @Test
    public void abbreviatedNamesShareHandlersAndTheMapIsReadOnly() {
        assertSame(HANDLERS.get(PdfName.FLATEDECODE).getClass(), HANDLERS.get(new PdfName("Fl")).getClass());
        assertSame(HANDLERS.get(PdfName.ASCIIHEXDECODE).getClass(), HANDLERS.get(new PdfName("AHx")).getClass());
        assertSame(HANDLERS.get(PdfName.ASCII85DECODE).getClass(), HANDLERS.get(new PdfName("A85")).getClass());
        // Writes to the shared map fail, so no test can change the handlers another test sees.
        assertThrows(UnsupportedOperationException.class, () -> HANDLERS.put(PdfName.CRYPT, null));
    }
}

package com.itextpdf.text.pdf.codec;

/**
 * Decodes CCITT T.6 fax data; TIFFFaxDecompressor does the work.
 */
public class TIFFFaxDecoder {

    private final int fillOrder;
    /**
     * height is not kept; only the height given to decodeT6 counts.
     */
    private final int width;

    /**
     * @param fillOrder 1 when the first pixel of a byte is its most significant bit, 2 when it is
     * the least significant one
     * @param width pixels a row
     * @param height rows of the image; decodeT6 is told how many to decode
     */
    public TIFFFaxDecoder(int fillOrder, int width, int height) {
        this.fillOrder = fillOrder;
        this.width = width;
    }

    /**
     * Decodes T.6 rows, setting the bits of their black pixels in out, which starts zeroed and
     * holds (width + 7) / 8 bytes a row.
     * @param startX the column the coded rows start at; the columns left of it stay white
     * @param height the rows to decode
     * @param t6Options not read: uncompressed mode (bit 1) is not supported
     */
    public void decodeT6(byte[] out, byte[] data, int startX, int height, long t6Options) {
        // A new decompressor for each call, so reading always starts at bit 0 of data.
        TIFFFaxDecompressor decompressor = new TIFFFaxDecompressor();
        // Compression 4 is T.6; T.4 options do not apply, so they are 0.
        decompressor.SetOptions(fillOrder, 4, 0, (int)t6Options);
        decompressor.decode(out, data, startX, width, height);
    }
}

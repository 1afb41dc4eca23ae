/*
 * Maps PDF stream filter names, including the short forms for Flate, ASCIIHex and ASCII85, to
 * handler objects that turn encoded stream bytes into decoded bytes. Each handler has one decode
 * call that takes the raw bytes, the filter name, the decode parameters and the stream dictionary.
 * Most handlers delegate to static PdfReader routines, while CCITT fax and run-length decoding are
 * done here. The shared map is built once in a static initializer, wrapped as unmodifiable and
 * returned by getDefaultFilterHandlers, so a caller that wants extra handlers must copy it first.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.error_messages.MessageLocalization;
import com.itextpdf.text.exceptions.UnsupportedPdfException;
import com.itextpdf.text.pdf.codec.TIFFFaxDecoder;
import com.itextpdf.text.pdf.codec.TIFFFaxDecompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Static class for filter handlers
 *
 */
public final class FilterHandlers {

    /**
     * Interface for the various filter handlers
     *
     */
    public interface FilterHandler {
        /**
         * Implementations return the decoded bytes; of the handlers here, only the CCITT one reads
         * dict, and it treats decodeParams that are not a dictionary as absent.
         */
        byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException;
    }
    
    /**
     * Returns the input array itself, so a Crypt filter leaves the bytes unchanged at this stage.
     */
    private static class Filter_DoNothing implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            return b;
        }
    }
    
    private static class Filter_LZWDECODE implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            // The predictor is applied after decompression because it undoes row differencing on
            // the uncompressed data.
            b = PdfReader.LZWDecode(b);
            b = PdfReader.decodePredictor(b, decodeParams);
            return b;
        }
    }
    
    private static class Filter_FLATEDECODE implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            b = PdfReader.FlateDecode(b);
            b = PdfReader.decodePredictor(b, decodeParams);
            return b;
        }
    }
    
    private static class Filter_ASCIIHEXDECODE implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            return PdfReader.ASCIIHexDecode(b);
        }
    }
    
    private static class Filter_ASCII85DECODE implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            return PdfReader.ASCII85Decode(b);
        }
    }

    private static class Filter_CCITTFAXDECODE implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            // Image size comes from the stream dictionary, so a stream without Width and Height is
            // rejected.
            PdfNumber wn = (PdfNumber)PdfReader.getPdfObjectRelease(dict.get(PdfName.WIDTH));
            PdfNumber hn = (PdfNumber)PdfReader.getPdfObjectRelease(dict.get(PdfName.HEIGHT));
            if (wn == null || hn == null)
                throw new UnsupportedPdfException(MessageLocalization.getComposedMessage("filter.ccittfaxdecode.is.only.supported.for.images"));
            int width = wn.intValue();
            int height = hn.intValue();
            // The buffer size is checked in long arithmetic so that the int multiplication below
            // cannot overflow; for example, width 10 and height 3 give 2 bytes per row and 6 bytes
            // in all.
            if (width <= 0 || height <= 0 || ((width + 7L) / 8) * (long)height > Integer.MAX_VALUE)
                throw new UnsupportedPdfException("Invalid image dimensions: " + width + "x" + height);

            // With no parameters, K is 0, BlackIs1 is false and EncodedByteAlign is false.
            PdfDictionary param = decodeParams instanceof PdfDictionary ? (PdfDictionary)decodeParams : null;
            int k = 0;
            boolean blackIs1 = false;
            boolean byteAlign = false;
            if (param != null) {
                PdfNumber kn = param.getAsNumber(PdfName.K);
                if (kn != null)
                    k = kn.intValue();
                PdfBoolean bo = param.getAsBoolean(PdfName.BLACKIS1);
                if (bo != null)
                    blackIs1 = bo.booleanValue();
                bo = param.getAsBoolean(PdfName.ENCODEDBYTEALIGN);
                if (bo != null)
                    byteAlign = bo.booleanValue();
            }
            byte[] outBuf = new byte[((width + 7) / 8) * height];
            TIFFFaxDecompressor decoder = new TIFFFaxDecompressor();
            // A K of zero or more selects T.4 decoding, 1D when zero and mixed 1D/2D when
            // positive; a negative K selects T.6 in the else branch.
            if (k == 0 || k > 0) {
                int tiffT4Options = k > 0 ? 1 : 0; // 2D encoding
                tiffT4Options |= byteAlign ? 4 : 0; // fill bits
                // compression 3: CCITT T.4
                decoder.SetOptions(1, 3, tiffT4Options, 0);
                decoder.decodeRaw(outBuf, b, width, height);
                // If the T.4 pass reports failures, the data is decoded again as modified Huffman
                // into a fresh buffer, and that result is kept only when it reports fewer
                // failures.
                if (decoder.fails > 0) {
                    byte[] outBuf2 = new byte[outBuf.length];
                    int oldFails = decoder.fails;
                    // retry with compression 2: CCITT modified Huffman RLE
                    decoder.SetOptions(1, 2, tiffT4Options, 0);
                    decoder.decodeRaw(outBuf2, b, width, height);
                    if (decoder.fails < oldFails) {
                        outBuf = outBuf2;
                    }
                }
            }
            else {
                long tiffT6Options = 0;
                TIFFFaxDecoder decoder2 = new TIFFFaxDecoder(1, width, height);
                decoder2.decodeT6(outBuf, b, 0, height, tiffT6Options);
            }
            // Unless BlackIs1 is true, every byte is XORed with 0xff, which swaps all 0 and 1
            // bits.
            if (!blackIs1) { //invert
                for (int i = 0; i < outBuf.length; ++i)
                    outBuf[i] ^= 0xff;
            }

            return outBuf;
        }
    }
    
    private static class Filter_RUNLENGTHDECODE implements FilterHandler {
        @Override
        public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary dict) throws IOException {
            byte dupVal;
            int length;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            for (int ii = 0; ii < b.length; ++ii) {
                // A signed length byte of 0..127 copies the next n+1 bytes, -127..-1 repeats the
                // next byte 1-n times, and -128 ends the data; for example, 0xFD 0x41 gives inVal
                // -3, so length 4 writes four 0x41 bytes.
                int inVal = b[ii];
                if(inVal == -128) //EOD
                    break;
                
                if (inVal >= 0 && inVal <= 127) { //nextVal=1..128. inVal = 0..127
                    length = inVal + 1;
                    os.write(b,ii + 1,length);
                    // This skips past the copied literal bytes, and the loop increment then lands
                    // on the next length byte.
                    ii = ii + length;
                } else { //inVal=-127..-1. nextVal=128..255
                    dupVal = b[ii + 1];
                    length = 1 - inVal; //length=2..128
                    for (int jj = 0; jj < length; jj++) {
                        os.write(dupVal);
                    }
                    ii = ii + 1;
                }
            }
            return os.toByteArray();
        }
    }

    private static final Map<PdfName, FilterHandler> defaults;
    
    static {
        // Full and short names share a handler class; LZW, CCITT fax, Crypt and RunLength are
        // registered under their full names only.
        Map<PdfName, FilterHandler> def = new HashMap<PdfName, FilterHandler>();
        def.put(PdfName.FLATEDECODE, new Filter_FLATEDECODE());
        def.put(PdfName.FL, new Filter_FLATEDECODE());
        def.put(PdfName.ASCIIHEXDECODE, new Filter_ASCIIHEXDECODE());
        def.put(PdfName.AHX, new Filter_ASCIIHEXDECODE());
        def.put(PdfName.ASCII85DECODE, new Filter_ASCII85DECODE());
        def.put(PdfName.A85, new Filter_ASCII85DECODE());
        def.put(PdfName.LZWDECODE, new Filter_LZWDECODE());
        def.put(PdfName.CCITTFAXDECODE, new Filter_CCITTFAXDECODE());
        def.put(PdfName.CRYPT, new Filter_DoNothing());
        def.put(PdfName.RUNLENGTHDECODE, new Filter_RUNLENGTHDECODE());
        defaults = Collections.unmodifiableMap(def);
    }
    
    /**
     * Every call returns the same unmodifiable map, so put on it throws
     * UnsupportedOperationException.
     */
    public static Map<PdfName, FilterHandler> getDefaultFilterHandlers() {
        return defaults;
    }
    
}

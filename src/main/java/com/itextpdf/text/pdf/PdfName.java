/*
 * Wraps a name's text. The constants name the stream filters, their short forms and the decode
 * parameters the filter code looks up. equals and hashCode both use only the text, so a name built
 * anew, such as new PdfName("FlateDecode"), finds an entry that a HashMap holds under FLATEDECODE.
 */
package com.itextpdf.text.pdf;

/**
 * A PDF name. Two names are equal when they have the same text, so a name can key a map.
 */
public class PdfName extends PdfObject {

    /**
     * A85, AHx and Fl are separate keys that are equal to no long filter name.
     */
    public static final PdfName A85 = new PdfName("A85");
    public static final PdfName AHX = new PdfName("AHx");
    public static final PdfName ASCII85DECODE = new PdfName("ASCII85Decode");
    public static final PdfName ASCIIHEXDECODE = new PdfName("ASCIIHexDecode");
    public static final PdfName BITSPERCOMPONENT = new PdfName("BitsPerComponent");
    public static final PdfName BLACKIS1 = new PdfName("BlackIs1");
    public static final PdfName CCITTFAXDECODE = new PdfName("CCITTFaxDecode");
    public static final PdfName COLORS = new PdfName("Colors");
    public static final PdfName COLUMNS = new PdfName("Columns");
    public static final PdfName CRYPT = new PdfName("Crypt");
    public static final PdfName ENCODEDBYTEALIGN = new PdfName("EncodedByteAlign");
    public static final PdfName FL = new PdfName("Fl");
    public static final PdfName FLATEDECODE = new PdfName("FlateDecode");
    public static final PdfName HEIGHT = new PdfName("Height");
    public static final PdfName K = new PdfName("K");
    public static final PdfName LZWDECODE = new PdfName("LZWDecode");
    public static final PdfName PREDICTOR = new PdfName("Predictor");
    public static final PdfName RUNLENGTHDECODE = new PdfName("RunLengthDecode");
    public static final PdfName WIDTH = new PdfName("Width");

    private final String name;

    /**
     * @param name the name without its leading slash
     */
    public PdfName(String name) {
        // name must not be null, since equals and hashCode call methods on it.
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // Case matters: AHx and AHX would be different names.
        return obj instanceof PdfName && ((PdfName)obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

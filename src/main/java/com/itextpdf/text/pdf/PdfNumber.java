/*
 * Holds one fixed int; decodePredictor reads its settings through intValue.
 */
package com.itextpdf.text.pdf;

/**
 * A PDF integer.
 */
public class PdfNumber extends PdfObject {

    private final int value;

    public PdfNumber(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}

/*
 * Wraps one fixed boolean; PdfDictionary.getAsBoolean hands it out.
 */
package com.itextpdf.text.pdf;

/**
 * A PDF boolean.
 */
public class PdfBoolean extends PdfObject {

    private final boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }
}

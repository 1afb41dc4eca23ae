package com.itextpdf.text.exceptions;

import java.io.IOException;

/**
 * Thrown when a PDF uses something this library cannot handle.
 */
public class UnsupportedPdfException extends IOException {

    /**
     * Any handler of IOException also catches this.
     */
    public UnsupportedPdfException(String message) {
        super(message);
    }
}

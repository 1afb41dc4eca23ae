package com.itextpdf.text.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * A PDF dictionary: values keyed by names.
 */
public class PdfDictionary extends PdfObject {

    /**
     * Lookups rely on PdfName equality by text, so a new PdfName with the same text finds the
     * entry.
     */
    private final Map<PdfName, PdfObject> map = new HashMap<PdfName, PdfObject>();

    /**
     * Stores a value under a key, replacing any earlier one.
     */
    public void put(PdfName key, PdfObject value) {
        map.put(key, value);
    }

    /**
     * @return the value stored under the key, or null
     */
    public PdfObject get(PdfName key) {
        return map.get(key);
    }

    /**
     * @return the value stored under the key if it is a number, otherwise null
     */
    public PdfNumber getAsNumber(PdfName key) {
        PdfObject obj = get(key);
        // A value of another type gives null, just as a missing key does.
        return obj instanceof PdfNumber ? (PdfNumber)obj : null;
    }

    /**
     * @return the value stored under the key if it is a boolean, otherwise null
     */
    public PdfBoolean getAsBoolean(PdfName key) {
        PdfObject obj = get(key);
        return obj instanceof PdfBoolean ? (PdfBoolean)obj : null;
    }
}

package com.itextpdf.text.pdf;

/**
 * Base class of the PDF values a stream filter reads from its dictionaries.
 */
public abstract class PdfObject {
}

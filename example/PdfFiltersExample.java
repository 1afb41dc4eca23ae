/*
 * Decodes four small byte streams, one each for ASCIIHexDecode, ASCII85Decode, FlateDecode and
 * RunLengthDecode. It looks up each filter name in the default handler map and prints the decoded
 * bytes as ISO-8859-1 text. The Flate input is compressed at run time with a Deflater.
 */
import com.itextpdf.text.pdf.FilterHandlers;
import com.itextpdf.text.pdf.PdfName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Decodes a few PDF streams through the default filter handlers and prints the text they hold.
 */
public class PdfFiltersExample {

    @Test
    public void decodeStreams() throws IOException {
        Map<PdfName, FilterHandlers.FilterHandler> handlers = FilterHandlers.getDefaultFilterHandlers();

        Deflater deflater = new Deflater();
        deflater.setInput(ascii("Hello from FlateDecode"));
        deflater.finish();
        byte[] flate = new byte[64];
        // deflate returns the number of compressed bytes written, and copyOf trims the 64-byte
        // buffer to that length.
        flate = Arrays.copyOf(flate, deflater.deflate(flate));

        Object[][] streams = {
            {PdfName.ASCIIHEXDECODE, ascii("48656C6C6F2066726F6D2041534349494865784465636F6465>")},
            {PdfName.ASCII85DECODE, ascii("87cURD_*#CBl%m&EcWB~>")},
            {PdfName.FLATEDECODE, flate},
            {PdfName.RUNLENGTHDECODE, new byte[] {4, 'R', 'u', 'n', ':', ' ', -2, 'z', (byte)128}},
        };
        for (Object[] s : streams) {
            PdfName filter = (PdfName)s[0];
            // handlers.get gives null for a name with no handler, so each name here must be one
            // the default map holds.
            byte[] out = handlers.get(filter).decode((byte[])s[1], filter, null, null);
            System.out.println(new String(out, StandardCharsets.ISO_8859_1));
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}

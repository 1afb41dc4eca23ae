package com.itextpdf.text.error_messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Looks up the text of error messages by key in messages.properties, which sits next to this
 * class.
 */
public final class MessageLocalization {

    private static final Properties MESSAGES = new Properties();

    static {
        // Loaded once, when the class initializes.
        try (InputStream in = MessageLocalization.class.getResourceAsStream("messages.properties")) {
            MESSAGES.load(in);
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped and
            // the class then fails to initialize.
            throw new UncheckedIOException(e);
        }
    }

    private MessageLocalization() {
    }

    /**
     * @param key the message key
     * @return the message text, or the key itself when the file has no entry for it
     */
    public static String getComposedMessage(String key) {
        // A missing key comes back unchanged, never as null.
        return MESSAGES.getProperty(key, key);
    }
}

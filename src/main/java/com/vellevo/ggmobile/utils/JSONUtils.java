package com.vellevo.ggmobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Use to do actions about JSON.
 */
public class JSONUtils {

    /**
     * Convert a given stream into a string.
     * @param is InputStream to convert.
     * @return A JSON string, null if transformation has failed.
     */
    public static String convertJSONtoString(final InputStream is) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String r = null;
        int next = 0;
        try {
            // Reads one byte at a time, so large streams are slow without a buffered stream.
            next = is.read();
            while (next != -1) {
                baos.write(next);
                next = is.read();
            }
            is.close();
            // Decodes with the platform default charset.
            r = baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }

        // Null on a read failure; the stream is then closed.
        return r;
    }
}

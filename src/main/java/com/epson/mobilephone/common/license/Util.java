/*
 * Reads a whole stream or raw resource into a String. The raw-resource reader always closes its
 * stream and returns an empty string if reading fails.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

    /**
     * Copies the stream in blocks of up to 1024 bytes until read returns -1, then decodes with the
     * platform default charset. The stream is left open for the caller.
     */
    public static String getStringFromInputStream(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int size;
        while ((size = stream.read(buf)) != -1) {
            baos.write(buf, 0, size);
        }
        return baos.toString();
    }

    public static String getStringFromRawResource(Context context, int id) {
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(id);
        String text;
        try {
            text = getStringFromInputStream(is);
        } catch (IOException e) {
            // A read failure gives an empty string rather than an exception. Errors while closing
            // are ignored.
            text = "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return text;
    }
}

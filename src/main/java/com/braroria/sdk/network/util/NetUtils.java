package com.braroria.sdk.network.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NetUtils {
    private NetUtils() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Reads the stream to its end as UTF-8; a read error keeps what was read so far.
     */
    public static String convertStreamToString(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            // The stream is not closed here; the caller owns it.
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed read returns the partial body rather than throwing.
            e.printStackTrace();
        }
        // Bytes are decoded once at the end, so a UTF-8 character split across two 4096-byte reads
        // stays whole.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}

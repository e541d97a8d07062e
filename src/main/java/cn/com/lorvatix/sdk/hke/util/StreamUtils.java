/*
 * Byte-stream helpers for copying streams and reading whole streams or files into memory.
 */
package cn.com.lorvatix.sdk.hke.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        // Reads in 4096-byte chunks until read returns 0 or less. Neither stream is closed or
        // flushed here.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Does not close the input stream, which stays owned by the caller, while readFileBytes closes
     * the stream it opens itself.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
            return out.toByteArray();
        } finally {
            closeQuietly(out);
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return readAllBytes(in);
        } finally {
            // The finally block closes the file even when reading throws.
            in.close();
        }
    }

}

/*
 * Gives a per-installation id that is stored in the app's files dir, so it lasts until that file
 * is deleted.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The id of this installation: a UUID written once to a file in the app's files dir, and read back
 * from it after that.
 */
public final class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * synchronized so that two threads making the first call cannot both create and write the
     * file.
     */
    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                try {
                    out.write(UUID.randomUUID().toString().getBytes());
                } finally {
                    StreamUtils.closeQuietly(out);
                }
            }
            // The id is read back even just after it was written, so every call returns the file's
            // contents, decoded with the platform's default charset.
            return new String(StreamUtils.readFileBytes(installation));
        } catch (IOException e) {
            // I/O failures become unchecked, so callers get a RuntimeException instead of an id.
            throw new RuntimeException(e);
        }
    }
}

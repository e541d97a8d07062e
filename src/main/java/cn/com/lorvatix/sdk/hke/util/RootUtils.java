/*
 * Checks for signs of a rooted device by looking at the build tags and common su locations.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.os.Build;

import java.io.File;

public final class RootUtils {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"
    };

    /**
     * A build signed with test keys, or an su binary in one of the usual places, counts as rooted.
     */
    public static boolean isRooted() {
        // The null check keeps a build with no tags from throwing; any tag string containing
        // "test-keys" counts.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // The first path that exists ends the search with true.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

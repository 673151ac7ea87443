/*
 * Reports root when the build tags contain test-keys, or when an su file exists at any of a fixed
 * set of paths. The tag check runs first and needs no file access.
 */
package jalvirex.websdk;

import android.os.Build;

import java.io.File;

/**
 * Root 检测：常见路径上存在 su，或系统由 test-keys 签名。
 */
public class RootCheck {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/su/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su"
    };

    public static boolean isRoot() {
        String tags = Build.TAGS;
        // A null Build.TAGS counts as no test-keys and falls through to the path checks.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

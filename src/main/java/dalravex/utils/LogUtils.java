/*
 * Wraps android.util.Log under one fixed tag for info, debug, error and warning messages. Every
 * message is dropped while the static isDebug flag is false, its default.
 */
package dalravex.utils;

import android.util.Log;

/**
 * SDK 日志，isDebug 为 true 时输出（IDCardManager.isDebug 设置）。
 */
public class LogUtils {

    private static final String TAG = "dalravex";

    /**
     * Public and mutable, and read on each call, so changing it switches logging for all callers
     * at once.
     */
    public static boolean isDebug = false;

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(TAG, msg);
        }
    }
}

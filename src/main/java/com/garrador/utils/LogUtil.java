/*
 * Filters log calls against a minimum android.util.Log level held in one static field, which stays
 * at ERROR until init runs. Non-debuggable builds never go below ERROR: init(context, Log.INFO) on
 * a release build keeps level 6, so i() prints nothing.
 */
package com.garrador.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * 日志：init 给出最低输出级别（android.util.Log 的级别，0 为全部）；非调试包只输出错误。
 */
public final class LogUtil {

    private static int level = Log.ERROR;

    private LogUtil() {
    }

    public static void init(Context context, int minLevel) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        level = debuggable ? minLevel : Math.max(minLevel, Log.ERROR);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}

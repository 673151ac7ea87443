/*
 * Writes messages to Android Log under one fixed tag at info, debug or error level, but only while
 * BankManager's singleton reports logging as enabled; the flag is checked again on every call.
 */
package dalravex.bankcard;

import android.util.Log;

/**
 * SDK 日志，BankManager.setUseLog(true) 时输出
 */
class DebugLog {

    private static final String TAG = "BankCardSDK";

    static void i(String msg) {
        if (BankManager.getInstance().isUseLog()) {
            Log.i(TAG, msg);
        }
    }

    static void d(String msg) {
        if (BankManager.getInstance().isUseLog()) {
            Log.d(TAG, msg);
        }
    }

    static void e(String msg) {
        if (BankManager.getInstance().isUseLog()) {
            Log.e(TAG, msg);
        }
    }
}

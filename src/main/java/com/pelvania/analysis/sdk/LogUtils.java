/*
 * Thin wrappers over android.util.Log under the tag CCTVAgent. Every call reads
 * Config.DEBUG_ENABLED again, so turning debug on or off takes effect at the next log line.
 */
package com.pelvania.analysis.sdk;

import android.util.Log;

/**
 * SDK 日志，只在 CCTVAgent.setDebug(true) 后输出
 */
final class LogUtils {

    private static final String TAG = "CCTVAgent";

    public static void i(String msg) {
        if (Config.DEBUG_ENABLED)
            Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (Config.DEBUG_ENABLED)
            Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        if (Config.DEBUG_ENABLED)
            Log.e(TAG, e.toString(), e);
    }

    public static void e(String msg, Throwable e) {
        if (Config.DEBUG_ENABLED)
            Log.e(TAG, msg, e);
    }
}

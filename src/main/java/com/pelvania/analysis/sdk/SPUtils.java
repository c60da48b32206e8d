/*
 * Keeps longs in the SDK's private preferences file. A missing key reads as 0, and clear removes
 * every key in that file.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的 SharedPreferences（Config.CTVIT_SHARED_PREFERENCES）
 */
final class SPUtils {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(Config.CTVIT_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously, so the value is saved before this method returns.
     */
    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return get(context).getLong(key, 0);
    }

    public static void clear(Context context) {
        get(context).edit().clear().commit();
    }
}

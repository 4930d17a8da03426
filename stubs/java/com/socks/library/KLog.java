/* Stand-in for the KLog logging library (not served): writes to android.util.Log. */
package com.socks.library;

import android.util.Log;

public class KLog {

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    public static void json(String tag, String json) {
        Log.d(tag, json);
    }

    private static String join(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part)).append(' ');
        }
        return text.toString().trim();
    }
}

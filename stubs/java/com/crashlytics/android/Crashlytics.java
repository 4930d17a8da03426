/* Stand-in for Crashlytics (a crash-reporting service that cannot be reached): reports go to the log. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "reported", throwable);
    }
}

/* Stand-in for AdMob's initialisation (an ad service; no ad network here): it only logs. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialized for " + appId);
    }
}

/* Stand-in for AdMob's ad listener: the ad service calls onAdClosed when an ad is closed. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}

/* Stand-in for AdMob's interstitial ad (an ad service; no ad network here): it only logs. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "interstitial ad requested for " + adUnitId);
    }

    /**
     * This only logs, unlike AdMob, which displays the loaded ad and later calls onAdClosed.
     */
    public void show() {
        Log.i("InterstitialAd", "interstitial ad shown for " + adUnitId);
    }
}

/*
 * Application subclass that sets up process-wide services at startup and exposes them through
 * static getters. onCreate reads the API host and a version string from Firebase Remote Config,
 * with a resource and a literal as fallbacks. It then initializes Branch, fonts, AdMob, Analytics
 * and Crashlytics, and prepares an interstitial ad whose close listener waits four minutes before
 * calling show again. The static fields are filled only in onCreate, so getContext, getSharedPref,
 * getMecheresha and getMeleyo return null before the Application is created.
 */
package com.torbetra.noticias.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.CountDownTimer;
import android.util.Base64;

import com.torbetra.noticias.R;
import com.torbetra.noticias.ts_util.Consts;
import com.torbetra.noticias.ts_util.QulfHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.socks.library.KLog;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class WApp extends Application {
    private static WApp appContext;
    public static FirebaseAnalytics mFirebaseAnalytics;
    private static String mecheresha;
    public static String TAG = "ZTAG";
    public static String cHash;
    public static InterstitialAd zInterstitialAd;
    private static boolean fulfilledToAdShow = true;
    /**
     * 240000 ms is four minutes, the wait between an ad closing and the next show call.
     */
    private final long interstitialInterval = 240000;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static String meleyo;


    @Override
    public void onCreate() {
        super.onCreate();
        // initiate firebase remote-config
        mFirebaseRemoteConfig= FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Values from the rcd XML resource apply until a fetched config is activated; no fetch is
        // started here, so the reads below return defaults or previously activated values.
        mFirebaseRemoteConfig.setDefaults(R.xml.rcd);
        meleyo = "1.5";
        // The resource host is only a fallback for the try block below; if a Remote Config read
        // throws, any assignment not yet reached keeps its earlier value.
        mecheresha = getApplicationContext().getResources().getString(R.string.api_host);
        try {
            mecheresha = mFirebaseRemoteConfig.getString(Consts.MECHERESHA_RC);
            KLog.d(TAG, "Mecheresha = " + mecheresha);
            meleyo = mFirebaseRemoteConfig.getString(Consts.MELEYO_RC);
        } catch (Exception e){
            KLog.e(TAG, e);
        }
        Branch.getAutoInstance(this);
        appContext = this;
        // Called here so cHash is cached before the AdMob call below passes it to
        // QulfHelper.decode as the second argument.
        getCertHash();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        MobileAds.initialize(getApplicationContext(), QulfHelper.decode(getString(R.string.admob_metawoqya), getCertHash()));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // setting Google interstitial add and its parameters
        zInterstitialAd = new InterstitialAd(this);
        zInterstitialAd.setAdUnitId(getResources().getString(R.string.zinterstitial_ad_unit_id));
        zInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                // Clearing the flag makes timeFulfilled report false until the timer finishes; a
                // new ad is requested at once so it can load during the wait.
                fulfilledToAdShow = false;
                requestNewInterstitial();
                new CountDownTimer(interstitialInterval, 1000){
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // millisUntilFinished is the time left until the ad shows
                    }
                    @Override
                    public void onFinish() {
                        fulfilledToAdShow = true;
                        zInterstitialAd.show();
                    }
                }.start();
            }
        });
        initSharedPref();
        Fabric.with(this, new Crashlytics());
    }

    public static Context getContext(){
        return appContext;
    }

    private static SharedPreferences sharedPref;
    private static NotificationManager notificationManager;

    public static NotificationManager getNotificationManager(Context context) {
        // Fetched once from the first caller's context and reused on every later call.
        if(notificationManager == null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
    private void initSharedPref(){
        // Private preferences file returned by getSharedPref; it stays null until onCreate runs
        // this.
        sharedPref   = this.getSharedPreferences("wlo", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPref(){
        return sharedPref;
    }

    //interstitial ad
    public static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        zInterstitialAd.loadAd(adRequest);
    }

    // checking if ad is ready to be shown
    public static boolean timeFulfilled(){
        return fulfilledToAdShow;
    }

    public String getCertHash(){
        // Computed once per process and cached in the static field; on failure the exception goes
        // to Crashlytics and null is returned, so the next call tries again.
        if(cHash == null) {
            // get cert hash
            try {
                PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
                // Each signature is SHA-hashed and Base64-encoded, where DEFAULT appends a
                // newline; with several signatures only the last one's value is kept.
                for (Signature signature : info.signatures) {
                    MessageDigest md;
                    md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    cHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    KLog.d("ZTAG", cHash);
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                Crashlytics.logException(e);
            }
        }
        return cHash;
    }
    // getters
    public static String getMecheresha(){
        return mecheresha;
    }

    public static String getMeleyo() {
        return meleyo;
    }
}

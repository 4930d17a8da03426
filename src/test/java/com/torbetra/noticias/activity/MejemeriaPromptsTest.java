/*
 * Tests Mejemeria's menu, its rating and update prompts, when remote config values take effect,
 * and the interstitial ad timing, under Robolectric. resumeWithViewCount writes a view count into
 * WApp's shared preferences, clears the recorded dialogs and launches the activity, returning the
 * dialog that launch showed or null. Tests set what the config service answers through
 * FirebaseRemoteConfig.setServiceValues; the @After step sets that to empty, then fetches and
 * activates it so no value carries into the next test. restartApp reruns WApp.onCreate, the point
 * where the app reads the activated config again.
 */
package com.torbetra.noticias.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.torbetra.noticias.Backend;
import com.torbetra.noticias.R;
import com.torbetra.noticias.app.WApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MejemeriaPromptsTest extends Backend {
    /**
     * The store page that the rate action, the rating prompt's OK and the update prompt's OK all
     * open.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.torbetra.noticias";

    @After
    public void serviceForgetsItsValues() {
        FirebaseRemoteConfig.setServiceValues(Collections.<String, String>emptyMap());
        // A zero cache expiry makes the fetch take the emptied values now, and activateFetched
        // makes them current.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    static Dialog resumeWithViewCount(int count) {
        // commit writes at once, so the launch reads this count.
        WApp.getSharedPref().edit().putInt("mejemeryaViewCount", count).commit();
        // Cleared so getLatestDialog gives null when the launch shows no dialog.
        ShadowDialog.reset();
        MejemeriaTest.launch();
        return ShadowDialog.getLatestDialog();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** The next start of the app: WApp reads the remote config again. */
    static void restartApp() {
        ((WApp) RuntimeEnvironment.getApplication()).onCreate();
    }

    @Test
    public void menuShowsAboutWithContactMailAndRateOpensTheStore() {
        Mejemeria activity = MejemeriaTest.launch();
        Toolbar toolbar = activity.findViewById(R.id.appbar_ma);
        // performIdentifierAction runs the item's action as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.aboutAction, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("v1.5.c10", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
        TextView contact = about.findViewById(R.id.aboutContactUs);
        assertEquals(activity.getString(R.string.contact_us), contact.getText().toString());
        contact.performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@wulo-api.example", mail.getDataString());
        assertEquals("Comment", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The contact tap logs an analytics event, read back from ShadowLog.
        assertTrue(logged("FirebaseAnalytics", "menu_contact_us_clicked"));

        toolbar.getMenu().performIdentifierAction(R.id.rateAction, 0);
        assertEquals(STORE, nextStarted().getDataString());
    }

    @Test
    public void everyFourthViewAsksForARatingUntilOkIsPressed() {
        // A count of 4 brings up the rating prompt; OK opens the store and records userCommented,
        // after which 8 asks nothing, and an odd count such as 3 never asks.
        AlertDialog rating = (AlertDialog) resumeWithViewCount(4);
        assertTrue(rating.isShowing());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE, nextStarted().getDataString());
        assertTrue(WApp.getSharedPref().getBoolean("userCommented", false));
        assertNull("a fourth view after OK asks nothing", resumeWithViewCount(8));
        assertNull("an odd view asks nothing", resumeWithViewCount(3));
    }

    @Test
    public void remoteConfigIsFetchedOnResumeAndActivatedOnDestroy() {
        FirebaseRemoteConfig.setServiceValues(Collections.singletonMap("meleyo", "1.6"));
        ActivityController<Mejemeria> controller = Robolectric.buildActivity(Mejemeria.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A value fetched during resume stays inactive until onDestroy, so the old value 1.5 is
        // still read.
        assertEquals("fetched values wait for onDestroy", "1.5", FirebaseRemoteConfig.getInstance().getString("meleyo"));
        controller.pause().stop().destroy();
        assertEquals("1.6", FirebaseRemoteConfig.getInstance().getString("meleyo"));
        // WApp keeps the value it read at start until the app starts again.
        assertEquals("1.5", WApp.getMeleyo());
        restartApp();
        assertEquals("1.6", WApp.getMeleyo());
    }

    @Test
    public void everySecondViewOffersANewerVersion() {
        FirebaseRemoteConfig.setServiceValues(Collections.singletonMap("meleyo", "1.6"));
        Robolectric.buildActivity(Mejemeria.class).setup().pause().stop().destroy();
        restartApp();
        // A count of 2 with a newer version brings up the update prompt showing that version;
        // declining shows a toast, and at count 6 accepting opens the store.
        AlertDialog update = (AlertDialog) resumeWithViewCount(2);
        assertEquals("v1.6", ((TextView) update.findViewById(R.id.updateAppVersion)).getText().toString());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u12a0\u1265\u123d\u122d!", ShadowToast.getTextOfLatestToast());
        update = (AlertDialog) resumeWithViewCount(6);
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE, nextStarted().getDataString());
    }

    @Test
    public void sameOrUnreadableVersionOffersNothing() {
        // With no newer version, and with a version string that is not a number, count 2 asks
        // nothing.
        assertNull(resumeWithViewCount(2));
        FirebaseRemoteConfig.setServiceValues(Collections.singletonMap("meleyo", "new"));
        Robolectric.buildActivity(Mejemeria.class).setup().pause().stop().destroy();
        restartApp();
        assertNull(resumeWithViewCount(2));
    }

    @Test
    public void closedInterstitialIsReloadedAndShownAgainAfterFourMinutes() {
        // Closing the ad resets the timer and requests a new ad.
        WApp.zInterstitialAd.getAdListener().onAdClosed();
        assertFalse(WApp.timeFulfilled());
        assertTrue(logged("InterstitialAd", "requested"));
        // Four minutes is 240 s: at 239 s the time is not yet up, at 241 s it is and the ad is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(239));
        assertFalse(WApp.timeFulfilled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(WApp.timeFulfilled());
        assertTrue(logged("InterstitialAd", "shown"));
    }
}

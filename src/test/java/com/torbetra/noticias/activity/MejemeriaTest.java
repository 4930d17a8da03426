/*
 * Tests how the main activity turns the server's category list into tabs, how long it reuses that
 * list from the private file kfloch, and how a failed or unreadable load shows a retry view.
 * launch starts the activity from the package's launch intent. tabsShown waits until the tab strip
 * has at least one tab, because the categories may arrive after setup returns. Each test takes a
 * Backend.seen count first and compares against it, so the checks hold whatever earlier tests
 * requested.
 */
package com.torbetra.noticias.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.torbetra.noticias.Backend;
import com.torbetra.noticias.R;
import com.torbetra.noticias.app.WApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MejemeriaTest extends Backend {
    /**
     * The request line that Backend.seen counts for the category list download.
     */
    static final String KFL = "GET /_ah/api/wulo/v2/kfl";

    /** WApp is up; Mejemeria starts from the launcher's intent, as the host starts it. */
    public static Mejemeria launch() {
        return Robolectric.buildActivity(Mejemeria.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torbetra.noticias")).setup().get();
    }

    static TabLayout tabsShown(Mejemeria activity) throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tab_layout_ma);
        Backend.waitFor(() -> tabs.getTabCount() > 0);
        return tabs;
    }

    @Test
    public void categoriesBecomeTabsInServerOrderAndAreReadFromTheFileForAWeek() throws Exception {
        int requests = Backend.seen(KFL);
        Mejemeria activity = launch();
        TabLayout tabs = tabsShown(activity);
        String[] names = {"ፖለቲካ", "ስፖርት", "ኢኮኖሚ", "ባህል"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText());
        }
        assertEquals(requests + 1, Backend.seen(KFL));
        assertTrue(activity.getFileStreamPath("kfloch").exists());
        SharedPreferences prefs = WApp.getSharedPref();
        long now = System.currentTimeMillis() / 1000;
        // The stored update time is in seconds, so a value within 120 s of now means this launch
        // wrote it.
        assertTrue(Math.abs(now - prefs.getLong("kflochLastUpdate", -1)) < 120);

        // Six days old, so the second launch must read the file and send no request.
        prefs.edit().putLong("kflochLastUpdate", now - 6 * 24 * 3600).commit();
        assertEquals(names[3], tabsShown(launch()).getTabAt(3).getText());
        assertEquals("a start within a week reads the file", requests + 1, Backend.seen(KFL));

        // A week plus 60 s old, so this launch must download again. The limit therefore lies
        // between these two ages.
        prefs.edit().putLong("kflochLastUpdate", now - 7 * 24 * 3600 - 60).commit();
        tabsShown(launch());
        assertEquals("a start after a week downloads again", requests + 2, Backend.seen(KFL));
    }

    @Test
    public void failedLoadShowsRetryAndCountsNoViewUntilRetrySucceeds() throws Exception {
        Mejemeria activity;
        View retryView;
        // With the backend stopped, the first load fails, so the retry view must show and the
        // pager must stay hidden. Restarting the backend in finally keeps later tests working even
        // if an assert fails.
        Backend.stop();
        try {
            activity = launch();
            retryView = activity.findViewById(R.id.mejemerya_kftet);
            Backend.waitFor(() -> retryView.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.viewpager_ma).getVisibility());
            // The view count key is not written while the load has failed.
            assertFalse(WApp.getSharedPref().contains("mejemeryaViewCount"));
        } finally {
            Backend.start();
        }
        retryView.findViewById(R.id.retry).performClick();
        assertEquals(4, tabsShown(activity).getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager_ma).getVisibility());
        assertEquals(View.GONE, retryView.getVisibility());
        assertEquals(2, WApp.getSharedPref().getInt("mejemeryaViewCount", -1));

        // Overwrites kfloch with cut-off JSON so the next launch cannot parse it. The retry then
        // has to download, which gives four tabs again.
        try (FileOutputStream out = activity.openFileOutput("kfloch", Context.MODE_PRIVATE)) {
            out.write("{\"kfloch\":[{\"key\"".getBytes("UTF-8"));
        }
        Mejemeria unreadable = launch();
        View retry = unreadable.findViewById(R.id.mejemerya_kftet);
        Backend.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        retry.findViewById(R.id.retry).performClick();
        assertEquals("an unreadable file is downloaded again", 4, tabsShown(unreadable).getTabCount());
    }
}

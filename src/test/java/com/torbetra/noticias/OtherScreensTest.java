/*
 * Robolectric tests of the category and article list screens, the drawer adapter and the WApi
 * calls, all answered by the local server that Backend runs. show hosts a fragment in a bare
 * activity and keeps the main looper running until the fragment's progress view is GONE, which
 * marks the end of its load; text reads a TextView. Tests that stop the server or point it at
 * another data directory put it back in finally blocks, so the tests after them see the usual
 * data.
 */
package com.torbetra.noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetra.noticias.activity.ZenaWebView;
import com.torbetra.noticias.adapter.MainDrawerListAdapter;
import com.torbetra.noticias.fragment.ZenochFragment;
import com.torbetra.noticias.model.Metatfoch;
import com.torbetra.noticias.ts_util.WApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends Backend {

    /** Adds the fragment to an activity, as its caller would, and waits for its load to end. */
    static View show(Fragment fragment, int progressId) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow makes the fragment's view exist before waitFor starts reading its progress
        // view.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // waitFor runs the main looper in 25 ms steps so the load's result is delivered, and fails
        // with an AssertionError after 400 rounds.
        Backend.waitFor(() -> fragment.getView().findViewById(progressId).getVisibility() == View.GONE);
        return fragment.getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesScreenListsEnglishNames() throws Exception {
        ListView list = show(new YeKflochActivity(), R.id.kfl_list_progress).findViewById(R.id.kfl_list);
        // The server's data holds four categories; rows 0 and 3 must show the English names.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Politics", text(list.getAdapter().getView(0, null, list), R.id.kfl_title));
        assertEquals("Culture", text(list.getAdapter().getView(3, null, list), R.id.kfl_title));
    }

    @Test
    public void articlesScreenShowsRowsAndOpensTheTappedOne() throws Exception {
        ListView list = show(new ZenochFragment(), R.id.zena_list_progress).findViewById(R.id.zena_list);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Legacy story 1", text(row, R.id.zena_row_title));
        assertEquals("ሪፖርተር", text(row, R.id.zena_row_source));
        // The posting time is shown as relative text, so only its opening character is fixed.
        assertTrue(text(row, R.id.zena_row_post_dt).startsWith("ከ"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.zena_row_pic).getVisibility());
        // Row 0 has a picture link and shows the picture view; row 2 has none and hides it.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.zena_row_pic).getVisibility());

        // Position 1 picks the item, so the opened URL is the second story's even though the view
        // passed is row 0's.
        list.performItemClick(row, 1, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://news-backend.example/story/2", started.getStringExtra("url"));
        // Starting ZenaWebView with the captured intent checks that the URL reaches its WebView's
        // loadUrl.
        ZenaWebView page = Robolectric.buildActivity(ZenaWebView.class, started).setup().get();
        assertEquals("https://news-backend.example/story/2",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.zena_webview)).getLastLoadedUrl());
    }

    @Test
    public void screensShowTheirErrorWhenTheServerIsDown() throws Exception {
        // stop ends the server process; the finally block restarts it, since start returns early
        // only when the port answers.
        Backend.stop();
        try {
            View categories = show(new YeKflochActivity(), R.id.kfl_list_progress);
            // With the server down the load fails, so the category list hides and its error view
            // shows.
            assertEquals(View.GONE, categories.findViewById(R.id.kfl_list).getVisibility());
            assertEquals(View.VISIBLE, categories.findViewById(R.id.kfl_fetch_error).getVisibility());
            View articles = show(new ZenochFragment(), R.id.zena_list_progress);
            assertEquals(View.GONE, articles.findViewById(R.id.zena_list).getVisibility());
            assertEquals("No Connection.", text(articles, R.id.zena_list_error_msg));
        } finally {
            Backend.start();
        }
    }

    @Test
    public void screensShowTheirErrorOnAnAnswerWithoutTheirList() throws Exception {
        String dir = System.getProperty("stub.server.dir");
        // Builds a data directory whose news.json is an empty object, so the server answers but
        // without any list.
        Path empty = Files.createTempDirectory("stubs");
        Files.createDirectories(empty.resolve("data"));
        Files.write(empty.resolve("data/news.json"), "{}".getBytes("UTF-8"));
        // The server's server.p12 file is copied along so only the data differs.
        Files.copy(Paths.get(dir, "server.p12"), empty.resolve("server.p12"));
        // Stopped before the directory changes, because start does nothing while the old server
        // still answers.
        Backend.stop();
        System.setProperty("stub.server.dir", empty.toString());
        try {
            Backend.start();
            View categories = show(new YeKflochActivity(), R.id.kfl_list_progress);
            assertEquals(View.VISIBLE, categories.findViewById(R.id.kfl_fetch_error).getVisibility());
            assertEquals("No Connection.", text(show(new ZenochFragment(), R.id.zena_list_progress), R.id.zena_list_error_msg));
        } finally {
            Backend.stop();
            // Restores the original directory before restarting so later tests get the usual data.
            System.setProperty("stub.server.dir", dir);
            Backend.start();
        }
    }

    @Test
    public void screensLeftBeforeTheirAnswerCameStayQuiet() throws Exception {
        // Counts the article-list requests so far; exactly one more must follow.
        int requests = Backend.seen("GET /_ah/api/wuloApi/v1/zena");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fragment categories = new YeKflochActivity();
        Fragment articles = new ZenochFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, categories).add(android.R.id.content, articles).commitNow();
        // Both fragments are removed before their answers can arrive.
        activity.getFragmentManager().beginTransaction().remove(categories).remove(articles).commitNow();
        // Waits for the AsyncTask pool to drain; idle then delivers the finished tasks' results to
        // the detached fragments, and the test passes only if nothing throws.
        backgroundTasksEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests + 1, Backend.seen("GET /_ah/api/wuloApi/v1/zena"));
    }

    @Test
    public void drawerAdapterMakesARowPerNameAndReusesItsHolder() {
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        MainDrawerListAdapter adapter = new MainDrawerListAdapter(RuntimeEnvironment.getApplication(), new String[] {"Home", "About"});
        View row = adapter.getView(0, null, parent);
        assertEquals("Home", text(row, R.id.mdl_item_name));
        Object holder = row.getTag();
        // Passing the row back as convertView must return that same view with its holder kept in
        // the tag, rebound to the second name.
        assertSame(row, adapter.getView(1, row, parent));
        assertSame(holder, row.getTag());
        assertEquals("About", text(row, R.id.mdl_item_name));
    }

    @Test
    public void apiCallsWithoutACallerAnswerFromTheServer() throws Exception {
        // Calls WApi directly, with no screen involved.
        assertEquals(4, WApi.getWanaWanaZ().getZenaList().size());
        assertEquals("sport", WApi.getKfloch().getKfloch().get(1).getKey());
        Metatfoch first = WApi.getmetatfochBeKfl("politika");
        assertEquals(10, first.getMetatfoch().size());
        // Each page returns the token that asks for the next one; the politics category gives 10,
        // then a page starting with item 13, then a last page of 3 with no token.
        Metatfoch second = WApi.getmetatfochBeKflEnaBeXequami("politika", first.getQexayunXequami());
        assertEquals("ፖለቲካ ዜና 13", second.getMetatfoch().get(0).getTitle());
        Metatfoch last = WApi.getmetatfochBeKflEnaBeXequami("politika", second.getQexayunXequami());
        assertEquals(3, last.getMetatfoch().size());
        assertNull("the last page has no token", last.getQexayunXequami());
        // The sport category fits on one page, so it comes with no token.
        Metatfoch only = WApi.getmetatfochBeKfl("sport");
        assertEquals(4, only.getMetatfoch().size());
        assertNull(only.getQexayunXequami());
        // The server answers this token with 404, which the call turns into null.
        assertNull("a 404 gives null", WApi.getmetatfochBeKflEnaBeXequami("politika", "pol-01"));
        assertTrue(WApi.getMetatfochBeKflEnaBeXequamiJsonString("politika", "pol-04").contains("ፖለቲካ ዜና 3"));
        assertTrue(WApi.getMetatfochBeKflEnaBeQenJsonString("sport", "0").contains("ስፖርት ዜና 4"));
        // bookmarkMetatf returns the HTTP status, and the server logs each bookmark it receives.
        assertEquals(200, WApi.bookmarkMetatf("spo-03"));
        assertTrue(Backend.log().contains("bookmark received: spo-03"));
        assertEquals(404, WApi.bookmarkMetatf("missing"));
    }
}

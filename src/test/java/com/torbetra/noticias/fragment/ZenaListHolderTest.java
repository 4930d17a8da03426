/*
 * Tests each category tab's article list: newest-first cards, a per-category cache file with a
 * "-metatfochLastUpdate" time in seconds, refresh of a stale cache, paging with the more button,
 * empty and error states, and opening an article. tab selects a pager page and waits for that
 * fragment's view. cards waits for an exact item count and a stopped spinner. card binds a fresh
 * holder so any position can be read. cache plants a file and its age before launch, which is how
 * a test chooses between reading the cache and fetching.
 */
package com.torbetra.noticias.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetra.noticias.Backend;
import com.torbetra.noticias.R;
import com.torbetra.noticias.activity.Mejemeria;
import com.torbetra.noticias.activity.MejemeriaTest;
import com.torbetra.noticias.activity.MetatfWebView;
import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.ts_util.WApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ZenaListHolderTest extends Backend {
    /**
     * The prefix of the per-category request line. Tests append the category key and then a &qen=
     * or &xequami= parameter.
     */
    static final String METATF = "GET /_ah/api/wulo/v2/metatf?kfl_key=";
    /**
     * One cached article whose added_datetime is filled in by String.format, so each test sets how
     * new the cache's newest article is.
     */
    static final String OLD_ARTICLE = "{\"metatfoch\":[{\"title\":\"Old\",\"link\":\"https://wulo-api.example/n/old\","
            + "\"img_link\":\"\",\"mnch_names\":[\"old\",\"ምንጭ\"],\"pub_datetime\":\"2026-11-01T00:00:00\","
            + "\"added_datetime\":\"%s\"}]}";

    static View tab(Mejemeria activity, int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.viewpager_ma);
        Backend.waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(position);
        Backend.waitFor(() -> ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView() != null);
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    static RecyclerView cards(View tab, int count) throws Exception {
        RecyclerView list = tab.findViewById(R.id.recycler_view_mf);
        // Waiting for the spinner as well means any refresh under way has finished before the list
        // is read.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && !((SwipeRefreshLayout) tab.findViewById(R.id.refresh_lo_mf)).isRefreshing());
        return list;
    }

    @SuppressWarnings("unchecked")
    static View card(RecyclerView list, int position) {
        // Builds and binds a new holder instead of reading a child view, so positions off screen
        // can be checked. View type 0 is used for every row.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void cache(String kflKey, String json, long ageSeconds) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(kflKey, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
        // Stores the cache time as now minus ageSeconds, in seconds, under the same key that the
        // assert further down reads back.
        WApp.getSharedPref().edit().putLong(kflKey + "-metatfochLastUpdate", System.currentTimeMillis() / 1000 - ageSeconds).commit();
    }

    static long qenTime(String added) throws Exception {
        // Parses in the JVM's default time zone and returns seconds. The expected qen is this
        // value plus 6000.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(added).getTime() / 1000;
    }

    static void scrollToBottom(RecyclerView list) {
        // Scrolls far past the end, then idles the main looper so that the scroll callbacks which
        // show the more footer run before the check.
        list.scrollBy(0, 100000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void tabShowsCardsNewestFirstAndCachesThem() throws Exception {
        int requests = Backend.seen(METATF + "politika");
        Mejemeria activity = MejemeriaTest.launch();
        RecyclerView list = cards(tab(activity, 0), 10);
        assertEquals(requests + 1, Backend.seen(METATF + "politika"));
        View first = card(list, 0);
        assertEquals("ፖለቲካ ዜና 23", text(first, R.id.zena_row_title));
        assertEquals("ፋና", text(first, R.id.zena_row_source));
        assertTrue(text(first, R.id.zena_row_post_dt).matches("ከ\\d+ ቀን በፊት"));
        assertEquals("ፖለቲካ ዜና 22", text(card(list, 1), R.id.zena_row_title));
        assertEquals("an empty img_link hides the image", View.GONE, card(list, 3).findViewById(R.id.zena_row_pic).getVisibility());
        ImageView image = first.findViewById(R.id.zena_row_pic);
        // The image loads asynchronously. A bitmap width of 64 confirms the served image was
        // decoded into the view.
        Backend.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);

        assertTrue(activity.getFileStreamPath("politika").exists());
        assertTrue(WApp.getSharedPref().getLong("politika-metatfochLastUpdate", -1) > 0);
        // A second launch with the fresh cache must not send another request for politika.
        cards(tab(MejemeriaTest.launch(), 0), 10);
        assertEquals("a later load reads the file", requests + 1, Backend.seen(METATF + "politika"));
    }

    @Test
    public void categoryWithNothingShowsErrorViewAndRetryFetchesAgain() throws Exception {
        // Position 3 is the category whose requests are counted as culture. The backend returns
        // nothing for it, so the error view appears.
        View tab = tab(MejemeriaTest.launch(), 3);
        View error = tab.findViewById(R.id.kftet);
        Backend.waitFor(() -> error.getVisibility() == View.VISIBLE);
        int requests = Backend.seen(METATF + "culture");
        error.findViewById(R.id.retry).performClick();
        // The retry must send exactly one more request and end with the error view shown again,
        // while the list's refresh layout stays hidden.
        Backend.waitFor(() -> Backend.seen(METATF + "culture") == requests + 1 && error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.refresh_lo_mf).getVisibility());
    }

    @Test
    public void unreadableCacheIsFetchedAgainOnRetryAndAnEmptyOneShowsNoCards() throws Exception {
        // Cut-off JSON with age 0 makes a fresh but unreadable politika cache, which shows the
        // error view. An empty array for sport is fresh and readable but gives no cards.
        cache("politika", "{\"metatfoch\":[{\"title\":\"Cut", 0);
        cache("sport", "{\"metatfoch\":[]}", 0);
        Mejemeria activity = MejemeriaTest.launch();
        View tab = tab(activity, 0);
        View error = tab.findViewById(R.id.kftet);
        Backend.waitFor(() -> error.getVisibility() == View.VISIBLE);
        error.findViewById(R.id.retry).performClick();
        cards(tab, 10);
        View empty = tab(activity, 1);
        cards(empty, 0);
        // Unlike the error case, an empty list keeps the refresh layout visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.refresh_lo_mf).getVisibility());
    }

    @Test
    public void staleCacheRefreshesByItselfAndPullWithinSixHoursIsUpToDate() throws Exception {
        // The cache is seven hours old, past the six-hour window, so opening the tab refreshes by
        // itself.
        cache("politika", String.format(OLD_ARTICLE, "2026-11-01T00:00:00"), 7 * 3600);
        // The expected qen is the cached article's added time in seconds plus 6000.
        long qen = qenTime("2026-11-01T00:00:00") + 6000;
        int requests = Backend.seen(METATF + "politika&qen=" + qen);
        Mejemeria activity = MejemeriaTest.launch();
        View tab = tab(activity, 0);
        // 24 cards: the 23 newer articles from the refresh on top, plus the single old cached
        // article at the bottom.
        RecyclerView list = cards(tab, 24);
        assertEquals(requests + 1, Backend.seen(METATF + "politika&qen=" + qen));
        assertEquals("new articles on top", "ፖለቲካ ዜና 23", text(card(list, 0), R.id.zena_row_title));
        assertEquals("Old", text(card(list, 23), R.id.zena_row_title));
        long stored = WApp.getSharedPref().getLong("politika-metatfochLastUpdate", -1);
        // The stored time is reset to now, less than 120 s ago, because the refresh batch held
        // more than five articles.
        assertTrue("a batch of more than five replaces the cache", System.currentTimeMillis() / 1000 - stored < 120);

        SwipeRefreshLayout refresh = tab.findViewById(R.id.refresh_lo_mf);
        // The listener is read by reflection from the private field mListener, so a pull can be
        // triggered without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Backend.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Up to date", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        // The pull comes right after the refresh, with the cache now under six hours old, so it
        // sends no request and only reports up to date.
        assertEquals(requests + 1, Backend.seen(METATF + "politika&qen=" + qen));
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void refreshWithNothingNewerEndsQuietly() throws Exception {
        // The backend has nothing newer than this added time, so the automatic refresh sends one
        // request and changes nothing.
        cache("politika", String.format(OLD_ARTICLE, "2026-12-05T20:00:00"), 7 * 3600);
        String request = METATF + "politika&qen=" + (qenTime("2026-12-05T20:00:00") + 6000);
        int requests = Backend.seen(request);
        Mejemeria activity = MejemeriaTest.launch();
        View tab = tab(activity, 0);
        Backend.waitFor(() -> Backend.seen(request) == requests + 1);
        RecyclerView list = cards(tab, 1);
        // No snackbar appears: an automatic refresh with nothing new ends quietly, unlike the pull
        // in the previous test.
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void moreButtonAppendsPagesUntilTheLast() throws Exception {
        // pol-14 appears in the first page's JSON, and the more request carries it as xequami.
        int requests = Backend.seen(METATF + "politika&xequami=pol-14");
        View tab = tab(MejemeriaTest.launch(), 0);
        RecyclerView list = cards(tab, 10);
        View footer = tab.findViewById(R.id.more_footer_mf);
        assertEquals(View.GONE, footer.getVisibility());
        scrollToBottom(list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        tab.findViewById(R.id.more_button_mf).performClick();
        cards(tab, 20);
        assertEquals(requests + 1, Backend.seen(METATF + "politika&xequami=pol-14"));
        assertEquals("ፖለቲካ ዜና 13", text(card(list, 10), R.id.zena_row_title));
        scrollToBottom(list);
        tab.findViewById(R.id.more_button_mf).performClick();
        // The second page brings three more, 23 in all, ending at article 1. The pages hold 10,
        // 10, then 3.
        cards(tab, 23);
        assertEquals("ፖለቲካ ዜና 1", text(card(list, 22), R.id.zena_row_title));
    }

    @Test
    public void moreAfterTheLastPageSaysNoMoreNews() throws Exception {
        // Swaps pol-14 for pol-01 in the cached first page, so the more request asks for articles
        // after the last one and gets nothing back.
        cache("politika", WApi.getMetatfochBeKflJsonString("politika").replace("\"pol-14\"", "\"pol-01\""), 0);
        View tab = tab(MejemeriaTest.launch(), 0);
        RecyclerView list = cards(tab, 10);
        scrollToBottom(list);
        tab.findViewById(R.id.more_button_mf).performClick();
        TextView message = tab.findViewById(R.id.kftet_msg_more_mf);
        Backend.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No more news", message.getText().toString());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingACardOpensTheArticle() throws Exception {
        Mejemeria activity = MejemeriaTest.launch();
        RecyclerView list = cards(tab(activity, 0), 10);
        list.getChildAt(0).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MetatfWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("ፖለቲካ ዜና 23", ((Metatf) started.getSerializableExtra("metatf")).getTitle());
    }
}

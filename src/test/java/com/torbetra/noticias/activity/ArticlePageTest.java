/*
 * Robolectric tests of the article screen MetatfWebView, the WebView client its fragment installs,
 * and deep-link handling in DLHandler, all answered by the local server Backend runs. Because a
 * WebView under Robolectric loads nothing, load plays the host's part: it fetches the last loaded
 * URL itself and feeds onPageStarted, onReceivedHttpError when needed, and onPageFinished to the
 * client in that order, with request building the WebResourceRequest those callbacks take. open
 * fetches an article by key through WApi and starts the activity with it as the "metatf" extra, as
 * a list screen would.
 */
package com.torbetra.noticias.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetra.noticias.Backend;
import com.torbetra.noticias.R;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.ts_util.WApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ArticlePageTest extends Backend {

    /** The host's part: a WebView under Robolectric loads nothing, so this reports what one would. */
    static int load(WebView webView, boolean mainFrameFails) throws Exception {
        // The URL the fragment last handed to loadUrl.
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // An error callback goes out when the real status is 400 or above, or when the caller
        // forces a main-frame failure; a forced failure reports 500 whatever the real status.
        // Example: load(webView, true) on a page that answers 200 reports 500, which the error
        // view shows as "Error response code 500".
        if (status >= 400 || mainFrameFails) {
            // A real 400+ status also counts as a main-frame error, since this is the page's own
            // request.
            client.onReceivedHttpError(webView, request(url, mainFrameFails || status >= 400),
                    new WebResourceResponse("text/html", "utf-8", mainFrameFails ? 500 : status, "Error", null, null));
        }
        client.onPageFinished(webView, url);
        // Returns the real status, not the reported one.
        return status;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static MetatfWebView open(String key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MetatfWebView.class);
        // getMetatfBeKey fetches the article from the server; it travels as a Serializable extra.
        intent.putExtra("metatf", WApi.getMetatfBeKey(key));
        return Robolectric.buildActivity(MetatfWebView.class, intent).setup().get();
    }

    @Test
    public void articleIsReadThroughTheContentPageAndItsImageFillsTheAppBar() throws Exception {
        MetatfWebView activity = open("pol-23");
        WebView webView = activity.findViewById(R.id.metatf_webview);
        String link = "https://wulo-api.example/n/pol-23";
        // The page is loaded through the content endpoint, with the article link Base64-encoded
        // and then URL-encoded into u; Base64.DEFAULT ends with a newline, so that newline is
        // encoded into the URL as well.
        assertEquals("https://wulo-api.example/cntnt/pg?u=" + URLEncoder.encode(Base64.encodeToString(link.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8"),
                shadowOf(webView).getLastLoadedUrl());
        // The delimiter \A makes the whole response one token, so next() reads the entire page.
        String page = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("ፖለቲካ ዜና 23"));

        // While the page loads, the progress view shows and the WebView stays hidden.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, link, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.metatf_webview_progress).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(200, load(webView, false));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.metatf_webview_progress).getVisibility());
        // The window keeps the screen on once the page is showing.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ImageView appBarImage = activity.findViewById(R.id.metatf_appbar_image);
        System.gc();
        // The app bar image arrives from a background download, so the test waits for it; 64 is
        // the width of the server's test image.
        Backend.waitFor(() -> appBarImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) appBarImage.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void articleWithoutAnImageOpensAndItsAppBarStaysEmpty() throws Exception {
        // This article has no usable image link, so MetatfWebView hands the fragment none and the
        // app bar gets no drawable.
        MetatfWebView activity = open("pol-05");
        WebView webView = activity.findViewById(R.id.metatf_webview);
        assertEquals(200, load(webView, false));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNull(((ImageView) activity.findViewById(R.id.metatf_appbar_image)).getDrawable());
    }

    @Test
    public void mainFrameErrorShowsErrorViewAndRetryShowsThePage() throws Exception {
        MetatfWebView activity = open("spo-01");
        WebView webView = activity.findViewById(R.id.metatf_webview);
        View error = activity.findViewById(R.id.metatf_webview_kftet);
        String url = shadowOf(webView).getLastLoadedUrl();
        // A forced main-frame failure must replace the page with the error view.
        load(webView, true);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("Error response code 500", ((TextView) error.findViewById(R.id.kftet_msg)).getText().toString());

        // Loads another URL first, so the next check passes only if retry really reloads the
        // article's URL.
        webView.loadUrl("about:blank");
        error.findViewById(R.id.retry).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        load(webView, false);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void subresourceErrorsDoNotShowTheErrorView() throws Exception {
        MetatfWebView activity = open("spo-02");
        WebView webView = activity.findViewById(R.id.metatf_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // isForMainFrame is false, marking an image inside the page.
        WebResourceRequest image = request("https://wulo-api.example/img/missing.png", false);
        client.onPageStarted(webView, url, null);
        client.onReceivedHttpError(webView, image, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(webView, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Neither the HTTP error nor the network error of a sub-resource may hide the page.
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, activity.findViewById(R.id.metatf_webview_kftet).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    static DLHandler deepLink(String link) {
        // A null link gives an intent with no data, as a bare launch would.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(DLHandler.class, intent).setup().get();
    }

    @Test
    public void deepLinkOpensTheArticleWithoutItsQueryString() throws Exception {
        // The request must carry only the key: the share link's query string is dropped before the
        // lookup.
        int requests = Backend.seen("GET /_ah/api/wulo/v2/andmetatf?metatf_key=eco-02");
        DLHandler activity = deepLink("https://wulo-api.example/n/eco-02?utm_source=share");
        // DLHandler finishes itself once it has started the article, so the test waits for that.
        Backend.waitFor(activity::isFinishing);
        assertEquals(requests + 1, Backend.seen("GET /_ah/api/wulo/v2/andmetatf?metatf_key=eco-02"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MetatfWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("ኢኮኖሚ ዜና 2", ((Metatf) started.getSerializableExtra("metatf")).getTitle());
    }

    @Test
    public void deepLinkToAnUnknownArticleShowsTheErrorAndGoesUp() throws Exception {
        DLHandler activity = deepLink("https://wulo-api.example/n/gone");
        Backend.waitFor(activity::isFinishing);
        // An unknown key shows the error_on_dl toast and opens Mejemeria instead.
        assertEquals(activity.getString(R.string.error_on_dl), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Mejemeria.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void deepLinkWithoutALinkJustFinishes() {
        // Without data the handler finishes during setup, starts nothing and shows no toast.
        assertTrue(deepLink(null).isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

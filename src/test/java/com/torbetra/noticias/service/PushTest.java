/*
 * Tests the push message service, the token service and the notification action activity. push
 * cancels all notifications, builds FMService through Robolectric, hands it a message from
 * /topics/hulum and returns the shadow notification manager. A notification payload appears as
 * notification 1. An articles payload, a JSON array under the data key metatfoch, appears as
 * notification 0, and tests wait for it because it is posted later. articles joins copies of
 * ARTICLE into that array, using each title also as the link path.
 */
package com.torbetra.noticias.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torbetra.noticias.Backend;
import com.torbetra.noticias.activity.CommentNAHActivity;
import com.torbetra.noticias.activity.MetatfWebView;
import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.ts_util.Consts;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Backend {
    /**
     * Every article has an image link, which is why the shown notification carries a large icon.
     */
    static final String ARTICLE = "{\"title\":\"%s\",\"link\":\"https://wulo-api.example/n/%s\","
            + "\"img_link\":\"https://wulo-api.example/img/blue.png\",\"mnch_names\":[\"fana\",\"ፋና\"],"
            + "\"pub_datetime\":\"2026-12-01T06:30:00\",\"added_datetime\":\"2026-12-01T07:00:00\"}";

    /** The push host's part: Android creates the service and hands it the message. */
    static ShadowNotificationManager push(Map<String, String> data, RemoteMessage.Notification notification) {
        // Cancelling first means each push is checked alone, not mixed with notifications from
        // earlier calls.
        WApp.getNotificationManager(RuntimeEnvironment.getApplication()).cancelAll();
        Robolectric.setupService(FMService.class).onMessageReceived(new RemoteMessage("/topics/hulum", data, notification));
        return shadowOf(WApp.getNotificationManager(RuntimeEnvironment.getApplication()));
    }

    static Map<String, String> articles(String... titles) {
        StringBuilder json = new StringBuilder("[");
        for (String title : titles) {
            // A comma goes before every entry after the first, because until then the builder
            // holds only "[".
            json.append(json.length() > 1 ? "," : "").append(String.format(ARTICLE, title, title));
        }
        return Collections.singletonMap("metatfoch", json + "]");
    }

    @Test
    public void notificationPayloadIsShownWithItsTitleOrTheDefault() {
        Notification shown = push(Collections.<String, String>emptyMap(), new RemoteMessage.Notification("Breaking", "Body text")).getNotification(1);
        assertEquals("Breaking", shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Body text", shown.extras.getString(NotificationCompat.EXTRA_TEXT));
        // A null title falls back to Consts.DEFAULT_NOTIFICATION_TITLE.
        shown = push(Collections.<String, String>emptyMap(), new RemoteMessage.Notification(null, "Only body")).getNotification(1);
        assertEquals(Consts.DEFAULT_NOTIFICATION_TITLE, shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        // With no notification payload and no data, nothing is posted.
        assertNull(push(Collections.<String, String>emptyMap(), null).getNotification(0));
    }

    @Test
    public void articlesPayloadIsShownWithImageAndOpensTheFirstArticle() throws Exception {
        ShadowNotificationManager manager = push(articles("First"), null);
        Backend.waitFor(() -> manager.getNotification(0) != null);
        Notification shown = manager.getNotification(0);
        assertEquals(Consts.DEFAULT_NOTIFICATION_TITLE, shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("First", shown.extras.getString(NotificationCompat.EXTRA_TEXT));
        // A single article sets no summary text.
        assertNull(shown.extras.getString(NotificationCompat.EXTRA_SUMMARY_TEXT));
        assertNotNull(shown.getLargeIcon());
        // The content intent opens the first article in the web view, tagged with
        // from=notificationBar.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MetatfWebView.class.getName(), open.getComponent().getClassName());
        assertEquals("notificationBar", open.getStringExtra("from"));
        assertEquals("First", ((Metatf) open.getSerializableExtra("metatf")).getTitle());
    }

    @Test
    public void severalArticlesSayHowManyMoreAndBothPayloadsShowBoth() throws Exception {
        ShadowNotificationManager manager = push(articles("One", "Two", "Three"), new RemoteMessage.Notification("Note", "Body"));
        Backend.waitFor(() -> manager.getNotification(0) != null);
        // With three articles the summary reads "+2 more", counting the articles after the first.
        assertEquals("+2 more", manager.getNotification(0).extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("Note", manager.getNotification(1).extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void dataWithoutArticlesShowsNothing() throws Exception {
        ShadowNotificationManager manager = push(Collections.singletonMap("other", "value"), null);
        // Idling the main looper lets any posted work run, so a missing notification is not just a
        // late one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(manager.getNotification(0));
        // articles() with no titles gives the data value "[]", which also posts nothing.
        assertNull("an empty list", push(articles(), null).getNotification(0));
    }

    @Test
    public void refreshedTokenReachesTheServerAndADownServerIsSurvived() throws Exception {
        // The stub instance id returns the same token on every call, so this matches the token the
        // service sends to the server.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.setupService(FInstanceIDService.class).onTokenRefresh();
        assertTrue(Backend.log().contains("dtoken received: " + token));
        Backend.stop();
        try {
            // With the backend stopped, the refresh must return without throwing. start in finally
            // restores the backend for later tests.
            Robolectric.setupService(FInstanceIDService.class).onTokenRefresh();
        } finally {
            Backend.start();
        }
    }

    @Test
    public void notificationActionIsRecordedOrReportedMissing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentNAHActivity.class).putExtra("fromAction", "Like");
        // A Like action is confirmed by a toast, and the activity finishes at once.
        assertTrue(Robolectric.buildActivity(CommentNAHActivity.class, intent).setup().get().isFinishing());
        assertEquals("Like action recorded", ShadowToast.getTextOfLatestToast());
        // Without the fromAction extra, the activity reports a null action.
        Robolectric.buildActivity(CommentNAHActivity.class).setup();
        assertEquals("NULL Action sent", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Handles incoming Firebase messages in two independent parts, and a message can trigger both. A
 * notification payload is shown directly with id 1. A data payload is parsed into a Metatfoch, and
 * showNotification posts its first entry with id 0. For that second notification, an AsyncTask
 * downloads the entry's image on a worker thread and then attaches it as the large icon.
 */
package com.torbetra.noticias.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.torbetra.noticias.R;
import com.torbetra.noticias.activity.MetatfWebView;
import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.model.Metatfoch;
import com.torbetra.noticias.ts_util.Consts;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.socks.library.KLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FMService extends FirebaseMessagingService {

    public static final String KEY_TEXT_COMMENT = "key_text_comment";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        KLog.d(WApp.TAG, "From: " + message.getFrom());
        if (message.getNotification() != null) {
            // The title falls back to the default whenever the payload has none; the body is used
            // as given.
            String title = Consts.DEFAULT_NOTIFICATION_TITLE,
                    msg;
            if (message.getNotification().getTitle() != null)
                title = message.getNotification().getTitle();
            msg = message.getNotification().getBody();

            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(getApplicationContext());

            notBuilder.setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setSmallIcon(R.drawable.ic_ntf_subject)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            NotificationManager notificationManager = WApp.getNotificationManager(getApplicationContext());
            // A fixed id of 1 makes each new notification-payload message replace the previous
            // one. It never collides with the id 0 that showNotification uses.
            notificationManager.notify(1, notBuilder.build());
        }
        if (message.getData().size() > 0) {
            KLog.d(WApp.TAG, "onMessageReceived: toString = " + message.getData().toString());
            // Nothing is shown unless parsing gives a list with at least one entry, because
            // showNotification reads get(0).
            Metatfoch data = Consts.getMetatfochFromJsonString(message.getData().toString());

            if (data != null && data.getMetatfoch() != null && !data.getMetatfoch().isEmpty())
                showNotification(data);
        }

    }

    private void showNotification(final Metatfoch data) {
        // Tapping the notification opens MetatfWebView with the first entry and a "from" marker.
        final Intent intent = new Intent(getBaseContext(), MetatfWebView.class);
        intent.putExtra("metatf", data.getMetatfoch().get(0));
        intent.putExtra("from", "notificationBar");
        new AsyncTask<Metatf, Void, Bitmap>() {

            private NotificationCompat.Builder builder;

            @Override
            protected Bitmap doInBackground(Metatf... metatfs) {
                try {
                    // The image link comes from the first entry. If the link cannot be parsed or
                    // the download fails, the result is null and the notification is still posted
                    // without a large icon.
                    HttpURLConnection con = (HttpURLConnection) new URL(metatfs[0].getImg_link()).openConnection();
                    con.setDoInput(true);
                    con.connect();

                    InputStream in = con.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                        con.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {

                // The builder is made on the UI thread before the download starts and is finished
                // in onPostExecute, so only the icon depends on the download.
                builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setPriority(Notification.PRIORITY_MAX)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentTitle(Consts.DEFAULT_NOTIFICATION_TITLE)
                        .setContentText(data.getMetatfoch().get(0).getTitle())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(data.getMetatfoch().get(0).getTitle()))
                        .setTicker(data.getMetatfoch().get(0).getTitle())
                        .setSmallIcon(R.drawable.ic_notf)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // With several entries, inbox style replaces the big-text style; for example, 3
                // entries show the first title and "+2 more".
                if (data.getMetatfoch().size() > 1) {
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.addLine(data.getMetatfoch().get(0).getTitle());
                    inboxStyle.setSummaryText("+" + (data.getMetatfoch().size() - 1) + " more");
                    builder.setStyle(inboxStyle);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null)
                    builder.setLargeIcon(bitmap);
                NotificationManager notificationManager = WApp.getNotificationManager(getApplicationContext());
                // The previous notification with id 0 is removed before the new one is posted.
                notificationManager.cancel(0);
                notificationManager.notify(0, builder.build());
            }
        }.execute(data.getMetatfoch().get(0));
    }
}

/*
 * Receives Firebase instance-token refreshes, reads the current token and passes it to
 * WApi.addToken. Any exception from sending is logged and reported to Crashlytics but not
 * rethrown, so a failed send is not retried here.
 */
package com.torbetra.noticias.service;

import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.ts_util.WApi;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.socks.library.KLog;

public class FInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String devToken = FirebaseInstanceId.getInstance().getToken();
        KLog.d("ZTAG", "onTokenRefresh: DEVICE_TOKEN refreshed");
        sendToServer(devToken);
    }

    private void sendToServer(String token) {
        try {
            WApi.addToken(token);
        } catch (Exception e) {
            KLog.e(WApp.TAG, "sendToServer: device toke sender failed", e);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}

/*
 * Opens content from a Branch deep link. onStart starts a Branch session with the intent's link
 * data. On success, loadContent takes the last path segment of the link as a key, fetches the
 * matching Metatf in the background through WApi, and opens MetatfWebView with it. Any failure
 * shows a toast and goes up to the parent activity. onNewIntent stores each new intent so that the
 * next onStart uses its link.
 */
package com.torbetra.noticias.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.torbetra.noticias.R;
import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.ts_util.WApi;
import com.crashlytics.android.Crashlytics;
import com.socks.library.KLog;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DLHandler extends AppCompatActivity {
    private String data;
    private String action;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadContent(JSONObject referringParams) {
        // With null or empty parameters the activity just closes, with no error toast.
        if(referringParams != null && referringParams.length() > 0) {
            try {
                String path;
                try{
                    // Branch's deep-link path comes first. When it is absent, getString throws,
                    // and the raw link is used instead. If that is missing too, the outer catch
                    // reports the error.
                    path = referringParams.getString("$android_deeplink_path");
                } catch (JSONException jse) {
                    String nonBranchLink = referringParams.getString("+non_branch_link");
                    // strip the query string, if there is one
                    int queryStart = nonBranchLink.lastIndexOf("?");
                    path = queryStart >= 0 ? nonBranchLink.substring(0, queryStart) : nonBranchLink;
                }
                // Continuing the example, the key is "abc". A path with no slash gives lastIndexOf
                // -1, so the whole path is the key; a trailing slash gives an empty key.
                String metatfKey = path.substring(path.lastIndexOf("/") + 1);
                AsyncTask<Void, Void, Metatf> loader = new AsyncTask<Void, Void, Metatf>() {
                    @Override
                    protected void onPreExecute() {
                        // onCreate sets no layout, so the loading layout appears only once a fetch
                        // starts.
                        setContentView(R.layout.activity_dl_handler);
                    }

                    @Override
                    protected void onPostExecute(Metatf metatf) {
                        // The item opens only when both its image link and its link are present;
                        // otherwise the error path runs.
                        if (metatf != null && metatf.getImg_link() != null && metatf.getLink() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("metatf", metatf);
                            Intent nIntent = new Intent(getApplicationContext(), MetatfWebView.class);
                            nIntent.putExtras(bundle);
                            startActivity(nIntent);
                            // Finishing removes this activity, so Back from the web view doesn't
                            // return to the loading screen.
                            finish();
                        } else {
                            finishWithError();
                        }
                    }

                    @Override
                    protected Metatf doInBackground(Void... params) {
                        try {
                            // An IOException becomes null, which onPostExecute turns into the
                            // error path.
                            return WApi.getMetatfBeKey(metatfKey);
                        } catch (IOException e) {
                            KLog.e(WApp.TAG, e);
                        }
                        return null;
                    }
                };
                loader.execute();

            } catch (JSONException e) {
                KLog.e("ZTAG", e);
                Crashlytics.logException(e);
                finishWithError();
            }
        }else {
            finish();
        }
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.error_on_dl, Toast.LENGTH_LONG).show();
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // When going up would need a new task, or this activity is the root of its task, the
        // parent stack is built from scratch. Otherwise the app goes up within the existing task.
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || this.isTaskRoot()) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The session is started in onStart so that each time the activity becomes visible, the
        // current intent's link is read again.
        Branch branch = Branch.getInstance();
        // On error nothing is loaded; the error is shown and the activity goes up.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    KLog.d(WApp.TAG, "JSONObject " + referringParams.toString());
                    loadContent(referringParams);

                } else {
                    KLog.e(WApp.TAG, error.getMessage());
                    finishWithError();
                }
            }
        }, getIntent().getData(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only logs the latest referring parameters when Branch itself launched the activity;
        // the content is loaded from onStart.
        if (Branch.isAutoDeepLinkLaunch(this)) {
            String session = Branch.getInstance().getLatestReferringParams().toString();
            KLog.d(WApp.TAG, "autoDeepLinkedData = " + session);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Without this, getIntent in onStart would still return the first intent, and a later link
        // would open the old content.
        this.setIntent(intent);
    }
}

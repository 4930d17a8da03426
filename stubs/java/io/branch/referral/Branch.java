/*
 * Stand-in for Branch (a deep-link service with no server here). There are no Branch links, so a
 * session hands on the plain link that opened the activity as "+non_branch_link", or {} for none.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;
    private JSONObject latestReferringParams = new JSONObject();

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null) {
                params.put("+non_branch_link", data.toString());
            }
        } catch (JSONException e) {
            callback.onInitFinished(null, new BranchError(e.getMessage()));
            return false;
        }
        latestReferringParams = params;
        callback.onInitFinished(params, null);
        return true;
    }

    public static boolean isAutoDeepLinkLaunch(Activity activity) {
        return false;
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}

/*
 * Hosts the main screen: it loads a Kfloch list in the background, either from a file cached for
 * up to a week or from WApi, and builds one ZenaListHolder tab per Kfl entry. A progress bar shows
 * while loading. On failure a retry view appears, and its button runs the same load again. Each
 * successful load increments a view count kept in shared preferences, and onResume uses that count
 * to choose between a rating prompt and an update check. Menu items open an about dialog or the
 * store page. Remote config is fetched on every resume and activated in onDestroy.
 */
package com.torbetra.noticias.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetra.noticias.R;
import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.fragment.ZenaListHolder;
import com.torbetra.noticias.model.Kfl;
import com.torbetra.noticias.model.Kfloch;
import com.torbetra.noticias.ts_util.Consts;
import com.torbetra.noticias.ts_util.QulfHelper;
import com.torbetra.noticias.ts_util.WApi;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Mejemeria extends AppCompatActivity{

    private Toolbar toolBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Context thisActivity;
    /**
     * Seconds since the epoch, captured once when the activity object is built. It serves both as
     * the reference for the cache age and as the timestamp stored after a download, so every retry
     * within this instance reuses the same value.
     */
    private long now = System.currentTimeMillis()/1000;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Set by the fetch listener and read in onDestroy, which activates fetched values only when
     * the last fetch succeeded.
     */
    private boolean remoteConfigFetched = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Loaded from preferences with a default of 1, so the first successful load stores 2. onResume
     * tests it modulo 4 and 2.
     */
    private int mejemeryaViewCount;
    private SharedPreferences shPref;
    private boolean userCommented;

    /**
     * Retry view that replaces the pager and the progress bar when loading yields no usable list.
     */
    private View kftetView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mejemeria);
        thisActivity = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        //Setup push notification
        FirebaseMessaging.getInstance().subscribeToTopic("hulum");

        progressBar = findViewById(R.id.progress_ma);
        viewPager = findViewById(R.id.viewpager_ma);
        toolBar = findViewById(R.id.appbar_ma);
        setSupportActionBar(toolBar);
        tabLayout = findViewById(R.id.tab_layout_ma);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (mAdView != null) {
            mAdView.loadAd(adRequest);
        }
        // Asks the application object to prepare an interstitial ad; only the request is made
        // here.
        WApp.requestNewInterstitial();

        kftetView = findViewById(R.id.mejemerya_kftet);
        Button tryAgain = kftetView.findViewById(R.id.retry);
        kftetView.setVisibility(View.GONE);

        // The retry button reuses the whole load, which hides this view again in onPreExecute
        // before trying.
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });

        shPref = WApp.getSharedPref();
        // The load starts before the count and flag are read. This is fine because onPostExecute
        // runs on the main thread, so it cannot increment the count until onCreate has returned
        // and the stored value has been read.
        loadPage();
        mejemeryaViewCount = shPref.getInt("mejemeryaViewCount", 1);
        userCommented = shPref.getBoolean("userCommented", false);
    }

    private void loadPage() {
        // The AsyncTask moves the file and network work off the main thread. The pre- and
        // post-execute steps switch among the progress bar, the pager and the retry view.
        AsyncTask<Void, Void, Kfloch> loader = new AsyncTask<Void, Void, Kfloch>() {
            @Override
            protected void onPreExecute() {
                kftetView.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Kfloch doInBackground(Void... voids) {

                File fileKfloch = getFileStreamPath(Consts.KFLOCH_FILE_NAME);
                // A value of -1 means no download has been recorded yet, which forces the network
                // branch even if a file exists.
                long kflochLastUpdate = shPref.getLong("kflochLastUpdate", -1);
                Kfloch kfloch = null;

                try {

                    // The cache is used only if the file exists, a timestamp exists and its age is
                    // under 604800 seconds (7 days). For example, a file stored 700000 seconds ago
                    // fails this test and is downloaded again.
                    if (fileKfloch.exists() && kflochLastUpdate != -1 && now - kflochLastUpdate < 7*24*3600) {

                        FileInputStream fIn = openFileInput(fileKfloch.getName());
                        InputStreamReader is = new InputStreamReader(fIn, "UTF-8");
                        BufferedReader reader = new BufferedReader(is);

                        StringBuilder builder = new StringBuilder();

                        String line = "";
                        // Lines are concatenated without separators, which leaves the JSON content
                        // intact for parsing.
                        while ( (line = reader.readLine()) != null ) {
                            builder.append(line);
                        }
                        fIn.close();
                        KLog.json("ZTAG", builder.toString());
                        kfloch = Consts.getKflochFromJsonString(builder.toString());

                    } else {

                        String kflochStr = WApi.getKflochJsonString();
                        // Parsing happens before the write. If parsing throws, nothing is stored
                        // and the timestamp is not updated.
                        kfloch = Consts.getKflochFromJsonString(kflochStr);

                        FileOutputStream fOut = openFileOutput(fileKfloch.getName(), Context.MODE_PRIVATE);
                        fOut.write(kflochStr.getBytes());
                        fOut.flush();
                        fOut.close();

                        SharedPreferences.Editor editor = shPref.edit();
                        // The timestamp is saved only after the file has been written, so a failed
                        // write leaves the previous cache state in effect.
                        editor.putLong("kflochLastUpdate", now);
                        editor.apply();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                return kfloch;
            }

            @Override
            protected void onPostExecute(Kfloch kfloch) {

                progressBar.setVisibility(View.GONE);

                // A parsed object whose inner list is null counts as a failure, just like a null
                // result.
                if( kfloch!=null && kfloch.getKfloch() != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    setupViewPager(kfloch);

                    SharedPreferences.Editor editor = shPref.edit();
                    // The pre-increment stores the new count. For example, a stored 3 becomes 4,
                    // and the next onResume on a new instance would then offer the rating prompt.
                    editor.putInt("mejemeryaViewCount", ++mejemeryaViewCount);
                    editor.apply();

                }else {
                    KLog.d("ZTAG", "onPostExecute: KFLOCH is null");
                    // An unreadable file is dropped, so that retry downloads the list again.
                    deleteFile(Consts.KFLOCH_FILE_NAME);
                    kftetView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        loader.execute();
    }

    private void setupViewPager(Kfloch kfloch) {
        // One fragment is created per Kfl, in list order. Each receives its Kfl as a Serializable
        // argument under the key "kfl", and its tab title is the Kfl's getAmh_name value.
        PagerAdapterMA pagerAdapterMA = new PagerAdapterMA(getSupportFragmentManager());

        for (int i = 0; i < kfloch.getKfloch().size(); i++) {
            Kfl kfl = kfloch.getKfloch().get(i);
            ZenaListHolder zenaListHolder = new ZenaListHolder();
            Bundle bundle = new Bundle();
            bundle.putSerializable("kfl", kfl);
            zenaListHolder.setArguments(bundle);

            pagerAdapterMA.addFragment(zenaListHolder, kfl.getAmh_name());
        }

        viewPager.setAdapter(pagerAdapterMA);
        // The tabs are built from the adapter here, so the adapter must be set first. The font
        // change below must also come after this call, because it needs the tabs to exist.
        tabLayout.setupWithViewPager(viewPager);

        Typeface typeface;
        // If the font asset cannot be loaded, the exception is only printed and the tabs keep
        // their default font.
        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/wookianos.ttf");
            Consts.changeTabsFont(tabLayout, typeface, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showCommentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

        builder.setTitle("\u1270\u1218\u127e\u1275?");
        builder.setMessage("\u12a0\u1235\u1273\u12e8\u1276 \u1208\u121d\u1293\u1240\u122d\u1260\u12cd \u12a0\u1308\u120d\u130d\u120e\u1275 \u12c8\u1233\u129d \u1235\u1208\u1206\u1290 \u1363 \u12a0\u1295\u12f3\u134d\u1273 \u12a0\u1235\u1273\u12e8\u1276 \u12ed\u1235\u1321\u1295\u1362  \u12a5\u1293\u1218\u1230\u130d\u1293\u1208\u1295\u1362");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set as soon as the store is opened, whether or not the user goes on
                // to rate. The value read in onCreate changes only when a later instance loads it.
                openOnPlayStore();
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean("userCommented", true);
                editor.apply();
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }


    private void showAboutDialog() {
        // The contact address is not stored in plain form. It is produced at run time by
        // QulfHelper.decode from a string resource and WApp.cHash.
        final String toMail = QulfHelper.decode(getString(R.string.zmail), WApp.cHash);

        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.about_alertdialog_layout, null);

        TextView version = rootView.findViewById(R.id.aboutAppVersion);
        version.setText("v1.5.c10");

        TextView contactUs = rootView.findViewById(R.id.aboutContactUs);
        contactUs.setText(getResources().getString(R.string.contact_us));
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail app opens first. Any failure in the analytics logging is then caught,
                // so it cannot crash the click.
                openMailApp(toMail);

                try {
                    Bundle eventParams = new Bundle();
                    eventParams.putLong(FirebaseAnalytics.Param.VALUE, 1);
                    eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "contact_us");
                    mFirebaseAnalytics.logEvent("menu_contact_us_clicked", eventParams);

                } catch (Exception e) {
                    e.printStackTrace();
                    KLog.e(WApp.TAG, e);
                    Crashlytics.logException(e);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rootView);
        builder.setTitle("About");
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore it.
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showUpdateDialog(String meleyo){

        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.update_alertdialog_layout, null);

        TextView version = rootView.findViewById(R.id.updateAppVersion);
        // The remote version string is shown with a "v" prefix, just as it came from
        // WApp.getMeleyo.
        version.setText("v"+meleyo);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setView(rootView);
        builder.setTitle("New version is available.");
        builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Bundle eventParams = new Bundle();
                    eventParams.putLong(FirebaseAnalytics.Param.VALUE, 1);
                    eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "update");
                    mFirebaseAnalytics.logEvent("update_app_clicked", eventParams);

                } catch (Exception e) {
                    e.printStackTrace();
                    KLog.e(WApp.TAG, e);
                    Crashlytics.logException(e);
                }

                // The event is logged before the store opens. A logging failure is caught, so the
                // store still opens.
                openOnPlayStore();
            }
        });

        builder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Bundle eventParams = new Bundle();
                    eventParams.putLong(FirebaseAnalytics.Param.VALUE, 1);
                    eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "update");
                    mFirebaseAnalytics.logEvent("update_later_clicked", eventParams);

                } catch (Exception e) {
                    e.printStackTrace();
                    KLog.e(WApp.TAG, e);
                    Crashlytics.logException(e);
                }

                // Declining still records an analytics event, then shows a long toast.
                Toast.makeText(thisActivity, "\u12a0\u1265\u123d\u122d!", Toast.LENGTH_LONG).show();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void openOnPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            // The web store address is tried first. If no activity can handle it, the market
            // scheme is tried instead. That second call is not guarded.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
    }


    private void checkForLatestMeleyo(){

        try {
            // Both versions are compared as floats. For example, a remote "1.6" is greater than
            // 1.5 and shows the dialog, while "1.5" or a lower value does not. A string that is
            // not a number throws and is only logged.
            float versionName = Float.parseFloat("1.5");
            float meleyo = Float.parseFloat(WApp.getMeleyo());

            if( meleyo > versionName ) {
                showUpdateDialog(WApp.getMeleyo());
            }

        } catch (Exception e) {
            KLog.e(WApp.TAG, e);
            Crashlytics.logException(e);
        }
    }

    private void fetchRemoteConfig() {
        boolean developerMode = mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (developerMode) {
            cacheExpiration = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        KLog.d(WApp.TAG, "Config fetched status: " + task.isSuccessful());
                        // Only the success flag is recorded here. The fetched values stay inactive
                        // until onDestroy activates them.
                        remoteConfigFetched = task.isSuccessful();
                    }
                });
    }


    private void openMailApp(String toMail) {

        // The mailto URI with ACTION_SENDTO limits the chooser to email apps and fills in the
        // recipient, subject and body text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + toMail));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Comment");
        intent.putExtra(Intent.EXTRA_TEXT, "\u12a0\u1235\u1273\u12e8\u1276\u1295 \u12a5\u12da\u1205 \u130b\u122d \u12ed\u133b\u1349...");
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();

        //Ask user for comment, once in 4 times of reading or ask for Latest Meleyo, once in 2 times of reading
        if(mejemeryaViewCount % 4 == 0 && !userCommented ) {
            showCommentDialog();
        } else if (mejemeryaViewCount % 2 == 0) {
            checkForLatestMeleyo();
        }

        // A fetch is requested on every resume. Within an hour, the cache setting lets it be
        // served from stored values unless developer mode is on.
        fetchRemoteConfig();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.aboutAction :
                showAboutDialog();
                return true;
            case R.id.rateAction:
                // The rate menu item goes to the same store page as the rating prompt, but it does
                // not set the userCommented flag.
                openOnPlayStore();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mejemerya_act_menu, menu);
        return true;
    }

    private void checkAvailabilityOfGooglePlayService() {

        // A result other than SUCCESS prompts the user to install or update Play services, and the
        // gPlayWarned flag is stored in preferences.
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        if( playServicesStatus != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

            SharedPreferences.Editor editor = shPref.edit();
            editor.putBoolean("gPlayWarned", true);
            editor.apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Activation happens here, so values fetched during this session take effect only after
        // the activity is destroyed, and only if the last fetch succeeded.
        if(remoteConfigFetched) {
            mFirebaseRemoteConfig.activateFetched();
        }
    }

}

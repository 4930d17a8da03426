/*
 * Shows a paged news list for the Kfl passed in the "kfl" argument. The list is cached in a
 * private file named after the Kfl's key, and the time of the last cache write is stored in shared
 * preferences under "<key>-metatfochLastUpdate". fetchMetatf runs first: it reads the cache or
 * downloads and caches, sorts the items by newest publication time, and builds the adapter. If the
 * cache is older than minSecsToUpdate, it calls fetchLatestMetatf, which asks the server for items
 * newer than latestMetatfDate and puts them at the top. fetchOldMetatf is started from a footer
 * button shown when the list is scrolled to the bottom, and it appends the page named by
 * nextPageToken. loadingMode is set while any fetch runs and keeps the footer button hidden during
 * that time.
 */
package com.torbetra.noticias.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetra.noticias.R;
import com.torbetra.noticias.adapter.MetatfochAdapter;
import com.torbetra.noticias.app.WApp;
import com.torbetra.noticias.model.Kfl;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.model.Metatfoch;
import com.torbetra.noticias.ts_util.Consts;
import com.torbetra.noticias.ts_util.WApi;
import com.torbetra.noticias.util.OnVerticalScrollListener;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

public class ZenaListHolder extends Fragment {

    private RecyclerView metatfRecyclerView;
    private MetatfochAdapter mAdapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView loadMoreButton, loadMoreMessage;
    private ProgressBar progressBar, loadMoreProgressBar;
    private RelativeLayout loadMoreFooter;
    /**
     * Set by the first load and by each older page. While it is null, the load-more footer is not
     * offered.
     */
    private String nextPageToken;
    private View errorView;
    private List<Metatf> metatfList;
    /**
     * Start point for fetchLatestMetatf. It is set from the first item in server order, not from
     * the sorted list.
     */
    private Date latestMetatfDate;
    private Kfl kfl;
    private View rootView;
    private String kflKey;
    /**
     * Set in each fetch's onPreExecute and cleared in its onPostExecute.
     */
    private boolean loadingMode = false;
    /**
     * Taken again when each fetch starts. That fetch's staleness checks and stored timestamps use
     * this value.
     */
    private long now = System.currentTimeMillis() / 1000;
    /**
     * 6 × 60 × 60 = 21600 seconds, which is 6 hours. fetchMetatf and fetchLatestMetatf both use
     * it.
     */
    private long minSecsToUpdate = 6 * 60 * 60;
    private SharedPreferences shPref;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set in onResume so that onPause can log the seconds spent on the screen.
     */
    private long startTime;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.metatf_list, container, false);
        progressBar = rootView.findViewById(R.id.progress_mf);
        loadMoreProgressBar = rootView.findViewById(R.id.more_progress_mf);
        loadMoreFooter = rootView.findViewById(R.id.more_footer_mf);
        loadMoreFooter.setVisibility(View.GONE);
        loadMoreButton = rootView.findViewById(R.id.more_button_mf);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchOldMetatf(nextPageToken);
            }
        });
        loadMoreMessage = rootView.findViewById(R.id.kftet_msg_more_mf);


        refreshLayout = rootView.findViewById(R.id.refresh_lo_mf);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchLatestMetatf();
            }
        });

        metatfRecyclerView = rootView.findViewById(R.id.recycler_view_mf);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        metatfRecyclerView.setLayoutManager(llm);
        metatfRecyclerView.setItemAnimator(new DefaultItemAnimator());

        metatfRecyclerView.addOnScrollListener(new OnVerticalScrollListener(llm) {
            @Override
            public void onScrolledToBottom() {
                // show the load-more button when another page is available
                KLog.d("ZTAG", "onScrolledToBottom: called");
                // The footer is offered only when another page exists and no fetch is running.
                if (nextPageToken != null && !loadingMode) {
                    loadMoreFooter.setVisibility(View.VISIBLE);
                    loadMoreProgressBar.setVisibility(View.GONE);
                    loadMoreMessage.setVisibility(View.GONE);
                    loadMoreButton.setVisibility(View.VISIBLE);
                }
            }

        });
        errorView = rootView.findViewById(R.id.kftet);
        Button button = errorView.findViewById(R.id.retry);
        errorView.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchMetatf();
            }
        });
        // The Kfl argument is required, and its key names both the cache file and the preference
        // entry.
        kfl = (Kfl) getArguments().getSerializable("kfl");
        kflKey = kfl.getKey();
        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        shPref = WApp.getSharedPref();
        fetchMetatf();
    }


    /**
     * Fetching metatf list
     * if cache file was exists then just load file from cache other wise load data from server and save to cache
     * Note: For some kfls nextPageToken could be null
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchMetatf() {

        new AsyncTask<Void, Void, Metatfoch>() {
            // Resolves the key inside the app's private files directory, the same place that
            // openFileInput and openFileOutput use for that name.
            File cacheFile = getActivity().getFileStreamPath(kflKey);

            @Override
            protected void onPreExecute() {
                loadingMode = true;
                now = System.currentTimeMillis() / 1000;
                refreshLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Metatfoch doInBackground(Void... params) {

                Metatfoch metatfoch = null;
                try {
                    String metatfochJsonStr;
                    // A cache file is used whatever its age; staleness is checked afterwards in
                    // onPostExecute.
                    if (cacheFile.exists()) {
                        FileInputStream fis = getActivity().openFileInput(cacheFile.getName());
                        BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                        StringBuilder buf = new StringBuilder();
                        String line;
                        // readLine drops the line breaks, so the lines are joined without them;
                        // JSON allows this because a newline inside a string value is written as
                        // an escape.
                        while ((line = br.readLine()) != null) {
                            buf.append(line);
                        }

                        fis.close();
                        metatfochJsonStr = buf.toString();
                        metatfoch = Consts.getMetatfochFromJsonString(metatfochJsonStr);
                    } else {
                        // An exception from the request or the parse, or an answer without a
                        // list (an error body), skips both the cache write and the timestamp below.
                        metatfochJsonStr = WApi.getMetatfochBeKflJsonString(kflKey);
                        metatfoch = Consts.getMetatfochFromJsonString(metatfochJsonStr);
                        if (metatfoch.getMetatfoch() == null) return metatfoch;
                        FileOutputStream fos = getActivity().openFileOutput(cacheFile.getName(), Context.MODE_PRIVATE);
                        fos.write(metatfochJsonStr.getBytes());
                        fos.flush();
                        fos.close();
                        SharedPreferences.Editor editor = shPref.edit();
                        // Stores the now value taken in onPreExecute, in seconds.
                        editor.putLong(kflKey + "-metatfochLastUpdate", now);
                        editor.apply();
                    }
                } catch (RuntimeException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stays null when any exception occurred, and onPostExecute then shows the error
                // view.
                return metatfoch;

            }


            @Override
            protected void onPostExecute(Metatfoch metatfoch) {
                progressBar.setVisibility(View.GONE);
                loadingMode = false;
                // A result without a list is treated the same as a failure.
                if (metatfoch != null && metatfoch.getMetatfoch() != null) {
                    nextPageToken = metatfoch.getQexayunXequami();
                    metatfList = metatfoch.getMetatfoch();
                    // The date comes from the first item in server order, before sorting, and is
                    // the point fetchLatestMetatf asks from. An empty list leaves it unset.
                    if (!metatfList.isEmpty()) {
                        latestMetatfDate = metatfList.get(0).getAdded_datetime();
                        KLog.d("ZTAG", "latestMetatfDate: TITLE = " + metatfList.get(0).getTitle());
                    }

                    refreshLayout.setVisibility(View.VISIBLE);
                    // The arguments are swapped so the sort runs newest first; for example, items
                    // published at 10:00 and 12:00 end up with 12:00 on top.
                    Collections.sort(metatfList, new Comparator<Metatf>() {
                        @Override
                        public int compare(Metatf metatf, Metatf metatf1) {
                            return metatf1.getPub_datetime().compareTo(metatf.getPub_datetime());
                        }
                    });
                    setupRecyclerView(metatfList);
                } else {
                    KLog.d("ZTAG", "onPostExecute: metatfoch is null");
                    // An unreadable cache file is dropped, so that retry fetches from the server.
                    cacheFile.delete();
                    refreshLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                // Defaults to -1 when no write has been stored, so an existing cache file without
                // a timestamp always counts as stale. For example, a cache written 7 hours ago
                // gives 25200 > 21600, so a refresh starts.
                long lastUpdate = WApp.getSharedPref().getLong(kflKey + "-metatfochLastUpdate", -1);
                if (cacheFile.exists() && (now - lastUpdate) > minSecsToUpdate) {
                    // Posting runs the spinner call later, from the view's message queue, instead
                    // of immediately.
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(true);
                        }
                    });
                    fetchLatestMetatf();
                }
            }
        }.execute();

    }


    /*
    to fetch latest metatf from server
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchLatestMetatf() {

        new AsyncTask<Void, Void, Metatfoch>() {
            // The default message is the no-connection text. doInBackground may replace it with
            // "Up to date", or with null to show no message.
            String errorMsg = getResources().getString(R.string.no_connection);

            @Override
            protected void onPreExecute() {
                loadingMode = true;
                now = System.currentTimeMillis() / 1000;
                refreshLayout.setRefreshing(true);
            }


            @Override
            protected void onPostExecute(Metatfoch metatfoch) {

                loadingMode = false;
                // An empty list still reaches this branch and only stops the spinner.
                if (metatfoch != null && metatfoch.getMetatfoch() != null) {
                    List<Metatf> latestList = metatfoch.getMetatfoch();
                    if (!latestList.isEmpty()) {
                        latestMetatfDate = latestList.get(0).getAdded_datetime();
                    }
                    // Inserting from the last item to the first at index 0 keeps server order at
                    // the top; for example, new [A,B,C] added to [X] gives [A,B,C,X]. The merged
                    // list is not sorted again.
                    for (int i = latestList.size() - 1; i > -1; i--) {
                        metatfList.add(0, latestList.get(i));
                    }
                    mAdapter.setMetatfochList(metatfList);
                    mAdapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);

                } else {
                    KLog.d("ZTAG", "fetchLatestMetatf: Noting to update");
                    // A null message, set for HTTP codes above 300, skips the Snackbar.
                    if (errorMsg != null) {
                        try {
                            // The Snackbar is skipped once the fragment is detached, and any
                            // exception from making it is caught.
                            if (!isDetached()) {
                                Snackbar.make(rootView, errorMsg, Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            protected Metatfoch doInBackground(Void... params) {

                Metatfoch metatfoch = null;
                try {
                    File cacheFile = getActivity().getFileStreamPath(kflKey);
                    long lastUpdate = WApp.getSharedPref().getLong(kflKey + "-metatfochLastUpdate", -1);
                    // Applies the same 6-hour window, so a pull-to-refresh within 6 hours of the
                    // last stored write returns "Up to date" without making a request. For
                    // example, a write 1000 s ago gives 1000 < 21600.
                    if ((now - lastUpdate) < minSecsToUpdate) {
                        errorMsg = "Up to date";
                        return null;
                    }
                    // Adds 100 minutes (6,000,000 ms) to the date and converts it to seconds; for
                    // example, 1,000,000,000,000 ms gives 1,000,006,000.
                    Response resp = WApi.getMetatfochBeKflEnaBeQenOkResponse(kflKey, "" + ((latestMetatfDate.getTime() + 100 * 60 * 1000) / 1000));
                    String metatfochJsonStr = resp.body().string();
                    // Codes from 301 upward count as failures; the body has already been read at
                    // this point.
                    if (resp.code() > 300) {
                        errorMsg = null;
                        return null;
                    }
                    metatfoch = Consts.getMetatfochFromJsonString(metatfochJsonStr);
                    // The cache and its timestamp are rewritten only when more than 5 items
                    // arrive. The file then holds only this response, not the merged list, and a
                    // smaller response leaves the timestamp unchanged, so the next refresh makes a
                    // request again.
                    if (metatfoch != null && metatfoch.getMetatfoch() != null && metatfoch.getMetatfoch().size() > 5) {
                        FileOutputStream fos = getActivity().openFileOutput(cacheFile.getName(), Context.MODE_PRIVATE);
                        fos.write(metatfochJsonStr.getBytes());
                        fos.flush();
                        fos.close();

                        SharedPreferences.Editor editor = shPref.edit();
                        editor.putLong(kflKey + "-metatfochLastUpdate", now);
                        editor.apply();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }

                // Null on an exception; if an exception happens after parsing, the parsed result
                // is still returned.
                return metatfoch;

            }
        }.execute();
    }
    /*
   to fetch older metatf from server
    */

    @SuppressLint("StaticFieldLeak")
    private void fetchOldMetatf(String xequami) {

        // The single parameter is the page token passed to execute.
        new AsyncTask<String, Void, Metatfoch>() {
            String errorMsg = getResources().getString(R.string.no_connection);

            @Override
            protected void onPreExecute() {
                loadingMode = true;
                loadMoreButton.setVisibility(View.GONE);
                loadMoreMessage.setVisibility(View.GONE);
                loadMoreProgressBar.setVisibility(View.VISIBLE);
                KLog.d("ZTAG", "onPostExecute: loadMoreProgressBar is VISIBLE");

                try {
                    Bundle bundle = new Bundle();
                    bundle.putLong(FirebaseAnalytics.Param.VALUE, 1);
                    // Analytics failures are caught so they cannot stop the fetch.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, kfl.getAmh_name());

                    mFirebaseAnalytics.logEvent("kfl_show_more", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    KLog.e(WApp.TAG, e);
                    Crashlytics.logException(e);
                }

            }

            @Override
            protected void onPostExecute(Metatfoch metatfoch) {
                loadMoreProgressBar.setVisibility(View.GONE);
                // The button is hidden in both outcomes. On failure the footer stays visible and
                // shows the message instead.
                loadMoreButton.setVisibility(View.GONE);
                KLog.d("ZTAG", "onPostExecute: loadMoreProgressBar is GONE");
                if (metatfoch != null && metatfoch.getMetatfoch() != null) {
                    List<Metatf> olderList = metatfoch.getMetatfoch();
                    // Stores the next token from this page, which may be null; a null token stops
                    // the footer being offered again.
                    nextPageToken = metatfoch.getQexayunXequami();
                    for (int i = 0; i < olderList.size(); i++) {
                        metatfList.add(olderList.get(i));
                    }
                    mAdapter.setMetatfochList(metatfList);
                    mAdapter.notifyDataSetChanged();

                } else {

                    loadMoreMessage.setVisibility(View.VISIBLE);
                    loadMoreMessage.setText(errorMsg);
                }
                loadingMode = false;

            }

            @Override
            protected Metatfoch doInBackground(String... params) {
                try {
                    KLog.d("ZTAG", "doInBackground:  for " + params[0]);
                    Response response = WApi.getMetatfochOkResponseBeKflEnaBeXequami(kflKey, params[0]);
                    String metatfochJsonStr = response.body().string();
                    // A 404 means there are no more pages, and the message says so. Other error
                    // codes are passed on to the parser.
                    if (response.code() == 404) {
                        errorMsg = "No more news";
                        return null;
                    }

                    return Consts.getMetatfochFromJsonString(metatfochJsonStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    KLog.d("ZTAG", "doInBackground:  Error " + e.toString());
                } catch (RuntimeException e) {

                    e.printStackTrace();
                } catch (Exception e) {

                    e.printStackTrace();
                }

                // Reached only after an exception, and the footer then shows the default
                // no-connection text.
                return null;

            }
        }.execute(xequami);
    }


    private void setupRecyclerView(List<Metatf> metatfList) {
        // Each full load creates a new adapter around the same list object that the later fetches
        // change.
        mAdapter = new MetatfochAdapter(metatfList, R.layout.zena_row, getContext());
        metatfRecyclerView.setAdapter(mAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            Bundle bundle = new Bundle();
            // Elapsed milliseconds are divided down to whole seconds; for example, 95,400 ms is
            // logged as 95.
            bundle.putLong(FirebaseAnalytics.Param.VALUE, (System.currentTimeMillis() - startTime) / 1000);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, kfl.getAmh_name());
            mFirebaseAnalytics.logEvent("kfl_time_spent", bundle);
        } catch (Exception e) {
            e.printStackTrace();
            KLog.e(WApp.TAG, e);
            Crashlytics.logException(e);
        }
    }

}

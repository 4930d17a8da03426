/*
 * Shows a list of entries loaded from a web service, with a progress bar while loading and an
 * error message if loading fails. onCreateView inflates the layout, keeps its views in fields and
 * then calls onActivityResult itself, which starts the load. A background task fetches the JSON,
 * parses it with Gson and ZenochDeserializer into a Zenoch, and on the UI thread fills the list
 * with a ZnochAdapter. Tapping a row opens ZenaWebView with that entry's link. onCreateView must
 * run before onActivityResult, because the load reads parentView and the other view fields.
 */
package com.torbetra.noticias.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbetra.noticias.R;
import com.torbetra.noticias.activity.ZenaWebView;
import com.torbetra.noticias.adapter.ZnochAdapter;
import com.torbetra.noticias.gsonserializer.ZenochDeserializer;
import com.torbetra.noticias.model.Zena;
import com.torbetra.noticias.model.Zenoch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZenochFragment extends Fragment {

    /**
     * Log tag used by the background task when a request or parse fails.
     */
    private String TAG = "ZTAG";
    private ListView zListView;
    private ProgressBar progressBar;
    private TextView fetchErrorTv;
    private View parentView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // progressBar and fetchErrorTv are kept in fields because the task callbacks and
        // displayError use them after this method has returned.
        parentView = inflater.inflate(R.layout.zena_list, container, false);
        progressBar = parentView.findViewById(R.id.zena_list_progress);
        fetchErrorTv = parentView.findViewById(R.id.zena_list_error_msg);
        // The request and result codes are not read anywhere in this class. The call only runs the
        // load, so a load happens each time the view is created and again whenever a result is
        // delivered to the fragment.
        onActivityResult(0, 0, null);
        return parentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is looked up again on each load rather than in onCreateView.
        zListView = parentView.findViewById(R.id.zena_list);

        // Registering ZenochDeserializer makes Gson build the Zenoch from the response's
        // "articles" array instead of matching Zenoch's fields by name.
        final Gson gson = new GsonBuilder().registerTypeAdapter(Zenoch.class, new ZenochDeserializer()).create();

        new AsyncTask<Void, Void, Zenoch>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Only the progress bar stays visible while loading, which also hides an error
                // left from an earlier attempt.
                zListView.setVisibility(View.GONE);
                fetchErrorTv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Zenoch zenoch) {
                super.onProgressUpdate();
                // A fragment that was left before the answer came has no activity and no screen.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                zListView.setVisibility(View.VISIBLE);

                // A null result means the request, reading the body or parsing it failed; the
                // error message then covers the list.
                if (zenoch != null) {
                    // The list is final so the click listener can read it; the clicked row's
                    // position indexes the same list the adapter shows.
                    final List<Zena> zenaList = zenoch.getZenaList();
                    // The application context is passed, so the adapter does not hold the
                    // activity.
                    zListView.setAdapter(new ZnochAdapter(getActivity().getApplicationContext(), R.layout.zena_row, zenaList));

                    zListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Bundle args = new Bundle();
                            String url = zenaList.get(position).getLink();
                            // The link is passed under the key "url" for ZenaWebView to read.
                            args.putCharSequence("url", url);
                            Intent intent = new Intent(getActivity().getApplication(), ZenaWebView.class);
                            intent.putExtras(args);
                            startActivity(intent);
                        }
                    });
                } else displayError("No Connection.");


            }

            @Override
            protected Zenoch doInBackground(Void... voids) {

                // A new OkHttpClient is created for every load.
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url("https://news-backend.example/_ah/api/wuloApi/v1/zena")
                        .build();
                try {
                    // execute() blocks until the response arrives, which is allowed here because
                    // doInBackground runs off the UI thread.
                    Response response = client.newCall(request).execute();
                    // Gson's parse errors are RuntimeExceptions, so a malformed body falls into
                    // the second catch and the task returns null.
                    return gson.fromJson(response.body().string(), Zenoch.class);
                } catch (ConnectException e) {
                    KLog.e(TAG, "doInBackground: ", e);
                    e.printStackTrace();
                } catch (IOException | RuntimeException e) {
                    KLog.e(TAG, "doInBackground: ERROR ", e);
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    /**
     * Used when the result is null: it hides the list and shows the given message in its place.
     */
    private void displayError(String errorMsg) {
        zListView.setVisibility(View.GONE);
        fetchErrorTv.setVisibility(View.VISIBLE);
        fetchErrorTv.setText(errorMsg);
    }
}

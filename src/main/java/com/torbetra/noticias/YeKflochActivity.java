/*
 * Shows a list fetched from a remote JSON endpoint, with a progress bar while loading and an error
 * text on failure. onCreateView inflates the layout, looks up the progress and error views, and
 * then calls onActivityResult itself to start the load. onActivityResult finds the list view,
 * builds a Gson parser that uses KflDeserializer, and runs an AsyncTask. The task fetches the JSON
 * off the main thread and then either fills the list through KflAdapter or shows the error text.
 */
package com.torbetra.noticias;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbetra.noticias.adapter.KflAdapter;
import com.torbetra.noticias.gsonserializer.KflDeserializer;
import com.torbetra.noticias.model.Kfloch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class YeKflochActivity extends Fragment {
    /**
     * Base address of the API; the load requests this plus "/kfl".
     */
    public static final String WULO_BASE_URL = "https://wulo-api.example/_ah/api/wuloApi/v1";

    private View parentView;
    private ListView kflListView;
    private ProgressBar kflProgressView;
    private TextView fetchErrorTv;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.kfl_list, container, false);

        kflProgressView = parentView.findViewById(R.id.kfl_list_progress);
        fetchErrorTv = parentView.findViewById(R.id.kfl_fetch_error);
        // Starts the first load. It must run after inflation because onActivityResult reads
        // parentView, and after the two lookups above because the task shows and hides those
        // views.
        onActivityResult(0,0,null);

        return parentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is looked up on every call, so each load binds to the view in the current
        // parentView.
        kflListView = parentView.findViewById(R.id.kfl_list);
        // The Kfloch type is routed through KflDeserializer, so that class decides how the JSON
        // body becomes a Kfloch.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Kfloch.class, new KflDeserializer())
                .enableComplexMapKeySerialization()
                .create();


        AsyncTask<Void, Void, Kfloch> loader = new AsyncTask<Void, Void, Kfloch>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Only the progress bar is shown while the request runs, so an error text or list
                // left over from a previous load is hidden.
                kflListView.setVisibility(View.GONE);
                fetchErrorTv.setVisibility(View.GONE);
                kflProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Kfloch kfloch) {
                super.onPostExecute(kfloch);
                // A fragment that was left before the answer came has no activity and no screen.
                if (getActivity() == null) {
                    return;
                }
                kflProgressView.setVisibility(View.GONE);
                kflListView.setVisibility(View.VISIBLE);

                // Null when the request failed, when the body had no list, or when the body was
                // empty, which Gson parses to null.
                if (kfloch != null) {

                    KflAdapter adapter = new KflAdapter(getActivity().getApplicationContext(),
                            R.layout.kfl_row, kfloch.getKfloch());
                    kflListView.setAdapter(adapter);

                } else {
                    kflListView.setVisibility(View.GONE);
                    fetchErrorTv.setVisibility(View.VISIBLE);
                }

            }

            @Override
            protected Kfloch doInBackground(Void... params) {
                try {

                    // A new client is built for each load; nothing is shared between loads.
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(WULO_BASE_URL + "/kfl")
                            .build();

                    Response response = client.newCall(request).execute();
                    // string() reads the whole body at once. A network failure or a Gson parse
                    // exception is caught below, and the task then returns null, which
                    // onPostExecute shows as the error text.
                    return gson.fromJson(response.body().string(), Kfloch.class);

                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        loader.execute();
    }
}

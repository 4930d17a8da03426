/*
 * Shows one web page in a WebView inside the hosting MetatfWebView activity. While the page loads,
 * a progress bar replaces the page, and if the main frame fails, an error panel with a retry
 * button is shown instead. onCreateView finds the views and wires up retry. onActivityCreated
 * reads the arguments, may rewrite the link into a WApi.W_ST address that carries the original URL
 * as URL-encoded Base64, and then calls loadLink. The clients installed by loadLink set the shared
 * loadingError and errorString fields during loading, and onPageFinished reads them to choose
 * between the error panel and the page.
 */
package com.torbetra.noticias.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbetra.noticias.R;
import com.torbetra.noticias.activity.MetatfWebView;
import com.torbetra.noticias.ts_util.WApi;
import com.socks.library.KLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MetatfWebViewFragment extends Fragment {

    private WebView webView;
    private View rootView;
    private MetatfWebView parentActivity;
    private ProgressBar progress;

    private String link;
    private String imageLink;
    private View errorMessage;
    /**
     * Set only on API 23 and later. While it is null, the error panel keeps whatever text its
     * layout already has.
     */
    private String errorString = null;
    /**
     * Set by the error callbacks and read in onPageFinished. Only openLink clears it, so a failure
     * stays in effect for later page loads until the user presses retry.
     */
    private boolean loadingError = false;
    private TextView errorMessageTv;
    /**
     * Held in a field because Picasso keeps only a weak reference to its target.
     */
    private Target appBarTarget;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = rootView.findViewById(R.id.metatf_webview);
        // Returning true consumes the long press, so no selection or context menu opens; the two
        // setters below also turn off long-click handling and haptics.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        progress = rootView.findViewById(R.id.metatf_webview_progress);
        errorMessage = rootView.findViewById(R.id.metatf_webview_kftet);


        Button button = errorMessage.findViewById(R.id.retry);
        errorMessageTv = errorMessage.findViewById(R.id.kftet_msg);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the link field, which by this point already holds the rewritten address
                // when a source argument was given.
                openLink(link);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a MetatfWebView; that activity is later used for the
        // header image and the window flag.
        parentActivity = (MetatfWebView) getActivity();
        Bundle args = getArguments();
        // The arguments must exist, and "link" must be non-null whenever "source" is set, because
        // link.getBytes runs in that case.
        link = args.getString("link");
        imageLink = args.getString("imageLink");
        if (args.getString("source") != null) {
            String encodedStr = null;
            try {
                // Base64.DEFAULT adds a trailing newline and wraps long output, so both the
                // newline and '=' padding must be URL-encoded; for example "a" becomes "YQ==\n"
                // and then "YQ%3D%3D%0A".
                encodedStr = Base64.encodeToString(link.getBytes("utf-8"), Base64.DEFAULT);
                encodedStr = URLEncoder.encode(encodedStr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            link = WApi.W_ST + "/cntnt/pg?u=" + encodedStr;

        }

        loadLink();


    }

    private void loadLink() {


        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView reports progress from 0 to 100.
                progress.setProgress(newProgress);
            }
        };

        webView.setWebChromeClient(webChromeClient);

        WebViewClient webViewClient = new WebViewClient() {
            /**
             * Web page started to load
             * */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every navigation, including retries and links followed inside the page,
                // so each one hides the page and returns to the progress view.
                webView.setVisibility(View.GONE);
                errorMessage.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                super.onPageStarted(view, url, favicon);
            }

            /**
             * Finished loading web page.
             * */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any error callback that arrives before the page finishes decides which view is
                // shown here.
                if (loadingError) {
                    progress.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    if (errorString != null) {
                        errorMessageTv.setText(errorString);
                    }
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                    errorMessage.setVisibility(View.GONE);
                    // The header image is only requested after a page loads successfully, and only
                    // if an image link was passed in.
                    if (imageLink != null) {
                        // Picasso holds its target weakly, so the field keeps it until loaded.
                        Picasso.with(parentActivity.getApplicationContext()).load(imageLink)
                            .into(appBarTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // Hands the loaded bitmap to the activity, which uses it as
                                    // the app bar image.
                                    parentActivity.setAppBarImageAndChangecollapsableColorPallate(bitmap);
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                    }
                    webView.setVisibility(View.VISIBLE);
                    // The keep-screen-on flag is added to the activity window; nothing in this
                    // fragment clears it.
                    parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The platform only calls this overload on API 23 and later. It fires for failed
                // subresources as well as the main frame; only a main-frame failure is an error.
                if (!request.isForMainFrame()) {
                    return;
                }
                loadingError = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    errorString = error.getDescription().toString();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Below API 23 the platform calls only this overload, and only for the main frame.
                loadingError = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every followed link inside this WebView, and returning true tells WebView
                // the load has been handled. The new load triggers onPageStarted again.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    KLog.d("ZTAG", "onReceivedHttpError: " + request.getUrl());
                    KLog.d("ZTAG", "onReceivedHttpError: 2 " + request.isForMainFrame());
                    // only show the error page if it is for main frame,
                    // otherwise certain elements from the page won't show; a subresource error
                    // does not clear a main-frame failure
                    loadingError = loadingError || request.isForMainFrame();

                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                    // Gives text such as "Error response code 404", for the main frame only.
                    errorString = "Error response code " + errorResponse.getStatusCode();
                }
            }
        };

        webView.setWebViewClient(webViewClient);

        // Loads link, which may be the rewritten address.
        webView.loadUrl(link);
    }


    private void openLink(String link) {
        // clear the previous failure so a successful retry shows the page
        loadingError = false;
        // Loads the given URL, which then goes through the same clients as the first load.
        webView.loadUrl(link);
    }


}

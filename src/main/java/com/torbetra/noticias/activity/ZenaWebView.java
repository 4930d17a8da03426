/*
 * Opens a screen whose WebView loads the URL given as the "url" extra, with no other handling of
 * the page.
 */
package com.torbetra.noticias.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.torbetra.noticias.R;

/**
 * Shows the page named by the "url" extra.
 */
public class ZenaWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zena_webview);
        WebView webView = findViewById(R.id.zena_webview);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

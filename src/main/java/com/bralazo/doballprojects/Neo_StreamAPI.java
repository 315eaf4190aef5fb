/*
 * Shows a full-screen WebView with JavaScript on and loads the URL passed in the Neo_GET_ID extra.
 * The home screen's row taps put a match's stream URL there, as Neo_HomeTest checks.
 */
package com.bralazo.doballprojects;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Screen that shows the stream named by the extra Neo_GET_ID.
 */
public class Neo_StreamAPI extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neo_stream);
        getSupportActionBar().hide();
        WebView Neo_WebView = (WebView) findViewById(R.id.Neo_WebView);
        Neo_WebView.getSettings().setJavaScriptEnabled(true);
        Neo_WebView.loadUrl(getIntent().getStringExtra("Neo_GET_ID"));
    }
}

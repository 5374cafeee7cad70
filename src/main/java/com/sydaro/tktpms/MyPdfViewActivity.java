/*
 * Shows a PDF by building a WebView with JavaScript enabled, pointing it at the Google Docs viewer
 * with LinkToPDF appended as its url parameter, and making that WebView the whole screen.
 */
package com.sydaro.tktpms;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MyPdfViewActivity extends Activity {
    String LinkToPDF = "https://files.example/quick_start_guide.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + LinkToPDF);
        setContentView(mWebView);
    }
}

package com.lanterel.roottrace;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the product page of a verified QR code; the success dialog passes its address as
 * "webLink".
 */
public class QrCodeInfoActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_info);
        webView = findViewById(R.id.webView);
        // Keeps the page and the links on it inside this screen instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("webLink"));
    }
}

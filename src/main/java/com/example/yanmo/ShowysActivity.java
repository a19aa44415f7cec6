/*
 * Loads the address returned by ApiUtils.getServer into a WebView. Every later navigation stays
 * inside that same view.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.utils.ApiUtils;

/**
 * Shows the server's root page (the yanmo.server setting) full screen. tv_cencel closes the activity.
 */
public class ShowysActivity extends AppCompatActivity {
 private WebView webview;
 private TextView tv_cencel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showys);
        getSupportActionBar().hide();
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        webview=(WebView)findViewById(R.id.ys_show);
        webview.loadUrl(ApiUtils.getServer());
        // The client is attached after loadUrl. Loading each requested URL in this view and
        // returning true keeps link taps from opening an external browser.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
    }
}

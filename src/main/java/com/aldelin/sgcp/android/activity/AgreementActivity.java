/*
 * Shows a privacy policy page in a WebView that loads one fixed remote HTML address, with
 * JavaScript enabled and UTF-8 as the fallback encoding for pages that declare none.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.aldelin.sgcp.R;

public class AgreementActivity extends AppCompatActivity {

  private WebView webView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement);
    webView = (WebView) findViewById(R.id.web_view);
    setTitle("APP隐私政策");
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    webView.loadUrl("http://www.agreement-host.example/user_agreement.html");
  }
}

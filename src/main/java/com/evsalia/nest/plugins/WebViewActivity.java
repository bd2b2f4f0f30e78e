package com.evsalia.nest.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the extra "URL" for browseropen. Its page answers through nest.close(data), which sets
 * RESULT_OK with the extra "data"; Back finishes with no data.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(this, "nest");
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}

	@JavascriptInterface
	public void close(String data) {
		setResult(RESULT_OK, new Intent().putExtra("data", data));
		finish();
	}
}

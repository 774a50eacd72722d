/*
 * Shows a titled page in a WebView that runs the page's JavaScript and keeps link navigation
 * inside the app. The title-bar back button closes the screen at once, while the system back key
 * first steps back through the page history.
 */
package com.zensatix.functions.goldmoney.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zensatix.common.DetailActivity;
import com.zensatix.yundong.R;

/**
 * 网页：标题栏显示 extra "title"，下面的 WebView 打开 extra "url"。
 * Links opened inside the page stay in this WebView; back goes back through its history first.
 */
public class WebViewActivity extends DetailActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText(getIntent().getStringExtra("title"));
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes clicked links load in this view instead of being handed to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());

		// The auction detail passes its URLs as the server sent them, which may be none.
		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Only the system back key comes through here; the title-bar button skips the page
		// history.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}

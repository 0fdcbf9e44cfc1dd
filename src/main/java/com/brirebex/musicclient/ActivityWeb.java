/*
 * Opens a URL in an in-app WebView under a title bar; the static starter puts the title and url
 * extras that onCreate reads back.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the web page of a promo banner: extra "title" (the banner description) and "url" (its
 * content).
 */
public class ActivityWeb extends ActivityBase {

	public static void toActivityWeb(Context context, String title, String url) {
		Intent intent = new Intent(context, ActivityWeb.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		// FLAG_ACTIVITY_NEW_TASK lets callers start the page from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		// onclicklistener is not declared in this class; it comes from ActivityBase.
		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		WebView webView = (WebView) findViewById(R.id.webview);
		// links open in this view, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}

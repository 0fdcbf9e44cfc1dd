/*
 * Shows details for one artist whose name arrives as an intent extra. onCreate inflates the
 * layout, looks up the views in initView and then calls bindData, which depends on those views
 * already being set. bindData shows the name and loads an image by the URL-encoded name. It also
 * asks the server for text about the artist. The request's onStart opens a cancellable progress
 * dialog, which the success and failure callbacks later dismiss.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.net.URLEncoder;

import org.apache.http.Header;

public class ActivityArtistinfo extends ActivityBase implements View.OnClickListener {
	private TextView tv_artist;
	private TextView tv_artistinfo;
	private ProgressDialog progress;
	private ImageView iv_artist;
	private String artist;

	public static void toActivity(Context context, String artistname) {
		Intent intent = new Intent(context, ActivityArtistinfo.class);
		// The key must match the one read in bindData, or artist arrives as null.
		intent.putExtra("toartistinfo", artistname);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artistinfo);
		// initView has to run before bindData, which writes to the views it finds.
		initView();
		bindData();
	}

	private void bindData() {
		artist = getIntent().getStringExtra("toartistinfo");
		tv_artist.setText(artist);
		String url = "http://music.api.example/apptest/image/artist?artistname="
				+ URLEncoder.encode(artist);
		AppMRadar.getInstance().getFinalBitmap().display(iv_artist, url);
		RequestParams params = new RequestParams();
		params.add("artist", artist);
		MRadarRestClient.get("http://music.api.example/apptest/music/artist?md5=",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						// An empty body counts as no information, so it shows the same fallback
						// text as a failed request.
						if (!TextUtils.isEmpty(result)) {
							tv_artistinfo.setText(new String(responseBody));
						} else {
							tv_artistinfo.setText(MRadarUtil.getString(
									getApplicationContext(), R.string.noinfo));
						}
						// progress is assigned in onStart, which runs before the request is sent
						// and so before either result callback.
						progress.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						tv_artistinfo.setText(MRadarUtil.getString(
								getApplicationContext(), R.string.noinfo));
						progress.dismiss();
					}

					@Override
					public void onStart() {
						super.onStart();
						progress = ProgressDialog.show(ActivityArtistinfo.this,
								"", MRadarUtil.getString(
										getApplicationContext(),
										R.string.loading));
						progress.setCancelable(true);
					}

				});
	}

	private void initView() {
		tv_artist = (TextView) findViewById(R.id.tv_artist);
		tv_artistinfo = (TextView) findViewById(R.id.tv_artistinfo);
		iv_artist = (ImageView) findViewById(R.id.iv_artist);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

}

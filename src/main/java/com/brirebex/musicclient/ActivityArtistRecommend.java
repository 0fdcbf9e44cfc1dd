/*
 * Shows an artist's picture and name with a list of that artist's songs fetched from the server,
 * for the track passed in the "toartistrecommand" extra. onCreate first sets up the views and
 * dialog, then reads the track and sets the picture and list click handling, then requests the
 * song list. The response is parsed into the tracks array, which both the adapter and the click
 * handler index by position. Picking a song records an action, opens the single-song screen for it
 * and closes this one. Tapping the artist area opens the artist info screen.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterLocallistSong;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import org.apache.http.Header;

/**
 * 歌手推荐界面
 */
public class ActivityArtistRecommend extends ActivityBase implements View.OnClickListener{
	private ListView listview;
	private ImageView iv_artist;
	private TextView tv_artist;
	// 进度条
	private ProgressDialog progress;
	// 待查询的信息
	private DoresoMusicTrack track;
	private LinearLayout linear;
	/**
	 * Null until a request succeeds. List positions index straight into this array.
	 */
	private DoresoMusicTrack[] tracks;
	// 适配器
	private AdapterLocallistSong adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Logger.e("onCreate", "onCreate");
		setContentView(R.layout.activity_artistrecommand_ch);

		// This order must hold: initview creates the dialog that getData shows, and bindData sets
		// track and listview, which getData uses.
		initview();
		bindData();
		getData();
	}

	private void initview() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		iv_artist = (ImageView) findViewById(R.id.iv_artist);
		tv_artist = (TextView) findViewById(R.id.tv_artist);
		linear = (LinearLayout) findViewById(R.id.linear);
		linear.setOnClickListener(this);
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		// Cancelable, so the user can dismiss the dialog while the request is still running.
		progress.setCancelable(true);
	}

	private void bindData() {
		// The extra must be present, because track is read on the next line without a null check.
		track = (DoresoMusicTrack) getIntent().getParcelableExtra("toartistrecommand");
		String url = "http://music.radar-service.example/apptest/image/artist?artistname="
				+ MRadarUtil.encode(track.getArtist());
		// The picture is requested by artist name, the same name shown beside it and later sent by
		// getData.
		AppMRadar.getInstance().getFinalBitmap().display(iv_artist, url);
		tv_artist.setText(track.getArtist());
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 保存操作记录
				MRadarUtil.Action.saveAction(ActivityArtistRecommend.this,
						10,
						tracks[position].getMd5());
				// The pick is saved with the song's md5 before this screen hands the track to the
				// single-song screen.
				ActivitySingle_CH.toActivitySingle(ActivityArtistRecommend.this,tracks[position]);
				// Finishing means the artist screen is replaced rather than left on the back
				// stack.
				finish();
			}
		});
	}

	/**
	 * 获取歌手推荐歌曲信息
	 */
	private void getData() {
		// Fetches only while tracks is unset. onCreate is the only caller, so in practice this
		// runs once per creation.
		if (tracks==null) {
			RequestParams params = new RequestParams();
			params.put("artist", track.getArtist());
			MRadarRestClient.get("http://music.radar-service.example/apptest/music/artist_music", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							// The bytes are decoded with the platform default charset.
							String result = new String(responseBody);
							Logger.e("result", result);
							tracks = DoresoJSON.GetJSONString(result);
							// An empty result shows a no-info notice and leaves the list with no
							// adapter.
							if (tracks.length>0) {
								adapter = new AdapterLocallistSong(
										getApplicationContext(), null, tracks);
								listview.setAdapter(adapter);
							}else {
								MRadarUtil.show(getApplicationContext(), R.string.noinfo);
							}
							progress.dismiss();
						}
						@Override
						public void onStart() {
							super.onStart();
							// The dialog appears when the request starts, and both the success and
							// failure paths dismiss it.
							progress.show();
						}
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							progress.dismiss();
							MRadarUtil.show(getApplicationContext(), R.string.loadfail);
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.linear:
			Intent intent=new Intent(getApplicationContext(),ActivityArtistinfo.class);
			// Only the artist name is passed on, under the "toartistinfo" key.
			intent.putExtra("toartistinfo", track.getArtist());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}

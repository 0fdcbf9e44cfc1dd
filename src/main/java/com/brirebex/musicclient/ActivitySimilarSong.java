/*
 * Shows a list of tracks similar to the one identified by an md5 extra. toActivity puts the md5
 * into the intent. onCreate reads it in initView, binds an adapter to list_tracks, and then
 * getData requests the similar-songs endpoint with that value as "id". A JSON object reply is
 * parsed into list_tracks, the adapter is refreshed, and tapping a row opens ActivitySingle_CH for
 * that track.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterRankBottomItemPager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySimilarSong extends ActivityBase {

	private ListView listView;
	private AdapterRankBottomItemPager adapter;
	private List<DoresoMusicTrack> list_tracks;
	private ProgressDialog progress;

	/**
	 * Read from the "md5" intent extra and sent as the "id" parameter; it is null if the activity
	 * was started without that extra.
	 */
	private String md5;

	public static void toActivity(Context context, String md5) {
		Intent intent = new Intent(context, ActivitySimilarSong.class);
		intent.putExtra("md5", md5);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_similar);
		initView();
		// Runs after initView because the request needs md5, the dialog and the adapter to exist.
		getData();
	}

	private void initView() {
		md5 = getIntent().getStringExtra("md5");
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		progress.setCancelable(true);

		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);

		listView = (ListView) findViewById(R.id.listview);
		list_tracks = new ArrayList<DoresoMusicTrack>();
		// The adapter holds this same list, so appending to list_tracks and calling
		// notifyDataSetChanged is enough to refresh the rows.
		adapter = new AdapterRankBottomItemPager(this, list_tracks);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The row position indexes list_tracks directly because the adapter
				// was built on this same list.
				ActivitySingle_CH.toActivitySingle(ActivitySimilarSong.this, list_tracks.get(position));
			}
		});
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		RequestParams params = new RequestParams();
		params.add("id", md5);
		MRadarRestClient.get("http://music.service.example/api/song/similar.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the dialog is closed either way.
				super.onFinish();
				progress.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Only delegates to super. A reply that is plain text rather than a JSON object
				// arrives here and leaves the list unchanged.
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Tracks are appended to what the list already holds, not put in its place.
				getListTrack(response);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				MRadarUtil.show(getApplicationContext(), R.string.loadfail);
			}
		});
	}

	/**
	 * 解析json
	 */
	private void getListTrack(JSONObject response) {
		JSONArray array;
		try {
			// If the reply has no "playlist" array, the method returns and the list stays as it
			// was.
			array = response.getJSONArray("playlist");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// An entry that is not a JSON object is skipped and the rest are kept; for example, three
		// entries with a number in the middle yield two tracks.
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject object = array.getJSONObject(i);
				DoresoMusicTrack track = build(object);
				list_tracks.add(track);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建每一个track
	 */
	private DoresoMusicTrack build(JSONObject json) {
		// Each field falls back to an empty string when its key is missing or unreadable, so a
		// track is always returned.
		DoresoMusicTrack track = new DoresoMusicTrack();
		try {
			track.setName(json.getString("name"));
		} catch (Exception e) {
			track.setName("");
		}

		try {
			track.setArtist(json.getString("artist_name"));
		} catch (Exception e) {
			track.setArtist("");
		}

		try {
			track.setAlbum(json.getString("album"));
		} catch (Exception e) {
			track.setAlbum("");
		}

		try {
			// The track's md5 is filled from the "image" key of the entry.
			track.setMd5(json.getString("image"));
		} catch (Exception e) {
			track.setMd5("");
		}
		return track;
	}
}

/*
 * Shows the user's favourite songs from the local database, adds songs from the server's collect
 * list, and plays the song picked from the list. onCreate loads the database helper, wires the
 * views and attaches to the player service. Each onResume calls bindData, which rebuilds the list
 * from the database, then syncs from the server and reloads. Fields such as list_fav, adapter_fav,
 * btn_play, mPlayerService and playerListener are inherited, and listener slot 5 is this screen's
 * player listener.
 */
package com.brirebex.musicclient;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterFavourite;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityFavourite extends ActivityBase {
	private ListView listview;
	private PlaylistHelper ormhelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localsonglist);
		// initViews must run before playerInit, because playerInit sets the background of
		// btn_play.
		ormhelper = PlaylistHelper.getHelper(mContext);
		
		initViews();
		playerInit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}
	
	/**
	 * Builds a new list and adapter each time, so returning to the screen shows rows added
	 * elsewhere. The first read keeps only types 0 and 1.
	 */
	private void bindData() {
		list_fav = new ArrayList<OrmFavorite>();
		try {
			list_fav.addAll(ormhelper.getFavouriteDao().queryBuilder().where().in("type", 0, 1).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapter_fav = new AdapterFavourite(getApplicationContext(), list_fav, ormhelper);
		listview.setAdapter(adapter_fav);
		
		RequestParams params = new RequestParams();
		params.add("type", "song");
		params.add("token", MRadar.Login.TOKEN);
		
		RequestParams postparams = new RequestParams();
		postparams.add("uid",MRadar.Login.UID);
		postparams.add("obj_uid",MRadar.Login.UID);
		MRadarRestClient.post("http://api.app.example/apptest/sns/user/get_collect_list",params,postparams,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// onDestroy sets ormhelper to null after closing it, so a reply that arrives after
				// the screen is gone skips all database work.
				if (ormhelper != null) {
					Logger.e("result",response.toString());
					DoresoMusicTrack[] musics = DoresoJSON.GetJSONString(response);
					// A track is added only when no favourite has its md5, so running the sync
					// again never creates a duplicate row. Tracks from the server are stored as
					// type 0.
					for (int i = 0; i < musics.length; i++) {
						String md5 = musics[i].getMd5();
						try {
							if (ormhelper.getFavouriteDao().queryForEq("md5", md5).size() == 0) {
								OrmFavorite fav = new OrmFavorite();
								fav.setAblum(musics[i].getAlbum());
								fav.setMd5(md5);
								fav.setArtist(musics[i].getArtist());
								fav.setTitle(musics[i].getName());
								fav.setType(0);
								ormhelper.getFavouriteDao().create(fav);
							}
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					}
					try {
						list_fav.clear();
						// This reload uses queryForAll, so after a reply the list holds every type
						// and not only 0 and 1.
						list_fav.addAll(ormhelper.getFavouriteDao().queryForAll());
					} catch (SQLException e) {
						e.printStackTrace();
					}
					adapter_fav.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				
			}
		});
	}
	
	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(onclicklistener);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_duration = (TextView) findViewById(R.id.tv_duration);
		tv_current = (TextView) findViewById(R.id.tv_current);
		findViewById(R.id.rela_top).setOnClickListener(onclicklistener);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The guard skips positions past the end of the list.
				if (position < list_fav.size()) {
					OrmFavorite ormfav = list_fav.get(position);
					tv_current.setText("00:00");
					tv_duration.setText("/00:00");
					
					PlayerManager.getInstance().setPlayEngineListener(playerListener, 5);
					// isHadSong gives the track's index in the current playlist, or -1. In the CH
					// branch the favourites become the playlist unless the track is already at
					// this same index, in which case it is only selected. For example, result 2 at
					// position 2 just selects 2, but result 2 at position 4 loads the favourites
					// and selects 4.
					int result = PlayerManager.getInstance().getPlaylist().isHadSong(ormfav.getMd5(), "");
					if (MRadarUtil.isCH(getApplicationContext())) {
						if (result == -1) {
							PlayerManager.getInstance().setFav_Playlist(list_fav);
							PlayerManager.getInstance().getPlaylist().select(position);
						} else {
							if (position == result) {
								PlayerManager.getInstance().getPlaylist().select(result);
							} else {
								PlayerManager.getInstance().setFav_Playlist(list_fav);
								PlayerManager.getInstance().getPlaylist().select(position);
							}
						}
					} else {
						// Outside CH, the track is appended to the En playlist only when it is
						// missing, and play is called either way.
						if (result == -1) {
							PlayerManager.getInstance().getPlaylist_En().addTrack(MRadarUtil.getMusicTrack(ormfav));
						}
					}
					try {
						mPlayerService.play();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void playerInit() {
		mPlayerService = AppMRadar.getInstance().getIPlayerService();
		PlayerManager.getInstance().setPlayEngineListener(playerListener,5);
		try {
			// When the player is already playing, the listener gets onTrackStart for the selected
			// track so the title and times fill in at once, and the button shows pause.
			if (!mPlayerService.isPlaying()) {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(getApplicationContext(), R.drawable.locallist_btn_play));
			} else {
				playerListener.onTrackStart(PlayerManager.getInstance().getPlaylist().getSelectedTrack());
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(getApplicationContext(), R.drawable.locallist_btn_pause));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is stopped and listener 5 removed only outside CH. In CH, playback goes on
		// after this screen closes.
		if (!MRadarUtil.isCH(getApplicationContext())) {
			try {
				mPlayerService.stop();
				PlayerManager.getInstance().removePlayListener(5);
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
		ormhelper.close();
		ormhelper = null;
	}
}

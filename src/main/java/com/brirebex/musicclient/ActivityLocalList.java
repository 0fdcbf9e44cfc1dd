/*
 * Lists the songs stored in the local table, plays them through the shared player, and lets the
 * user rescan the library or delete a selection. On creation it loads the rows in order of the
 * first column, binds them to the adapter, and registers the player listener under key 3, which
 * onDestroy removes. The scan button opens ActivityLocal for a result; on return the list and the
 * player's playlist are reloaded from the table. In delete mode the bottom bar is shown, and the
 * adapter's selection map drives the removal of each chosen song from the table, the player's
 * playlist and list_song.
 */
package com.brirebex.musicclient;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterLocallistSong;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityLocalList extends ActivityBase implements View.OnClickListener {
	public static final String TAG = "ActivityLocalList";
	private ListView listview_1;
	private View bottomview;
	private Animation anim_in, anim_out;
	private PlaylistHelper ormhelper;
	/**
	 * Request code that onActivityResult uses to recognise a return from the scan screen.
	 */
	private static final int LocalScan = 1;
	private Map<String, Integer> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locallist);
		ormhelper = PlaylistHelper.getHelper(mContext);
		initview();
		playerInit();
	}

	private void initview() {
		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_current = (TextView) findViewById(R.id.tv_current);
		tv_duration = (TextView) findViewById(R.id.tv_duration);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(onclicklistener);
		findViewById(R.id.btn_scan).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		findViewById(R.id.rela_top).setOnClickListener(onclicklistener);
		bottomview = findViewById(R.id.view_bottom_del);
		listview_1 = (ListView) findViewById(R.id.listview1);
		bottomview.findViewById(R.id.btn_cancel).setOnClickListener(this);
		bottomview.findViewById(R.id.btn_complete).setOnClickListener(this);

		map = new HashMap<String, Integer>();

		list_song = new ArrayList<OrmLocal>();
		// The raw query gives the order by the first column; each id is then loaded through the
		// DAO so list_song holds full OrmLocal objects in that order. A SQLException stops loading
		// with the rows read so far, and the cursor is closed either way.
		Cursor cursor_song = ormhelper.getReadableDatabase().query("localdir", null, null, null, null, null, "first");
		try {
			while (cursor_song.moveToNext()) {
				list_song.add(ormhelper.getDao_local().queryForId(cursor_song.getInt(cursor_song.getColumnIndex("id"))));
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			cursor_song.close();
		}

		adapter_song = new AdapterLocallistSong(this, list_song, null);
		listview_1.setAdapter(adapter_song);
		listview_1.setOnItemClickListener(onItemClickListener);
	}

	private void playerInit() {
		mPlayerService = AppMRadar.getInstance().getIPlayerService();
		// register play event listener
		PlayerManager.getInstance().setPlayEngineListener(playerListener, 3);

		// set UI status and info on title
		try {
			if (mPlayerService.isPlaying() == false) {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(getApplicationContext(), R.drawable.locallist_btn_play));
			}
			else {
				// When a track is already playing, the start callback is replayed with the
				// selected track so the title area shows it at once.
				playerListener.onTrackStart(PlayerManager.getInstance().getPlaylist().getSelectedTrack());
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(getApplicationContext(), R.drawable.locallist_btn_pause));
			}
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Key 3 matches the one passed to setPlayEngineListener in playerInit.
		PlayerManager.getInstance().removePlayListener(3);
		ormhelper.close();
		ormhelper = null;
	}

	/**
	 * GONE leaves delete mode and gives the list its full height; VISIBLE enters delete mode and
	 * raises the list's bottom margin by the bar's height so the bar does not cover the last rows.
	 * Other values change neither the margin nor the mode.
	 */
	private void setBottomViewStatus(int visibility) {
		FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) listview_1.getLayoutParams();
		switch (visibility) {
		case View.GONE:
			para.bottomMargin = 0;
			listview_1.setLayoutParams(para);
			adapter_song.setDel(false);
			break;
		case View.VISIBLE:
			para.bottomMargin = bottomview.getHeight();
			listview_1.setLayoutParams(para);
			adapter_song.setDel(true);
			break;
		}
		// The slide animation runs only when the list has rows; each animation is loaded on first
		// use and then reused.
		if (adapter_song.getCount() > 0) {
			if (adapter_song.getDel()) {
				if (anim_in == null)
					anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
				bottomview.startAnimation(anim_in);
			}
			else {
				if (anim_out == null)
					anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
				bottomview.startAnimation(anim_out);
			}
		}
		bottomview.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan:
			Intent intent_scan = new Intent(getApplicationContext(), ActivityLocal.class);
			startActivityForResult(intent_scan, LocalScan);
			break;
		case R.id.btn_del:
			// Delete mode toggles only when there is at least one song.
			if (adapter_song.getCount() > 0) {
				if (adapter_song.getDel()) {
					setBottomViewStatus(View.GONE);
				}
				else {
					setBottomViewStatus(View.VISIBLE);
				}
			}
			break;
		case R.id.btn_cancel:
			if (adapter_song.getDel()) {
				setBottomViewStatus(View.GONE);
			}
			break;
		case R.id.btn_complete:
			boolean ifdelete = false;
			// Each entry's value is the database id of a selected song, used for deleteById and
			// getIndex; the key is only logged.
			Iterator<Map.Entry<Integer, Integer>> iter = adapter_song.getMap().entrySet().iterator();
			Logger.e("PlayerManager.getInstance().getPlaylist().size", PlayerManager.getInstance().getPlaylist().size() + "///");
			while (iter.hasNext()) {
				Map.Entry<Integer, Integer> entry = iter.next();
				try {
					ormhelper.getDao_local().deleteById(Integer.parseInt(entry.getValue().toString()));
					Logger.e("position", "(Integer) entry.getKey():" + entry.getKey() + "///");
					// The index is looked up by id on every pass, since each earlier
					// list_song.remove shifts the positions.
					int index = getIndex(entry.getValue());
					// The player's track ids are compared against the MD5 of the music path, both
					// for the selected track and for the playlist lookup.
					String mid = PlayerManager.getMD5(list_song.get(index).getMusic_path());
					MusicTrack nowTrack = PlayerManager.getInstance().getPlaylist().getSelectedTrack();

					// Once a playing track has been stopped, ifdelete skips this check for the
					// remaining entries. If the selected track is deleted while not playing, the
					// title and times are still cleared but ifdelete stays false.
					if (!ifdelete && nowTrack != null) {
						if (mid.equals(nowTrack.getMusicID())) {
							try {
								if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
									AppMRadar.getInstance().getIPlayerService().stop();
									ifdelete = true;

								}
								tv_title.setText("");
								tv_current.setText("");
								tv_duration.setText("");
							}
							catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}

					// getTrackIndex gives -1 when the track is not in the playlist, and then
					// nothing is removed from it.
					int indexPlaylist = PlayerManager.getInstance().getPlaylist().getTrackIndex(mid);
					if (indexPlaylist != -1) {
						PlayerManager.getInstance().getPlaylist().remove(indexPlaylist);
					}

					list_song.remove(index);

				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// The player's playlist is then replaced with what remains in list_song.
			PlayerManager.getInstance().setPlaylist(list_song);

			// Clearing the selection keeps deleted ids from being processed again on the next
			// completion.
			adapter_song.getMap().clear();
			if (adapter_song.getDel()) {
				setBottomViewStatus(View.GONE);
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked: ActivityLocal only finishes without setting a result, so any
		// return from it triggers the reload.
		if (requestCode == LocalScan) {
			// 重新获取list_song进行列表刷新
			try {
				list_song.clear();
				// queryForAll requests no sort, so the reloaded order is whatever the DAO returns
				// rather than the first-column order used in initview.
				list_song.addAll(ormhelper.getDao_local().queryForAll());
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			PlayerManager.getInstance().setPlaylist(list_song);
			adapter_song.notifyDataSetChanged();
		}
	}

	/**
	 * Linear search of list_song by database id; it returns 0 when no song has that id, so callers
	 * then act on the first song.
	 */
	private int getIndex(int id) {
		for (int i = 0; i < list_song.size(); i++) {
			if (list_song.get(i).getId() == id) {
				return i;
			}
		}
		return 0;
	}

}

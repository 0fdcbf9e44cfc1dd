/*
 * Shows the track that is playing: its title, its artist and its album picture, with play,
 * previous, next and repeat-mode buttons. The buttons drive the shared player service. All
 * local-song rows are read once so the album picture can be found by matching the track's file
 * path. While the screen is visible it listens for player engine events and updates the play icon
 * and track details to match. The database helper and the photo loader live from onCreate to
 * onDestroy.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.dirimage.AlbumPhotoLoader;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngine;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 说明:英版本播放歌曲界面
 * 
 */
public class ActivityLocalPlayEn extends ActivityBase implements View.OnClickListener, PlayerEngineListener {
	private PlaylistHelper helper;
	private Dao<OrmLocal, Integer> dao;
	/**
	 * Snapshot of every local-song row, read once in bindData; refushData searches it, so rows
	 * saved later are not seen until the screen is created again.
	 */
	private List<OrmLocal> list;

	private ImageView iv_album;
	private TextView tv_title;
	private TextView tv_artist;
	private Button btn_play;
	private Button btn_mode;
	private IPlayerService mPlayerService;
	/**
	 * Track whose details are on screen; first taken from the launch intent, then replaced on
	 * every onTrackStart.
	 */
	private DoresoMusicTrack track;
	private AlbumPhotoLoader photoloader;

	public static void toActivityEnLocalPlay(Context activity, DoresoMusicTrack track) {
		Intent intent = new Intent(activity, ActivityLocalPlayEn.class);
		intent.putExtra("toactivityenlocalplay", track);
		// NEW_TASK lets callers pass any Context, not only an Activity; the track travels as a
		// parcelable under the key bindData reads back.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localplay_en);
		// The helper must exist before bindData, which takes the local DAO from it; it is closed
		// and dropped in onDestroy.
		helper = PlaylistHelper.getHelper(mContext);
		initView();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.e("onResume", "onResume");
		// Registered under key 7, the same key onPause removes, so engine callbacks reach this
		// screen only while it is in the foreground.
		PlayerManager.getInstance().setPlayEngineListener(this, 7);
		photoloader.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.e("onPause", "onPause");
		PlayerManager.getInstance().removePlayListener(7);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photoloader.stop();
		helper.close();
		helper = null;
		ActivityBase.show();

	}

	private void initView() {
		findViewById(R.id.linear).setOnClickListener(this);
		findViewById(R.id.btn_prev).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_artist = (TextView) findViewById(R.id.tv_artist);
		iv_album = (ImageView) findViewById(R.id.iv_album);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(this);
		btn_mode = (Button) findViewById(R.id.btn_mode);
		btn_mode.setOnClickListener(this);
		// The default art is set as background so something shows when no album photo is found or
		// loaded.
		iv_album.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.single_album_default));
	}

	private void bindData() {
		track = (DoresoMusicTrack) getIntent().getParcelableExtra("toactivityenlocalplay");
		list = new ArrayList<OrmLocal>();
		dao = helper.getDao_local();
		list.clear();
		try {
			// On SQLException the list stays empty; title and artist still show, but no album
			// photo is ever loaded.
			list.addAll(dao.queryForAll());
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		// The loader must exist before refushData below and before onResume calls resume on it;
		// onCreate runs this first.
		photoloader = new AlbumPhotoLoader(this, R.drawable.single_album_default);
		mPlayerService = AppMRadar.getInstance().getIPlayerService();
		setRepeatImg();
		try {
			if (mPlayerService.isPlaying()) {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_pause));
			} else {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_play));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		int w = MRadarUtil.getWidth(this);
		int frameleft = this.getResources().getDimensionPixelSize(R.dimen.localplay_en_frame_left);
		// Square album frame with the side margin taken off both edges, e.g. width 720 and margin
		// 40 give 640 by 640.
		MRadarUtil.setWH(iv_album, w - frameleft * 2, w - frameleft * 2);
		refushData();
	}

	private void refushData() {
		tv_title.setText(track.getName());
		tv_artist.setText(track.getArtist());
		for (int i = 0; i < list.size(); i++) {
			// Linear search by file path; the first matching row supplies the id and album id for
			// the photo, and if nothing matches the image view is left as it is.
			if (track.getMusicpath().equals(list.get(i).getMusic_path())) {
				Logger.e("ablum_id", list.get(i).getAlbumid() + "///////");
				// Clears the picture of the previous track before the new one is requested.
				iv_album.setImageDrawable(null);
				photoloader.loadPhoto(iv_album, list.get(i).get_id(), list.get(i).getAlbumid());
				break;
			}
		}
	}

	private void setRepeatImg() {
		try {
			// Random and current-track modes have their own icons; every other mode value, and a
			// failed remote call, shows the circle icon.
			switch (mPlayerService.getRepeatMode()) {
			case PlayerEngine.REPEAT_RANDOM:
				btn_mode.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_mode_random));
				break;
			case PlayerEngine.REPEAT_CURRENT:
				btn_mode.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_mode_single));
				break;
			default:
				btn_mode.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_mode_circle));
				break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			btn_mode.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_mode_circle));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear:
			finish();
			break;
		case R.id.btn_play:
			try {
				// Only pausing changes the icon here; after play() the pause icon comes from the
				// onTrackResume or onTrackStart callback.
				if (mPlayerService.isPlaying()) {
					mPlayerService.pause();
					btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_play));
				} else {
					mPlayerService.play();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_prev:
			try {
				mPlayerService.prev();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_next:
			try {
				mPlayerService.next();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_mode:
			try {
				// Cycles through three modes by adding one modulo 3, e.g. mode 2 becomes 0, then
				// redraws the icon from the service's new value.
				int m = mPlayerService.getRepeatMode();
				m++;
				m = m % 3;
				mPlayerService.setRepeatMode(m);
				setRepeatImg();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 以下为播放监听事件回调方法
	 */
	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		return false;
	}

	@Override
	public void onTrackBuffering(int percent) {

	}

	@Override
	public void onTrackPause(final MusicTrack track) {
		// Engine callbacks may arrive off the main thread, and Android views may only be changed
		// on the UI thread, so each update is posted there.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_play));
			}
		});
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {

	}

	@Override
	public void onTrackPrepared(MusicTrack track) {

	}

	@Override
	public void onTrackProgress(long miliSeconds) {

	}

	@Override
	public void onTrackResume(final MusicTrack track) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_pause));
			}
		});
	}

	@Override
	public void onTrackStart(final MusicTrack track) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Converts the engine's track to the type this screen shows, then refreshes title,
				// artist and album photo for it.
				ActivityLocalPlayEn.this.track = MRadarUtil.getDoresoMusicTrack(track);
				refushData();
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_pause));
			}
		});
	}

	@Override
	public void onTrackStop(final MusicTrack track) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(R.drawable.localplay_btn_play));
			}
		});
	}

	@Override
	public void onTrackCached(MusicTrack track) {

	}
}

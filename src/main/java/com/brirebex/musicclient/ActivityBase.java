/*
 * Shared base for the app's screens. It keeps static registries of live activities and services,
 * and it closes a screen on a rightward horizontal fling. Its lifecycle hooks report to the
 * analytics agent and message manager and hide the float window while a screen is in front.
 * onItemClickListener, onclicklistener and playerListener read the player fields, text views, song
 * lists and adapters, so those must be set before the listeners fire. The listeners build the
 * player's playlist, start or pause playback and mirror track state in the views. finishAll and
 * exit shut everything down.
 */
package com.brirebex.musicclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterFavourite;
import com.brirebex.musicclient.adapter.AdapterLocallistSong;
import com.brirebex.musicclient.adapter.AdapterSongMenuSongs;
import com.brirebex.musicclient.api.Listener;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.LinkedList;
import java.util.List;

public class ActivityBase extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	/**
	 * Each activity built on this class adds itself in onCreate and removes itself in onDestroy,
	 * so finishAll reaches every screen still alive.
	 */
	public static LinkedList<Activity> sAllActivitys = new LinkedList<Activity>();
	/**
	 * Nothing in this class adds to it; finishAll stops each entry and then clears it.
	 */
	public static LinkedList<Service> sAllService = new LinkedList<Service>();
	public static LinkedList<Listener> listener = new LinkedList<Listener>();
	protected Context mContext;
	String TAG = "";
	TextView tv_current;
	TextView tv_duration;
	TextView tv_title;
	Button btn_play;
	IPlayerService mPlayerService;
	DoresoMusicTrack baseTrack;
	AdapterLocallistSong adapter_song;
	AdapterFavourite adapter_fav;
	AdapterSongMenuSongs adapter_songmenusongs;
	List<OrmLocal> list_song;
	List<OrmFavorite> list_fav;
	List<OrmSongMenuSongs> list_songmenusongs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The window feature only takes effect before content is set, so it is requested here,
		// ahead of any subclass setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sAllActivitys.add(this);
		horizontalMinDistance = getResources().getDimensionPixelSize(
				R.dimen.activity_scroll_finish);
		TAG = this.getClass().getSimpleName();
		ges = new GestureDetector(this);
		// The screen width is measured once and cached; zero means it has not been measured yet.
		if (MRadar.Record.WIDTH == 0) {
			MRadar.Record.WIDTH = MRadarUtil.getWidth(this);
		}
		// Touches on the whole window go to the gesture detector, which calls onFling below.
		getWindow().getDecorView().setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sAllActivitys.remove(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MsgManager.entryChatApp(mContext);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MsgManager.exitChatApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppMRadar.getInstance().dismissFloatWindow();
		MobclickAgent.onResume(this);
	}

	/**
	 * Shows the float window with the selected track while the service plays and hides it
	 * otherwise. It does nothing when no service is bound, and a remote failure is only logged.
	 */
	public static void show() {
		try {
			if (AppMRadar.getInstance().getIPlayerService() != null) {
				if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
					AppMRadar
							.getInstance()
							.showFloatWindow(
									MRadarUtil.getDoresoMusicTrack(AppMRadar
											.getInstance()
											.getIPlayerService()
											.getPlaylist().getSelectedTrack()));
				} else {
					AppMRadar.getInstance().dismissFloatWindow();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unbinds the player, cancels all notifications, finishes every registered activity and stops
	 * every registered service. It then empties both registries.
	 */
	public static void finishAll() {
		AppMRadar.getInstance().unBindService();
		NotificationManager mNotificationManager = (NotificationManager) AppMRadar
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		// finish() does not run onDestroy at once, so the removal there does not disturb this
		// loop.
		for (Activity activity : sAllActivitys) {
			activity.finish();
		}
		for (Service service : sAllService) {
			service.stopSelf();
		}
		sAllService.clear();
		sAllActivitys.clear();
	}

	/**
	 * Stops the share SDK and unregisters the home receiver, ignoring any error from that. It then
	 * runs finishAll and ends the process with both killProcess and System.exit.
	 */
	public static void exit() {
		ShareSDK.stopSDK(AppMRadar.getInstance());
		if (AppMRadar.getInstance().getHomeReceiver() != null) {
			try {
				AppMRadar.getInstance().unregisterReceiver(
						AppMRadar.getInstance().getHomeReceiver());
			} catch (Exception e) {
			}
		}
		finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return ges.onTouchEvent(event);
	}

	private GestureDetector ges;
	int horizontalMinDistance;
	/**
	 * With a minimum velocity of 0 any fling speed counts, so only the distance threshold decides.
	 */
	private int minVelocity = 0;

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Example: with a threshold of 200, a fling from x=100 to x=400 gives e2-e1 = 300, so the
		// right-move branch finishes the screen. A leftward fling of any length does nothing.
		if (e1.getX() - e2.getX() > horizontalMinDistance
				&& Math.abs(velocityX) > minVelocity) { // 左移

		} else if (e2.getX() - e1.getX() > horizontalMinDistance
				&& Math.abs(velocityX) > minVelocity) { // 右移
			finish();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Logger.e("distanceX", distanceX + "sss");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Positions at or beyond the size of list_song are ignored.
			if (position < list_song.size()) {
				final OrmLocal music = list_song.get(position);
				tv_duration.setText("/"
						+ MRadarUtil.Time.secondsToString((int) music
								.getDuration()));
				tv_current.setText("00:00");
				// The result decides the path. If it is -1, or an index other than the tapped
				// position, the player playlist is replaced by list_song and the tapped row is
				// selected. If it equals the position, the row is only reselected and the current
				// playlist is kept.
				int result = PlayerManager.getInstance().getPlaylist()
						.isHadSong("", music.getMusic_path());
				// playerListener is registered before play so the start event reaches this
				// screen's views.
				PlayerManager.getInstance().setPlayEngineListener(
						playerListener, 4);
				try {
					if (result == -1) {
						PlayerManager.getInstance().setPlaylist(list_song);
						PlayerManager.getInstance().getPlaylist()
								.select(position);
					} else {
						if (position == result) {
							PlayerManager.getInstance().getPlaylist()
									.select(result);
						} else {
							PlayerManager.getInstance().setPlaylist(list_song);
							PlayerManager.getInstance().getPlaylist()
									.select(position);
						}

					}
					mPlayerService.play();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			// Tapping the top bar opens the player screen for the current track. It opens the
			// local English screen when list_song is set and isCH is false, and the single-song
			// screen otherwise. With no track yet it does nothing.
			case R.id.rela_top: {
				if (baseTrack != null) {
					if (list_song != null
							&& !MRadarUtil.isCH(getApplicationContext())) {
						ActivityLocalPlayEn.toActivityEnLocalPlay(
								getApplicationContext(), baseTrack);
					} else {
						ActivitySingle_CH.toActivitySingle(
								getApplicationContext(), baseTrack);
					}
				}
				break;
			}
			case R.id.btn_play:
				try {
					// A playing service is paused. Otherwise the first non-empty list among
					// list_song, list_fav and list_songmenusongs supplies the playlist, checked
					// through its first item, and play is called.
					if (mPlayerService.isPlaying()) {
						mPlayerService.pause();
					} else {
						if (list_song != null && list_song.size() > 0) {
							int result = PlayerManager.getInstance()
									.getPlaylist()
									.isHadSong("",
											list_song.get(0).getMusic_path());
							// The playlist is replaced only if the first song is not already in
							// it, so a paused session resumes where it stopped.
							if (result == -1) {
								PlayerManager.getInstance().setPlaylist(
										list_song);
							}
						} else if (list_fav != null && list_fav.size() > 0) {
							// For isCH, favourites are matched by md5 and loaded as the whole
							// playlist. Otherwise only the first favourite is added as a track to
							// the English playlist.
							if (MRadarUtil.isCH(getApplicationContext())) {

								int result = PlayerManager.getInstance()
										.getPlaylist()
										.isHadSong(list_fav.get(0).getMd5(), "");
								if (result == -1) {
									PlayerManager.getInstance()
											.setFav_Playlist(list_fav);
								}
							} else {
								OrmFavorite fav = list_fav.get(0);
								PlayerManager.getInstance()
										.getPlaylist_En().addTrack(MRadarUtil.getMusicTrack(fav));
							}
						} else if (list_songmenusongs != null
								&& list_songmenusongs.size() > 0) {
							int result = PlayerManager.getInstance()
									.getPlaylist()
									.isHadSong(
											list_songmenusongs.get(0).getMd5(),
											"");
							if (result == -1) {
								PlayerManager.getInstance().setSongMenu_Playlist(
										list_songmenusongs);
							}
						}
						mPlayerService.play();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};

	PlayerEngineListener playerListener = new PlayerEngineListener() {
		@Override
		public void onTrackStop(MusicTrack track) {
			Log.e(TAG, "onTrackStop = " + track.getTitle());
			// Each view update is posted through runOnUiThread, so the callback may come from any
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btn_play.setBackgroundDrawable(AppMRadar.getInstance()
							.getDrawable(getApplicationContext(),
									R.drawable.locallist_btn_play));
					if (adapter_song != null) {
						// An empty key clears the highlighted row.
						adapter_song.setPlaying("");
					}
					if (adapter_fav != null) {
						adapter_fav.setPlaying("");
					}

				}
			});
		}

		@Override
		public void onTrackStart(final MusicTrack track) {
			if (track != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						baseTrack = MRadarUtil.getDoresoMusicTrack(track);
						tv_title.setText(track.getTitle());
						tv_current.setText("00:00");
						btn_play.setBackgroundDrawable(AppMRadar.getInstance()
								.getDrawable(getApplicationContext(),
										R.drawable.locallist_btn_pause));
						try {
							if (adapter_song != null) {
								// The adapters are keyed differently: local songs by path,
								// favourites by music ID and song-menu songs by title.
								adapter_song.setPlaying(mPlayerService
										.getPlaylist().getSelectedTrack()
										.getMusicPath());
							}
							if (adapter_fav != null) {
								adapter_fav.setPlaying(track.getMusicID());
							}
							if (adapter_songmenusongs != null) {
								adapter_songmenusongs.setPlaying(track.getTitle());
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				});
			}

		}

		@Override
		public void onTrackProgress(final long miliSeconds) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv_current.setText(MRadarUtil.Time
							.secondsToString(miliSeconds));
					// For isCH the full duration comes from the service. Otherwise, when
					// favourites are shown, playback is capped at 29000 ms: the duration reads as
					// that value and stop is called once progress reaches it. For example, 29500
					// stops playback and 28000 lets it continue.
					if (MRadarUtil.isCH(getApplicationContext())) {
						try {
							long duration = mPlayerService.getDuration();
							tv_duration.setText("/"
									+ MRadarUtil.Time
											.secondsToString(duration));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if (list_fav != null) {
						tv_duration.setText("/"
								+ MRadarUtil.Time.secondsToString(29 * 1000L));
						if (miliSeconds >= 29 * 1000L) {
							try {
								mPlayerService.stop();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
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
		public void onTrackPause(MusicTrack track) {
			Log.e(TAG, "onTrackPause = " + track.getTitle());
			// Unlike the handlers above, this one updates btn_play directly, without
			// runOnUiThread, so it must be called on the UI thread.
			btn_play.setBackgroundDrawable(AppMRadar.getInstance()
					.getDrawable(getApplicationContext(),
							R.drawable.locallist_btn_play));
		}

		@Override
		public void onTrackResume(MusicTrack track) {
			Log.e(TAG, "onTrackResume = " + track.getTitle());
			// baseTrack is refreshed here too, so the top-bar click opens the resumed track.
			baseTrack = MRadarUtil.getDoresoMusicTrack(track);
			tv_title.setText(track.getTitle());
			btn_play.setBackgroundDrawable(AppMRadar.getInstance()
					.getDrawable(getApplicationContext(),
							R.drawable.locallist_btn_pause));
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackCached(MusicTrack track) {
		}

		@Override
		public boolean onTrackError(int errorCode, MusicTrack track) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter_song != null) {
						adapter_song.setPlaying("");
					}
					if (adapter_fav != null) {
						adapter_fav.setPlaying("");
					}
					btn_play.setBackgroundDrawable(AppMRadar.getInstance()
							.getDrawable(getApplicationContext(),
									R.drawable.locallist_btn_play));
				}
			});
			return false;
		}
	};

}

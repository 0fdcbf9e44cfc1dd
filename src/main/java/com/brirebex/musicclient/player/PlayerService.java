/*
 * Runs the PlayerEngine inside an Android Service and exposes it to clients through the
 * IPlayerService binder. Engine events go through mLocalEngineListener. It holds a Wi-Fi lock from
 * track start until stop or error, and it shows or hides the ongoing notification. It then
 * forwards each event to PlayerManager for dispatch to the UI. onCreate must run before any of
 * this works, and binder calls check the engine for null because onDestroy clears it. Playback
 * commands first copy PlayerManager's playlist into the engine.
 */
package com.brirebex.musicclient.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brirebex.musicclient.ActivityBase;
import com.brirebex.musicclient.ActivityLocalPlayEn;
import com.brirebex.musicclient.ActivitySingle_CH;
import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

public class PlayerService extends Service {
	public static final String TAG = "PlayerService";
	public static final String TAG_WIFI_LOCK = "MusicRadar";

	/**
	 * Set in onCreate; null until the service has been created and again once it is destroyed.
	 */
	private static PlayerService mInstance = null;

	private WifiLock mWifiLock;
	private PlayerEngine mPlayerEngine;

	public static PlayerService getInstance() {
		return mInstance;
	}

	/**
	 * Wraps engine events with service-side work such as the Wi-Fi lock and the notification
	 * before passing them on through the matching PlayerManager notify method.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackStart(MusicTrack track) {
			// The lock is not reference-counted, so repeated track starts don't need matching
			// releases: one release in stop or error frees it.
			mWifiLock.acquire();
			showNotification(track);
			PlayerManager.getInstance().notifyTrackStart(track);
		}

		@Override
		public void onTrackResume(MusicTrack track) {
			showNotification(track);
			PlayerManager.getInstance().notifyTrackResume(track);
		}

		@Override
		public void onTrackPause(MusicTrack track) {
			// Pausing removes the notification, and resume shows it again for the same track.
			hideNotification();
			PlayerManager.getInstance().notifyTrackPause(track);
		}

		@Override
		public void onTrackStop(MusicTrack track) {
			hideNotification();
			mWifiLock.release();
			PlayerManager.getInstance().notifyTrackStop(track);

		}

		@Override
		public boolean onTrackError(int errorNo, MusicTrack track) {
			hideNotification();
			mWifiLock.release();
			return PlayerManager.getInstance().notifyTrackError(errorNo, track);
		}

		@Override
		public void onTrackProgress(long mili) {
			PlayerManager.getInstance().notifyTrackProgress(mili);
		}

		@Override
		public void onTrackPreparing(MusicTrack track) {

			PlayerManager.getInstance().notifyTrackPreparing(track);
		}

		@Override
		public void onTrackBuffering(int buffering) {
			PlayerManager.getInstance().notifyTrackBuffering(buffering);
		}

		@Override
		public void onTrackPrepared(MusicTrack track) {

			PlayerManager.getInstance().notifyTrackPrepared(track);
		}

		@Override
		public void onTrackCached(MusicTrack track) {

			PlayerManager.getInstance().notifyTrackCached(track);
		}

	};
	/**
	 * Each method does nothing, or returns a default such as false, 0 or null, when the engine is
	 * null. That is the case after onDestroy.
	 */
	private final IPlayerService.Stub mBinder = new IPlayerService.Stub() {

		@Override
		public void stop() throws RemoteException {

			if (mPlayerEngine != null) {
				mPlayerEngine.stop();
				// After stopping the engine, the service asks to stop itself. Android keeps a
				// service alive while clients are still bound.
				stopSelf();
			}
		}

		// Behaves exactly like select: both call mPlayerEngine.select with the same index.
		@Override
		public boolean skipTo(int index) throws RemoteException {
			if (mPlayerEngine != null) {
				return mPlayerEngine.select(index);
			}

			return false;
		}

		@Override
		public void setRepeatMode(int mode) throws RemoteException {
			Log.e(TAG, "setRepeatMode");

			if (mPlayerEngine != null) {
				mPlayerEngine.setRepeatMode(mode);
			}
		}

		@Override
		public boolean select(int index) throws RemoteException {
			if (mPlayerEngine != null) {
				return mPlayerEngine.select(index);
			}
			return false;
		}

		@Override
		public void seekTo(long miliSenconds) throws RemoteException {
			if (mPlayerEngine != null) {
				mPlayerEngine.seekTo(miliSenconds);
			}
		}

		@Override
		public void prev() throws RemoteException {
			Log.e(TAG, "prev()");
			updatePlaylist();
			if (mPlayerEngine != null) {
				mPlayerEngine.prev(true);
			}
		}

		@Override
		public void play() throws RemoteException {
			// Playback starts only when music audio focus is granted. If it is denied, the
			// playlist isn't synced and no event is sent.
			int result = AppMRadar
					.getInstance()
					.getAudioManager()
					.requestAudioFocus(
							AppMRadar.getInstance()
									.getOnAudioFocusChangeListener(),
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				updatePlaylist();
				if (mPlayerEngine != null) {
					mPlayerEngine.play(false);
				}
			}

		}

		@Override
		public void pause() throws RemoteException {
			Log.e(TAG, "pause()");
			if (mPlayerEngine != null) {
				mPlayerEngine.pause();
			}
		}

		@Override
		public boolean isPlaying() throws RemoteException {

			if (mPlayerEngine != null) {
				return mPlayerEngine.isPlaying();
			}

			return false;
		}

		@Override
		public int getRepeatMode() throws RemoteException {
			Log.e(TAG, "getRepeatMode");

			if (mPlayerEngine != null) {
				return mPlayerEngine.getRepeatMode();
			}

			return 0;
		}

		@Override
		public long getPosition() throws RemoteException {
			if (mPlayerEngine != null) {
				return mPlayerEngine.getPosition();
			}

			return 0;
		}

		@Override
		public Playlist getPlaylist() throws RemoteException {
			if (mPlayerEngine != null) {
				return mPlayerEngine.getPlaylist();
			}

			return null;
		}

		@Override
		public long getDuration() throws RemoteException {

			if (mPlayerEngine != null) {
				return mPlayerEngine.getDuration();
			}
			return 0;
		}

		@Override
		public void setDoDownloadWhilePlay(boolean doDownloadWhilePlay)
				throws RemoteException {
			if (mPlayerEngine != null) {
				mPlayerEngine.setDoDownloadWhilePlay(doDownloadWhilePlay);
			}
		}

		@Override
		public void playFromPosition(int pos) throws RemoteException {
			Log.e(TAG, "playFromPosition()");
			updatePlaylist();
			if (mPlayerEngine != null) {
				mPlayerEngine.playFromPosition(pos);
			}

		}

		@Override
		public void next() throws RemoteException {
			Log.e(TAG, "next()");
			updatePlaylist();
			if (mPlayerEngine != null) {
				mPlayerEngine.next(true);
			}

		}

		@Override
		public void donothing1() throws RemoteException {

			Log.e(TAG, "do nothing1");

		}

		@Override
		public void donothing2() throws RemoteException {

			Log.e(TAG, "do nothing2");

		}

		@Override
		public MusicTrack getCurTrack() throws RemoteException {

			if (mPlayerEngine != null
					&& mPlayerEngine.getPlaylist() != null) {

				return mPlayerEngine.getPlaylist().getSelectedTrack();
			}
			return null;
		}

	};

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The restart
	 * delivers a null intent, which this method ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		// Only clients that bind with the IPlayerService class name as the action get the binder.
		// Any other action gets null.
		if (!IPlayerService.class.getName().equals(intent.getAction())) {
			return null;
		}
		return mBinder;
	}

	@Override
	public void onCreate() {
		mInstance = this;
		ActivityBase.sAllService.add(this);

		// The engine listener is attached before any binder call can reach the engine, so events
		// from the first playback are not lost.
		mPlayerEngine = new PlayerEngine();
		mPlayerEngine.setPlayerEngineListener(mLocalEngineListener);
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(TAG_WIFI_LOCK);
		mWifiLock.setReferenceCounted(false);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The engine is stopped before the field is cleared. Later binder calls then hit the null
		// checks instead of a stopped engine.
		mPlayerEngine.stop();
		mPlayerEngine = null;
		hideNotification();
		ActivityBase.sAllService.remove(this);
		mInstance = null;
		Logger.e("ondestory", "ondestory");
	}

	private void updatePlaylist() {
		// The engine's playlist is replaced only when PlayerManager's differs by equals.
		// PlayerManager creates an empty playlist if it has none. After onDestroy there is no engine.
		if (mPlayerEngine != null && !PlayerManager.getInstance().getPlaylist()
				.equals(mPlayerEngine.getPlaylist())) {
			mPlayerEngine.setPlaylist(PlayerManager.getInstance().getPlaylist());
		}
	}

	/**
	 * showNotification and hideNotification both use this ID, so each new track replaces the
	 * previous notification, and one cancel removes it.
	 */
	public static final int PLAYING_NOTIFY_ID = 667667;

	private void showNotification(MusicTrack track) {
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the notification opens the
		// activity with the current track's extras.
		PendingIntent pending = PendingIntent.getActivity(PlayerService.this,
				0, getIntent(track), PendingIntent.FLAG_CANCEL_CURRENT);

		String message = track.getArtist();

		Notification statusBarNotification = new Notification(
				R.drawable.icon_noti, message, System.currentTimeMillis());
		statusBarNotification.setLatestEventInfo(PlayerService.this,
				track.getTitle(), message, pending);
		// An ongoing notification cannot be swiped away by the user, so it stays until
		// hideNotification cancels it.
		statusBarNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(PLAYING_NOTIFY_ID, statusBarNotification);
	}

	public void hideNotification() {
		mNotificationManager.cancel(PLAYING_NOTIFY_ID);
	}

	/**
	 * The CH build opens ActivitySingle_CH with the extra "tosingle". Other builds open
	 * ActivityLocalPlayEn with "toactivityenlocalplay". Both carry the track converted by
	 * getDoresoMusicTrack.
	 */
	private Intent getIntent(MusicTrack track) {
		Class<?> tclass;
		if (MRadarUtil.isCH(getApplicationContext())) {
			tclass = ActivitySingle_CH.class;
		} else {
			tclass = ActivityLocalPlayEn.class;
		}
		Intent intent = new Intent(this, tclass);
		if (MRadarUtil.isCH(getApplicationContext())) {
			intent.putExtra("tosingle", MRadarUtil.getDoresoMusicTrack(track));

		} else {
			intent.putExtra("toactivityenlocalplay",
					MRadarUtil.getDoresoMusicTrack(track));
		}
		// Android requires this flag to start an activity from a non-activity context such as a
		// service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Assigned in onCreate. showNotification and hideNotification depend on onCreate having run
	 * first.
	 */
	private NotificationManager mNotificationManager;
}

/*
 * Runs music downloads as a started service. Each intent names an action and an entry md5, the
 * entry is fetched through DownloadManager, and the matching DownloadJob is started, paused,
 * resumed or removed. Jobs are tracked in mJobs, keyed by entry, and all share one single-thread
 * executor. Job callbacks are posted to a main-thread Handler, which updates the stored entry
 * state, the notification and DownloadManager's listeners. A finished track is added to the local
 * playlist table and handed to MediaScannerNotifier, whose completion stops the service once no
 * jobs remain.
 */
package com.brirebex.musicclient.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.brirebex.musicclient.ActivityBase;
import com.brirebex.musicclient.ActivityDownload;
import com.brirebex.musicclient.PinyinComparator.PinyinUtils;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.Logger;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
	public static final String TAG = "DownloadService";
	/**
	 * Intent actions handled by onStartCommand; each one must carry EXTRA_MD5 naming the entry it
	 * applies to.
	 */
	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
	public static final String ACTION_PAUSE_DOWNLOAD = "pause_download";
	public static final String ACTION_RESUME_DOWNLOAD = "resume_download";
	public static final String ACTION_REMOVE_DOWNLOAD = "remove_download";

	public static final String EXTRA_MD5 = "md5";

	/**
	 * Selects which notification displayNotifcation builds: START gives the ongoing downloading
	 * notice, and any other value gives the auto-cancelling done notice.
	 */
	private static final int DOWNLOAD_NOTIFY_START = 0;
	private static final int DOWNLOAD_NOTIFY_END = 2;

	private NotificationManager mNotificationManager;

	/**
	 * Every job is given this one thread, so submitted download work runs one task at a time;
	 * onDestroy shuts it down.
	 */
	private ExecutorService mSingleThreadExecutor = Executors
			.newSingleThreadExecutor();
	/**
	 * Tracked jobs by entry. Lookups in pause, resume and remove depend on OrmDownloadEntry's
	 * equals and hashCode matching the entry DownloadManager returns for the same md5. Job
	 * callbacks change the map through mHandler, on the thread that created it.
	 */
	private HashMap<OrmDownloadEntry, DownloadJob> mJobs = new HashMap<OrmDownloadEntry, DownloadJob>();

	private DownloadEntryHelper mDownloadMusicHelper;
	private PlaylistHelper mPlaylistHelper;
	private Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// Created here on the main thread, so every runnable the job listener posts runs there, in
		// turn with onStartCommand.
		mHandler = new Handler();
		ActivityBase.sAllService.add(this);
		Logger.e("download service", "download service start");

		mDownloadMusicHelper = DownloadEntryHelper.getHelper(this);
		mPlaylistHelper = PlaylistHelper.getHelper(this);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An action that matches none of the four branches is ignored, and the service still
		// returns normally.
		String action = intent.getAction();
		if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
			String md5 = intent.getStringExtra(EXTRA_MD5);
			Log.e(TAG, "onStartCommand action = " + action + " md5 = " + md5);
			OrmDownloadEntry entry = DownloadManager.getInstance(this).getEntry(
					md5);
			addToDownloadQueue(entry, startId);
		} else if (action.equals(ACTION_REMOVE_DOWNLOAD)) {
			String md5 = intent.getStringExtra(EXTRA_MD5);
			OrmDownloadEntry entry = DownloadManager.getInstance(this).getEntry(
					md5);
			removeDownload(entry, startId);
		} else if (action.equals(ACTION_PAUSE_DOWNLOAD)) {
			String md5 = intent.getStringExtra(EXTRA_MD5);
			OrmDownloadEntry entry = DownloadManager.getInstance(this).getEntry(
					md5);
			Log.e(TAG, "onStartCommand action = " + action + " md5 = " + md5);
			pauseDownload(entry, startId);
		} else if (action.equals(ACTION_RESUME_DOWNLOAD)) {
			String md5 = intent.getStringExtra(EXTRA_MD5);
			OrmDownloadEntry entry = DownloadManager.getInstance(this).getEntry(
					md5);
			resumeDownload(entry, startId);
		}
		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service just to redeliver these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownloadMusicHelper != null) {
			mDownloadMusicHelper.close();
			mDownloadMusicHelper = null;
		}
		if (mPlaylistHelper != null) {
			mPlaylistHelper.close();
			mPlaylistHelper = null;
		}
		// shutdown() refuses new tasks but does not interrupt the ones already submitted.
		mSingleThreadExecutor.shutdown();
		ActivityBase.sAllService.remove(this);
		Logger.e("onDestroysAllService", "onDestroysAllService");
	}

	/**
	 * The job's startId is the notification id and the PendingIntent request code, so a job's end
	 * notification replaces its start notification, and FLAG_UPDATE_CURRENT sets the "downloaded"
	 * extra of that job's notification only.
	 */
	private void displayNotifcation(DownloadJob job, int action) {
		String notificationMessage = job.getDownloadEntry().getTrackName()
				+ " - " + job.getDownloadEntry().getArtistName();
		Intent intent;
		PendingIntent pi;
		Notification notification;
		if (action == DOWNLOAD_NOTIFY_START) {
			notification = new Notification(
					android.R.drawable.stat_sys_download, notificationMessage,
					System.currentTimeMillis());
			intent = new Intent(this, ActivityDownload.class);
			intent.putExtra("downloaded", false);
			pi = PendingIntent.getActivity(this, job.getStartId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, getResources().getString(
					R.string.downloading), notificationMessage, pi);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(job.getStartId(), notification);
		} else {
			notification = new Notification(
					android.R.drawable.stat_sys_download_done,
					notificationMessage, System.currentTimeMillis());
			intent = new Intent(this, ActivityDownload.class);
			intent.putExtra("downloaded", true);
			pi = PendingIntent.getActivity(this, job.getStartId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, getResources().getString(
					R.string.downloaded), notificationMessage, pi);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(job.getStartId(), notification);
		}
	}

	/**
	 * Each callback reposts its work to mHandler, so state updates, notifications and mJobs
	 * changes happen on the main thread whichever thread the job reports from.
	 */
	private DownloadJobListener mDownloadJobListener = new DownloadJobListener() {
		@Override
		public void onDownloadEnd(DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OrmDownloadEntry entry = job.getDownloadEntry();
					displayNotifcation(job, DOWNLOAD_NOTIFY_END);
					mDownloadMusicHelper.updateDownloadEntryState(entry);

					// Builds the local library row from the entry; artist and title are also
					// stored after PinyinUtils.converterToFirstSpell in singerfirst and first, and
					// music_path is the downloaded file.
					OrmLocal local = new OrmLocal();
					local.setMd5(entry.getMd5());
					local.setTitle(entry.getTrackName());
					local.setSinger(entry.getArtistName());
					local.setAlbum(entry.getAlbumName());
					local.setSingerfirst(PinyinUtils.converterToFirstSpell(entry
							.getArtistName()));
					local.setFirst(PinyinUtils.converterToFirstSpell(entry
							.getTrackName()));
					local.setMusic_path(DownloadManager
							.getDownloadedPath(entry));
					try {
						mPlaylistHelper.getDao_local()
								.createIfNotExists(local);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// The job leaves mJobs before the scanner starts, so when the scan completes
					// notifyScanCompleted counts only the jobs still tracked and can stop the
					// service.
					mJobs.remove(entry);
					DownloadManager.getInstance(mContext).notifyDownloadEnd(
							entry);
					new MediaScannerNotifier(DownloadService.this,
							local.getMusic_path());
				}
			});
		}

		@Override
		public void onDownloadException(DownloadJob job) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Cancelling by startId removes the ongoing notification that the start
					// callback posted under the same id.
					mNotificationManager.cancel(job.getStartId());
					OrmDownloadEntry entry = job.getDownloadEntry();
					mDownloadMusicHelper.updateDownloadEntryState(entry);
					mJobs.remove(entry);
					DownloadManager.getInstance(mContext).notifyDownloadException(
							entry);
				}
			});
		}

		@Override
		public void onDownloadProgress(DownloadJob job) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					DownloadManager.getInstance(mContext).notifyDownloadProgress(
							job.getDownloadEntry());
				}
			});
		}

		@Override
		public void onDownloadStart(DownloadJob job) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					displayNotifcation(job, DOWNLOAD_NOTIFY_START);
					mDownloadMusicHelper
							.updateDownloadEntryState(job.getDownloadEntry());
					DownloadManager.getInstance(mContext).notifyDownloadStart(
							job.getDownloadEntry());
				}
			});
		}

		@Override
		public void onDownloadPause(DownloadJob job) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mNotificationManager.cancel(job.getStartId());
					mDownloadMusicHelper
							.updateDownloadEntryState(job.getDownloadEntry());
					DownloadManager.getInstance(mContext).notifyDownloadPause(
							job.getDownloadEntry());
				}
			});
		}

		@Override
		public void onDownloadCancel(DownloadJob job) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mNotificationManager.cancel(job.getStartId());
					OrmDownloadEntry entry = job.getDownloadEntry();
					// A cancel discards the entry entirely: its stored row, its map slot and the
					// partial file at the downloading path.
					mDownloadMusicHelper.deleteDownloadEntry(entry);
					mJobs.remove(entry);
					new File(DownloadManager.getDownloadingPath(entry))
							.delete();
					DownloadManager.getInstance(mContext).notifyDownloadRemove(
							entry);
				}
			});
		}

		@Override
		public void onDownloadWaiting(DownloadJob job) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mDownloadMusicHelper
							.updateDownloadEntryState(job.getDownloadEntry());
					DownloadManager.getInstance(mContext).notifyDownloadWaiting(
							job.getDownloadEntry());
				}
			});
		}
	};
	private Handler mHandler;

	/**
	 * Saves the entry, then creates a job with this command's startId, which later serves as its
	 * notification id. The listener is attached before start() so the job's callbacks reach this
	 * service.
	 */
	private void addToDownloadQueue(OrmDownloadEntry entry, int startId) {
		Log.e("DownloadService", "addToDownloadQueue = " + entry.getTrackName());
		mDownloadMusicHelper.saveDownloadEntry(entry);
		DownloadJob job = new DownloadJob(mSingleThreadExecutor, entry, startId);
		mJobs.put(entry, job);
		job.setListener(mDownloadJobListener);
		job.start();

		job.getDownloadedSize();
	}

	/**
	 * Pausing an entry that has no tracked job does nothing.
	 */
	private void pauseDownload(OrmDownloadEntry entry, int startId) {
		DownloadJob job = mJobs.get(entry);
		Log.e("DownloadService", "job = " + job);
		if (job != null) {
			job.pause();
		}
	}

	/**
	 * Reuses the tracked job when one exists, keeping its original startId; otherwise a new job
	 * takes this command's startId. The listener is set again before start().
	 */
	private void resumeDownload(OrmDownloadEntry entry, int startId) {
		DownloadJob job = mJobs.get(entry);
		if (job == null) {
			job = new DownloadJob(mSingleThreadExecutor, entry, startId);
			mJobs.put(entry, job);
		}
		job.setListener(mDownloadJobListener);
		job.start();
	}

	/**
	 * An entry whose state is not 2 is removed right here: its download row, any local playlist
	 * rows with the same md5, the downloaded file and its MediaStore records. State 2 instead
	 * cancels the tracked job, and onDownloadCancel does the cleanup.
	 */
	private void removeDownload(OrmDownloadEntry entry, int startId) {
		Logger.e(TAG, "removeDownload md5=" + entry.getMd5() + " state="
				+ entry.getDownloadState());
		if (entry.getDownloadState() != 2) {
			mDownloadMusicHelper.deleteDownloadEntry(entry);
			try {
				final DeleteBuilder<OrmLocal, Integer> db = mPlaylistHelper
						.getDao_local().deleteBuilder();
				db.where().eq("md5", entry.getMd5());
				db.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			File file = new File(DownloadManager.getDownloadedPath(entry));
			file.delete();
			DownloadManager.getInstance(mContext).notifyDownloadRemove(entry);

			// Remove the deleted file from the media library as well
			String[] FIELDS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.TITLE };
			// Matches MediaStore audio rows whose DATA column equals the downloaded path, then
			// deletes each one by its _ID under the external audio URI.
			final String select = MediaStore.Audio.Media.DATA + "=?";
			String[] where = { DownloadManager.getDownloadedPath(entry) };
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentResolver cr = mContext.getContentResolver();
			Cursor ca = cr.query(uri, FIELDS, select, where, null);

			ca.moveToFirst();
			while (!ca.isAfterLast()) {
				int id = ca.getInt(ca
						.getColumnIndex(MediaStore.Audio.Media._ID));
				uri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				cr.delete(uri, null, null);
				ca.moveToNext();
			}

			ca.close();
		} else {
			DownloadJob job = mJobs.get(entry);
			Logger.e("DownloadService", "job = " + job);
			if (job != null) {
				job.cancel();
			}
		}
	}

	/**
	 * Called when the last pending media scan completes; the service stops itself only if no job
	 * is tracked, so running downloads keep it alive.
	 */
	public void notifyScanCompleted() {
		if (mJobs.size() == 0) {
			stopSelf();
		}
	}
}

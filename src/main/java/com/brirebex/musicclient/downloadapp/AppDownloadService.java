/*
 * Runs app downloads that intents start, and shows their progress in the status bar. Each start
 * intent carries an action and an app name; the job is looked up in AppDownloadManager and then
 * either given the shared listener and started, or told to cancel. The listener turns progress
 * into a notification keyed by the app's id and removes it on failure or cancel. On completion it
 * launches the package installer and reports the install. One Notification object serves every
 * job, and its content is rebuilt on each update.
 */
package com.brirebex.musicclient.downloadapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.ActivityBase;
import com.brirebex.musicclient.ActivitySingle_CH;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.File;

import org.apache.http.Header;

public class AppDownloadService extends Service {

	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
	public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";
	private NotificationManager mNotificationManager;
	private Notification notification;
	private String notifyMsg;
	/**
	 * Holds the id of the most recently started job, which is the only notification onDestroy
	 * removes.
	 */
	private int id;
	private Handler mHandler;
	/**
	 * Shared by every job this service starts; each callback receives its job, so notifications
	 * stay separate per app id.
	 */
	private AppDownloadListener listener = new AppDownloadListener() {

		@Override
		public void onDownloadStart(AppDownlaodJob job) {
			displayNotify(job);
		}

		@Override
		public void onDownloadProgress(AppDownlaodJob job) {
			displayNotify(job);
		}

		@Override
		public void onDownloadFailed(AppDownlaodJob job) {
			mNotificationManager.cancel(job.getAppRecommand().getId());
		}

		@Override
		public void onDownloadEnd(AppDownlaodJob job) {
			doEndDownload(job);
		}

		@Override
		public void onDownloadCancel(AppDownlaodJob job) {
			mNotificationManager.cancel(job.getAppRecommand().getId());
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		// Registers in a static collection kept by ActivityBase; onDestroy removes the service
		// again.
		ActivityBase.sAllService.add(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// notifyMsg is still null at this point; the visible title is set later through the custom
		// view in displayNotify.
		notification = new Notification(android.R.drawable.stat_sys_download, notifyMsg,
				System.currentTimeMillis());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mNotificationManager.cancel(id);
		ActivityBase.sAllService.remove(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
			AppDownlaodJob job = AppDownloadManager.getInstance().getJob(
					intent.getStringExtra("appname"));
			// a start redelivered to a new process names a job its manager no longer holds
			if (job != null) {
				addtoDownload(job);
				id = job.getAppRecommand().getId();
			}
		} else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
			AppDownlaodJob job = AppDownloadManager.getInstance().getJob(
					intent.getStringExtra("appname"));
			if (job != null) {
				job.cancelDownload();
			}
		}
		// Asks the system to resend the last intent if the process is killed, which is why a
		// missing job is tolerated above.
		return START_REDELIVER_INTENT;
	}

	private void addtoDownload(final AppDownlaodJob job) {
		job.setListener(listener);
		job.startDownload();
	}

	private void doEndDownload(final AppDownlaodJob job) {
		File file = new File(AppDownloadManager.getAppDownloadedPath(job.getAppRecommand()
				.getName()));
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// A service has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);

		mNotificationManager.cancel(job.getAppRecommand().getId());

		// report the install to the statistics counter
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// mHandler was created in onCreate, so posting runs this request on the service's
				// main thread, whichever thread reported the end.
				RequestParams params = new RequestParams();
				params.put("type", "install");
				params.put("name", job.getAppRecommand().getName());
				MRadarRestClient.get("http://app.service.example/app/count_down/count", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
							}
						});
			}
		});
	}

	/**
	 * Rebuilds the custom view on every call because all jobs share the one Notification object.
	 * At a progress of 42 the bar shows 42 of 100 and the text reads "42%"; at 0 the percent text
	 * is left unset. The app id serves as request code, so each app's notification opens
	 * ActivitySingle_CH through its own pending intent. FLAG_NO_CLEAR stops the user from swiping
	 * it away.
	 */
	private void displayNotify(AppDownlaodJob job) {
		notifyMsg = job.getAppRecommand().getName();
		notification.contentView = new RemoteViews(getApplication().getPackageName(),
				R.layout.notification_item);
		notification.contentView.setTextViewText(R.id.notificationTitle, notifyMsg);
		notification.contentView.setProgressBar(R.id.notificationProgress, 100,
				job.getProgress(), false);
		if (job.getProgress() > 0) {
			notification.contentView.setTextViewText(R.id.notificationPercent, job.getProgress() + "%");
		}
		notification.contentIntent = PendingIntent.getActivity(this, job.getAppRecommand()
				.getId(), new Intent(this, ActivitySingle_CH.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.flags = Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(job.getAppRecommand().getId(), notification);
	}
}

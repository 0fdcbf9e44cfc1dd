/*
 * Downloads an application package in the background, shows its progress in a notification and
 * then hands the file to the system installer. onHandleIntent runs on the IntentService worker
 * thread: it reads the request extras, picks the target file, queues createNotification on the
 * main thread and then runs download synchronously. Every notification change is posted through
 * mMainThreadHandler, so all of them run on the main thread in posting order, after
 * createNotification has filled the shared mNotification, mContentView and mNotificationManager
 * fields.
 */
package com.brirebex.musicclient.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.brirebex.musicclient.ActivitySplash;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.util.MRadarPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends IntentService {
	public static final String TAG = "UpdateService";
	private Intent mUpdateIntent;
	private PendingIntent mPendingIntent;

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private int mTitleId;
	private String mUrl;
	private File mUpdateFile;

	private RemoteViews mContentView;
	private Handler mMainThreadHandler;
	private String mAppName;

	public UpdateService() {
		super("UpdateIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler binds to the main looper and lets the
		// worker thread post UI work to it.
		mMainThreadHandler = new Handler();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// titleId serves as both the notification id and the PendingIntent request code; it is 0
		// when the extra is absent.
		mTitleId = intent.getIntExtra("titleId", 0);
		mUrl = intent.getStringExtra("downloadurl");
		mAppName = intent.getStringExtra("app_name");
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File updateDir = new File(MRadarPath.UPDATE_DIR);
			if(!updateDir.exists())
				updateDir.mkdirs();
			// getName keeps only the last path segment, so an app_name of "a/b" yields "b.apk"
			// directly inside the update directory.
			String fileName = new File(mAppName + ".apk").getName();
			mUpdateFile = new File(updateDir, fileName);
		}
		// This is posted before download starts, and later progress posts queue behind it, so the
		// objects they touch already exist when they run.
		mMainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				createNotification();
				Log.e(TAG, "createNotification");
			}
		});
		download();
	}

	
	public void createNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = getResources().getString(R.string.more_version_begin_download);
		mContentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		mContentView.setTextViewText(R.id.notificationTitle,  getResources().getString(R.string.more_version_downloading));
		mContentView.setTextViewText(R.id.notificationPercent, "0%");
		mContentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		mNotification.contentView = mContentView;
		mUpdateIntent = new Intent(this, ActivitySplash.class);
		mUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mPendingIntent = PendingIntent.getActivity(this, mTitleId, mUpdateIntent, 0);
		mNotification.contentIntent = mPendingIntent;

		mNotificationManager.notify(mTitleId, mNotification);
	}

	private void download() {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(com.brirebex.musicclient.util.MRadarRestClient.getAbsoluteUrl(mUrl));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);

			final int totalSize = conn.getContentLength();
			int code = conn.getResponseCode();
			// Only a 404 is turned into an exception here, which sends control to the failure
			// notification in the catch block.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("connect error");
			}
			int count = 0;
			int oldpercent = -1;
			is = conn.getInputStream();
			fos = new FileOutputStream(mUpdateFile);
			int readsize = 0;
			byte[] buffer = new byte[1024 * 10];
			
			while ((readsize = is.read(buffer)) != -1) {
				fos.write(buffer, 0, readsize);
				count += readsize;
				// The long multiply keeps count * 100 from overflowing int on large files; with
				// totalSize 2,000,000 and count 10,240 this gives 1,024,000 / 2,000,000 = 0
				// percent.
				final int percent = (int) (count * 100L / totalSize);
				// Posting only when the whole percent rises limits updates to about one per
				// percent rather than one per 10 KB chunk.
				if (percent > oldpercent) {
					oldpercent = percent;
					mMainThreadHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mContentView.setTextViewText(R.id.notificationTitle, mAppName);
							mContentView.setTextViewText(R.id.notificationPercent,  percent + "%");
							mContentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
							mNotificationManager.notify(mTitleId, mNotification);
							
						}
					});
					
					
				} 
			}
			fos.close();
			// Closing before the installer reads the file flushes it, and nulling the reference
			// keeps the finally block from closing it twice.
			fos = null;
			Uri uri = Uri.fromFile(mUpdateFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// NEW_TASK is required because the activity is started from a service context, which
			// has no task of its own.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			mMainThreadHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.e(TAG, "download complete");
					mNotificationManager.cancel(mTitleId);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mMainThreadHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.e(TAG, "download error");
				// The plain title and failure text go out under the same id, so they replace the
				// progress notification in place.
				mNotification.setLatestEventInfo(UpdateService.this, mAppName, getResources().getString(R.string.more_version_download_fail), null);
				mNotificationManager.notify(mTitleId, mNotification);
				}
			});
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}

/*
 * Tracks one recommended app's APK download and turns the AppDownloadTask's reports into state
 * changes and main-thread callbacks. startDownload resets the counters and queues a new task on
 * the manager's pool; the task then calls notifyDownloadStart, notifyDownloadProgress once the
 * sizes are set through the setters, and finally failed or complete. Failed and complete act only
 * while the state is downloading, so reports from a cancelled task or a second failure are
 * dropped. report posts to a main-thread Handler that calls the listener for the event and then
 * AppDownloadManager.notifyObserver.
 */
package com.brirebex.musicclient.downloadapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brirebex.musicclient.recommend.app.AppRecommand;

/**
 * One recommended APK and its download. State: 0 not downloaded, 1 queued, 2 failed, 3
 * downloading, 4 downloaded but not installed, 5 installed. The AppDownloadTask reports from its
 * own thread; the listener and the observers are told on the main thread.
 */
public class AppDownlaodJob {
	public static final int STATE_NONE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_FAILED = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_DOWNLOADED = 4;
	public static final int STATE_INSTALLED = 5;

	private AppRecommand mAppRecommand;
	private AppDownloadListener mListener;
	private AppDownloadTask mTask;
	/**
	 * Bound to the main looper, so report callbacks run on the main thread whichever thread calls
	 * the notify methods.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mState = STATE_NONE;
	private int mDownloadSize;
	private int mTotalSize;
	/**
	 * Starts at -1 so the first progress, even 0, differs and is reported.
	 */
	private int mLastProgress = -1;

	public AppDownlaodJob(Context context, AppRecommand app) {
		mAppRecommand = app;
	}

	public AppRecommand getAppRecommand() {
		return mAppRecommand;
	}

	/** Two jobs of the same app, by the name that AppDownloadManager keys its jobs on, are one. */
	@Override
	public boolean equals(Object o) {
		// TextUtils.equals counts two null names as equal, and hashCode turns a null name into
		// "null", so both stay consistent for a null name.
		return o instanceof AppDownlaodJob
				&& TextUtils.equals(mAppRecommand.getName(), ((AppDownlaodJob) o).mAppRecommand.getName());
	}

	@Override
	public int hashCode() {
		return String.valueOf(mAppRecommand.getName()).hashCode();
	}

	public void setListener(AppDownloadListener listener) {
		mListener = listener;
	}

	public int getState() {
		return mState;
	}

	public int getDownloadSize() {
		return mDownloadSize;
	}

	public void setDownloadSize(int size) {
		mDownloadSize = size;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(int size) {
		mTotalSize = size;
	}

	/**
	 * Percent 0..100 of the bytes received.
	 */
	public int getProgress() {
		// The total stays 0 until the task learns the length, and this guard avoids dividing by
		// zero.
		if (mTotalSize <= 0) {
			return 0;
		}
		// 3000000 of 4000000 gives 300000000 / 4000000 = 75; the 100L keeps the product in long,
		// since in int it overflows once more than about 21 MB have arrived.
		return (int) (mDownloadSize * 100L / mTotalSize);
	}

	/**
	 * A queued or running download keeps its state; otherwise the state follows the disk.
	 */
	public void refreshState(Context context) {
		if (mState == STATE_QUEUED || mState == STATE_DOWNLOADING) {
			return;
		}
		String name = mAppRecommand.getName();
		// Installed is tested before downloaded, so an app whose APK is still on disk shows as
		// installed.
		if (AppDownloadManager.isAppInstalled(context, name)) {
			mState = STATE_INSTALLED;
		} else if (AppDownloadManager.isApkDownloaded(name)) {
			mState = STATE_DOWNLOADED;
		} else {
			mState = STATE_NONE;
		}
	}

	public void startDownload() {
		if (mState == STATE_QUEUED || mState == STATE_DOWNLOADING) {
			return;
		}
		// The task writes the file from its first byte, so the count starts again too.
		mDownloadSize = 0;
		mTotalSize = 0;
		mLastProgress = -1;
		mState = STATE_QUEUED;
		// A new task every time; an old one was either cancelled or has finished.
		mTask = new AppDownloadTask(this);
		AppDownloadManager.getInstance().getThreadPool().execute(mTask);
		// No listener case matches -1, so only the observers learn of the queued state.
		report(-1);
	}

	public void cancelDownload() {
		if (mTask != null) {
			// The state is set to none right after this, so a later failed or complete report from
			// the stopping task fails its state check and is dropped.
			mTask.reqCancel();
			mTask = null;
		}
		mState = STATE_NONE;
		// The listener hears a cancel even when no task was running.
		report(STATE_NONE);
	}

	public void notifyDownloadStart() {
		mState = STATE_DOWNLOADING;
		report(STATE_DOWNLOADING);
	}

	/**
	 * Called for every chunk read; only a change of percent is reported.
	 */
	public void notifyDownloadProgress() {
		int progress = getProgress();
		if (mState == STATE_DOWNLOADING && progress != mLastProgress) {
			mLastProgress = progress;
			report(-2);
		}
	}

	/**
	 * The task may report a failure twice (the error, then the size check); a cancelled job
	 * reports none.
	 */
	public void notifyDownloadFailed() {
		if (mState == STATE_DOWNLOADING) {
			mState = STATE_FAILED;
			report(STATE_FAILED);
		}
	}

	public void notifyDownloadComplete() {
		if (mState == STATE_DOWNLOADING) {
			mState = STATE_DOWNLOADED;
			report(STATE_DOWNLOADED);
		}
	}

	/**
	 * Tells the listener of the event (-2 progress, -1 none, else the new state) and then the
	 * observers, on the main thread.
	 */
	private void report(final int event) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no listener set, the observers are still told.
				if (mListener != null) {
					switch (event) {
					case STATE_DOWNLOADING:
						mListener.onDownloadStart(AppDownlaodJob.this);
						break;
					case -2:
						mListener.onDownloadProgress(AppDownlaodJob.this);
						break;
					case STATE_FAILED:
						mListener.onDownloadFailed(AppDownlaodJob.this);
						break;
					case STATE_DOWNLOADED:
						mListener.onDownloadEnd(AppDownlaodJob.this);
						break;
					case STATE_NONE:
						mListener.onDownloadCancel(AppDownlaodJob.this);
						break;
					}
				}
				AppDownloadManager.getInstance().notifyObserver(AppDownlaodJob.this);
			}
		});
	}
}

/*
 * One method per step of a DownloadJob: waiting on start(), then start, progress on each new
 * percent, and one closing call of pause, cancel, end or exception.
 */
package com.brirebex.musicclient.download;

/**
 * Callbacks of a DownloadJob, made on the thread that runs the job or asks for the change.
 */
public interface DownloadJobListener {

	void onDownloadWaiting(DownloadJob job);

	void onDownloadStart(DownloadJob job);

	void onDownloadProgress(DownloadJob job);

	void onDownloadPause(DownloadJob job);

	void onDownloadCancel(DownloadJob job);

	void onDownloadEnd(DownloadJob job);

	void onDownloadException(DownloadJob job);
}

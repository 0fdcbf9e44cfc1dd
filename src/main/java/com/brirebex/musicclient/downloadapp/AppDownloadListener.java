/*
 * Callbacks a download job fires at start, progress, failure, completion and cancel, each passing
 * that job.
 */
package com.brirebex.musicclient.downloadapp;

public interface AppDownloadListener
{

	void onDownloadStart(AppDownlaodJob job);

	void onDownloadProgress(AppDownlaodJob job);

	void onDownloadFailed(AppDownlaodJob job);

	void onDownloadEnd(AppDownlaodJob job);

	void onDownloadCancel(AppDownlaodJob job);
}

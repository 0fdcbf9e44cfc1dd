/*
 * The single callback the manager fans out to each registered observer on a job state change.
 */
package com.brirebex.musicclient.downloadapp;

public interface AppDownloadObserver {

	void onAppDownloadStateChanged(AppDownlaodJob job);
}

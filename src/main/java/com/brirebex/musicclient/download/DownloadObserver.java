/*
 * Registered with DownloadManager.registerDownloadObserver and called in registration order until
 * deregistered; every method gets the song entry the event is about.
 */
package com.brirebex.musicclient.download;

import com.brirebex.musicclient.orm.download.OrmDownloadEntry;

/**
 * Told by DownloadManager of every change of a song download, after its lists are updated.
 */
public interface DownloadObserver {

	void onDownloadStart(OrmDownloadEntry entry);

	void onDownloadEnd(OrmDownloadEntry entry);

	void onDownloadPause(OrmDownloadEntry entry);

	void onDownloadRemove(OrmDownloadEntry entry);

	void onDownloadProgress(OrmDownloadEntry entry);

	void onDownloadException(OrmDownloadEntry entry);

	void onDownloadWaiting(OrmDownloadEntry entry);
}

/*
 * Singleton that loads every download entry from the database once and keeps them in two in-memory
 * lists that adapters show directly. User commands become Intents to DownloadService that carry
 * only the md5, and the service finds the entry again through getEntry. The service answers
 * through the notify methods; end and remove move the entry between or out of the lists before the
 * observers are called. The lists and the observer list are plain ArrayLists with no locking.
 */
package com.brirebex.musicclient.download;

import android.content.Context;
import android.content.Intent;

import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds the song download entries, split into the downloading list (states 0 paused, 2
 * downloading, 3 waiting) and the downloaded list (state 1), and passes the user's commands to
 * DownloadService. The service reports back through notifyDownloadX, which updates the lists and
 * tells the observers. The lists are the live ones the adapters show.
 */
public class DownloadManager {
	/**
	 * Made on the first getInstance and kept for the life of the process.
	 */
	private static DownloadManager mInstance;

	/**
	 * New downloads are appended to the downloading list, while finished ones go to the front of
	 * the downloaded list.
	 */
	private ArrayList<OrmDownloadEntry> mDownloadingEntrys = new ArrayList<OrmDownloadEntry>();
	private ArrayList<OrmDownloadEntry> mDownloadedEntrys = new ArrayList<OrmDownloadEntry>();
	private ArrayList<DownloadObserver> mObservers = new ArrayList<DownloadObserver>();

	/**
	 * The entries are read once from the database. No job survives the process, so an entry that
	 * was waiting or downloading comes back paused.
	 */
	private DownloadManager(Context context) {
		// getHelper counts one use and the close below ends it; if no other code holds the helper,
		// that closes the database.
		DownloadEntryHelper helper = DownloadEntryHelper.getHelper(context);
		try {
			for (OrmDownloadEntry entry : helper.getDaoDownloadEntry().queryForAll()) {
				if (entry.getDownloadState() == 1) {
					mDownloadedEntrys.add(entry);
				} else {
					// Only the in-memory entry changes here; the stored row keeps its old state.
					entry.setDownloadState(0);
					mDownloadingEntrys.add(entry);
				}
			}
		} catch (SQLException e) {
			// A failed query leaves the lists with whatever rows were read before it, and the
			// manager is still created.
			e.printStackTrace();
		}
		helper.close();
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (mInstance == null) {
			// The application context is stored so the singleton keeps no Activity alive.
			mInstance = new DownloadManager(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The finished and partial paths differ only in extension, so DownloadJob's rename from .tdl
	 * to .mp3 stays in one directory.
	 */
	public static String getDownloadedPath(OrmDownloadEntry entry) {
		return MRadar.SDPath.SDPATH_DORESO_MUSIC + entry.getTrackName() + ".mp3";
	}

	public static String getDownloadingPath(OrmDownloadEntry entry) {
		return MRadar.SDPath.SDPATH_DORESO_MUSIC + entry.getTrackName() + ".tdl";
	}

	public ArrayList<OrmDownloadEntry> getDownloadingEntrys() {
		return mDownloadingEntrys;
	}

	public ArrayList<OrmDownloadEntry> getDownloadedEntrys() {
		return mDownloadedEntrys;
	}

	/**
	 * The entry instance of that md5 that the lists hold, so that DownloadService finds its job
	 * under it; null if there is none.
	 */
	public OrmDownloadEntry getEntry(String md5) {
		// The downloading list is searched first; the same md5 is never added to both lists by
		// download().
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			if (entry.getMd5().equals(md5)) {
				return entry;
			}
		}
		for (OrmDownloadEntry entry : mDownloadedEntrys) {
			if (entry.getMd5().equals(md5)) {
				return entry;
			}
		}
		return null;
	}

	public void registerDownloadObserver(DownloadObserver observer) {
		mObservers.add(observer);
	}

	public void deregisterDownloadObserver(DownloadObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * A song already downloaded or in the list is not added again.
	 */
	public void download(Context context, DoresoMusicTrack track) {
		// The md5 check covers both lists, so a finished song is not downloaded again either.
		if (getEntry(track.getMd5()) != null) {
			return;
		}
		OrmDownloadEntry entry = new OrmDownloadEntry();
		entry.setMd5(track.getMd5());
		entry.setTrackName(track.getName());
		entry.setArtistName(track.getArtist());
		entry.setAlbumName(track.getAlbum());
		entry.setDownloadState(3);
		// Added before the service is asked, so the list shows the song as waiting at once.
		mDownloadingEntrys.add(entry);
		sendAction(context, DownloadService.ACTION_ADD_TO_DOWNLOAD, entry);
	}

	public void pause(Context context, OrmDownloadEntry entry) {
		sendAction(context, DownloadService.ACTION_PAUSE_DOWNLOAD, entry);
	}

	public void resume(Context context, OrmDownloadEntry entry) {
		sendAction(context, DownloadService.ACTION_RESUME_DOWNLOAD, entry);
	}

	public void remove(Context context, OrmDownloadEntry entry) {
		// a waiting job is taken off the queue first, or it would still run after the remove
		if (entry.getDownloadState() == 3) {
			pause(context, entry);
		}
		sendAction(context, DownloadService.ACTION_REMOVE_DOWNLOAD, entry);
	}

	public void startDownloadAll(Context context) {
		// Only paused entries are resumed; waiting and downloading ones already have a job.
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			if (entry.getDownloadState() == 0) {
				resume(context, entry);
			}
		}
	}

	public void pauseDownloadAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			// Waiting and downloading entries are paused; paused ones are skipped.
			if (entry.getDownloadState() != 0) {
				pause(context, entry);
			}
		}
	}

	public void removeDownloadingAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			remove(context, entry);
		}
	}

	public void removeDownloadedAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadedEntrys) {
			remove(context, entry);
		}
	}

	private void sendAction(Context context, String action, OrmDownloadEntry entry) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction(action);
		// Only the md5 travels in the Intent; the service maps it back to the list's entry
		// instance with getEntry.
		intent.putExtra(DownloadService.EXTRA_MD5, entry.getMd5());
		context.startService(intent);
	}

	/**
	 * Observers are called in the order they registered.
	 */
	public void notifyDownloadWaiting(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadWaiting(entry);
		}
	}

	public void notifyDownloadStart(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadStart(entry);
		}
	}

	public void notifyDownloadProgress(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadProgress(entry);
		}
	}

	public void notifyDownloadPause(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadPause(entry);
		}
	}

	public void notifyDownloadException(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadException(entry);
		}
	}

	public void notifyDownloadEnd(OrmDownloadEntry entry) {
		// Moved to the front so the downloaded list stays newest first.
		mDownloadingEntrys.remove(entry);
		mDownloadedEntrys.add(0, entry);
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadEnd(entry);
		}
	}

	public void notifyDownloadRemove(OrmDownloadEntry entry) {
		// Removed from both lists, since remove() may be asked for an entry of either one.
		mDownloadingEntrys.remove(entry);
		mDownloadedEntrys.remove(entry);
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadRemove(entry);
		}
	}
}

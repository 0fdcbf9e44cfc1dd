/*
 * Opens download.db with its single OrmDownloadEntry table, keyed by md5, and offers the DAO plus
 * three write shortcuts for use between getHelper and close.
 */
package com.brirebex.musicclient.orm.download;

import java.sql.SQLException;

import android.content.Context;

import com.brirebex.musicclient.orm.SharedTablesHelper;
import com.j256.ormlite.dao.Dao;

/**
 * The song downloads. getHelper hands out one shared helper; each getHelper needs its own
 * close(), and the database is closed with the last one. The save, update and delete calls only
 * log a failure.
 */
public class DownloadEntryHelper extends SharedTablesHelper {

	/**
	 * Set back to null by forget() after the last close, so the next getHelper opens a new helper.
	 */
	private static DownloadEntryHelper sHelper;

	private DownloadEntryHelper(Context context) {
		super(context, "download.db", 1, OrmDownloadEntry.class);
	}

	public static synchronized DownloadEntryHelper getHelper(Context context) {
		if (sHelper == null) {
			// The application context is kept so the shared helper holds no Activity.
			sHelper = new DownloadEntryHelper(context.getApplicationContext());
		}
		sHelper.share();
		return sHelper;
	}

	@Override
	protected void forget() {
		sHelper = null;
	}

	public Dao<OrmDownloadEntry, String> getDaoDownloadEntry() {
		return dao(OrmDownloadEntry.class);
	}

	public void saveDownloadEntry(OrmDownloadEntry entry) {
		try {
			// Inserts a new md5 or overwrites every column of the row with that md5.
			getDaoDownloadEntry().createOrUpdate(entry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateDownloadEntryState(OrmDownloadEntry entry) {
		try {
			// Writes every column of the row with this md5; if no such row exists nothing changes.
			getDaoDownloadEntry().update(entry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteDownloadEntry(OrmDownloadEntry entry) {
		try {
			// The row is found by its md5 id.
			getDaoDownloadEntry().delete(entry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

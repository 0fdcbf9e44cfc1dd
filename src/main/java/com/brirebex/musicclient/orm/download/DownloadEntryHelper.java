package com.brirebex.musicclient.orm.download;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * The song downloads. getHelper hands out one shared helper; each getHelper needs its own
 * close(), and the database is closed with the last one. The save, update and delete calls only
 * log a failure.
 */
public class DownloadEntryHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "download.db";
	private static final int DATABASE_VERSION = 1;
	private static DownloadEntryHelper sHelper;

	private int mUsers;

	private DownloadEntryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DownloadEntryHelper getHelper(Context context) {
		if (sHelper == null) {
			sHelper = new DownloadEntryHelper(context.getApplicationContext());
		}
		sHelper.mUsers++;
		return sHelper;
	}

	@Override
	public void close() {
		synchronized (DownloadEntryHelper.class) {
			if (--mUsers > 0) {
				return;
			}
			sHelper = null;
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, OrmDownloadEntry.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, OrmDownloadEntry.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	public Dao<OrmDownloadEntry, String> getDaoDownloadEntry() {
		try {
			return getDao(OrmDownloadEntry.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void saveDownloadEntry(OrmDownloadEntry entry) {
		try {
			getDaoDownloadEntry().createOrUpdate(entry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateDownloadEntryState(OrmDownloadEntry entry) {
		try {
			getDaoDownloadEntry().update(entry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteDownloadEntry(OrmDownloadEntry entry) {
		try {
			getDaoDownloadEntry().delete(entry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

package com.brirebex.musicclient.orm.history;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * The recognition history and the recordings waiting for a retry. getHelper hands out one
 * shared helper; each getHelper needs its own close(), and the database is closed with the last
 * one.
 */
public class HistoryHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "history.db";
	private static final int DATABASE_VERSION = 1;
	private static final Class<?>[] TABLES = { OrmHistory.class, OrmUnidentify.class };
	private static HistoryHelper sHelper;

	private int mUsers;

	private HistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized HistoryHelper getHelper(Context context) {
		if (sHelper == null) {
			sHelper = new HistoryHelper(context.getApplicationContext());
		}
		sHelper.mUsers++;
		return sHelper;
	}

	@Override
	public void close() {
		synchronized (HistoryHelper.class) {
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
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	public Dao<OrmHistory, Long> getHistoryDao() {
		return dao(OrmHistory.class);
	}

	public Dao<OrmUnidentify, Long> getUnidentifyDao() {
		return dao(OrmUnidentify.class);
	}

	private <T> Dao<T, Long> dao(Class<T> table) {
		try {
			return getDao(table);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

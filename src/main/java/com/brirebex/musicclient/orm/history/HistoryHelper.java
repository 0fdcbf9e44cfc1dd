/*
 * Opens history.db with the OrmHistory and OrmUnidentify tables, both keyed by a long _id; their
 * DAOs come from SharedTablesHelper.dao, which turns an SQLException into a RuntimeException.
 */
package com.brirebex.musicclient.orm.history;

import android.content.Context;

import com.brirebex.musicclient.orm.SharedTablesHelper;
import com.j256.ormlite.dao.Dao;

/**
 * The recognition history and the recordings waiting for a retry. getHelper hands out one
 * shared helper; each getHelper needs its own close(), and the database is closed with the last
 * one.
 */
public class HistoryHelper extends SharedTablesHelper {

	/**
	 * Set back to null by forget() after the last close, so the next getHelper opens a new helper.
	 */
	private static HistoryHelper sHelper;

	private HistoryHelper(Context context) {
		// Both tables share one version, so a version change drops and recreates both together.
		super(context, "history.db", 1, OrmHistory.class, OrmUnidentify.class);
	}

	public static synchronized HistoryHelper getHelper(Context context) {
		if (sHelper == null) {
			sHelper = new HistoryHelper(context.getApplicationContext());
		}
		sHelper.share();
		return sHelper;
	}

	@Override
	protected void forget() {
		sHelper = null;
	}

	public Dao<OrmHistory, Long> getHistoryDao() {
		return dao(OrmHistory.class);
	}

	public Dao<OrmUnidentify, Long> getUnidentifyDao() {
		return dao(OrmUnidentify.class);
	}
}

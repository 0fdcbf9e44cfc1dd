/*
 * Base for the app's ORMLite helpers: a subclass passes its database name, version and entity
 * classes. The tables are created on first open and, on any version change, dropped and created
 * again, so their rows are lost. Users are counted: share() in the subclass's getHelper adds one
 * and close() takes one away. The lock in close() is the runtime class object, the same one the
 * subclass's static synchronized getHelper holds, so a close and a getHelper never interleave.
 */
package com.brirebex.musicclient.orm;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * An open helper over a fixed set of tables that its users share: the subclass's getHelper hands
 * out one helper and counts each user with share(); each user's close() ends one use, and the last
 * one closes the database and lets the subclass forget the helper.
 */
public abstract class SharedTablesHelper extends OrmLiteSqliteOpenHelper {

	private final Class<?>[] mTables;
	/**
	 * Changed only under the subclass's class lock, by share() and close().
	 */
	private int mUsers;

	protected SharedTablesHelper(Context context, String name, int version, Class<?>... tables) {
		super(context, name, null, version);
		mTables = tables;
	}

	/** Counts one more user; called from the subclass's static synchronized getHelper. */
	protected void share() {
		mUsers++;
	}

	/** Drops the subclass's reference to this helper after its last user closed it. */
	protected abstract void forget();

	@Override
	public void close() {
		synchronized (getClass()) {
			// With two users the first close goes from 2 to 1 and returns; the second goes to 0,
			// forgets the helper and closes the database.
			if (--mUsers > 0) {
				return;
			}
			// Forgotten while still under the lock, so a getHelper that comes after this builds a
			// new helper rather than sharing the one being closed.
			forget();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : mTables) {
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
			for (Class<?> table : mTables) {
				// Errors are ignored for a table that does not exist, so one missing table does
				// not stop the upgrade.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	/**
	 * Any SQLException from the DAO lookup is rethrown as a RuntimeException, so callers need no
	 * checked handling.
	 */
	protected <D extends Dao<T, ?>, T> D dao(Class<T> table) {
		try {
			return getDao(table);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

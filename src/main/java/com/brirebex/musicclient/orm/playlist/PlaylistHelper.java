package com.brirebex.musicclient.orm.playlist;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * Local songs, favourites and song menus. getHelper hands out one shared helper; each getHelper
 * needs its own close(), and the database is closed with the last one.
 */
public class PlaylistHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "playlist.db";
	private static final int DATABASE_VERSION = 1;
	private static final Class<?>[] TABLES = { OrmLocal.class, OrmFavorite.class, OrmSongMenu.class,
			OrmSongMenuSongs.class };
	private static PlaylistHelper sHelper;

	private int mUsers;

	private PlaylistHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized PlaylistHelper getHelper(Context context) {
		if (sHelper == null) {
			sHelper = new PlaylistHelper(context.getApplicationContext());
		}
		sHelper.mUsers++;
		return sHelper;
	}

	@Override
	public void close() {
		synchronized (PlaylistHelper.class) {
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

	public Dao<OrmLocal, Integer> getDao_local() {
		return dao(OrmLocal.class);
	}

	public Dao<OrmFavorite, Integer> getFavouriteDao() {
		return dao(OrmFavorite.class);
	}

	public Dao<OrmSongMenu, Integer> getSongMenuDao() {
		return dao(OrmSongMenu.class);
	}

	public Dao<OrmSongMenuSongs, Integer> getSongMenuSongsDao() {
		return dao(OrmSongMenuSongs.class);
	}

	private <T> Dao<T, Integer> dao(Class<T> table) {
		try {
			return getDao(table);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

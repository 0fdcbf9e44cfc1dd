/*
 * Opens the playlist database with its four tables and hands out a typed DAO for each. forget
 * drops the static reference, so the next getHelper builds a fresh helper on a new instance.
 */
package com.brirebex.musicclient.orm.playlist;

import android.content.Context;

import com.brirebex.musicclient.orm.SharedTablesHelper;
import com.j256.ormlite.dao.Dao;

/**
 * Local songs, favourites and song menus. getHelper hands out one shared helper; each getHelper
 * needs its own close(), and the database is closed with the last one.
 */
public class PlaylistHelper extends SharedTablesHelper {

	/**
	 * Null before the first getHelper and again after forget.
	 */
	private static PlaylistHelper sHelper;

	private PlaylistHelper(Context context) {
		super(context, "playlist.db", 1, OrmLocal.class, OrmFavorite.class, OrmSongMenu.class,
				OrmSongMenuSongs.class);
	}

	public static synchronized PlaylistHelper getHelper(Context context) {
		if (sHelper == null) {
			// The application context lives as long as the process, so this static helper does not
			// keep a short-lived caller's context alive.
			sHelper = new PlaylistHelper(context.getApplicationContext());
		}
		// Runs for a new helper as well as for a reused one.
		sHelper.share();
		return sHelper;
	}

	@Override
	protected void forget() {
		sHelper = null;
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
}

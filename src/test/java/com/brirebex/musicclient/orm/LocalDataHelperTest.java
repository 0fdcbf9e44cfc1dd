package com.brirebex.musicclient.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.database.Cursor;

import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.MRadarUtil;
import com.j256.ormlite.dao.Dao;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalDataHelperTest {

	private PlaylistHelper mPlaylist;
	private HistoryHelper mHistory;

	@After
	public void closeHelpers() {
		if (mPlaylist != null) {
			mPlaylist.close();
		}
		if (mHistory != null) {
			mHistory.close();
		}
	}

	@Test
	public void favouriteIsFoundByMd5() throws Exception {
		mPlaylist = PlaylistHelper.getHelper(RuntimeEnvironment.getApplication());
		Dao<OrmFavorite, Integer> dao = mPlaylist.getFavouriteDao();
		OrmFavorite fav = new OrmFavorite();
		fav.setMd5("md5-a");
		fav.setTitle("A");
		fav.setType(0);
		dao.create(fav);

		assertTrue(MRadarUtil.isFav(dao, "md5-a"));
		assertFalse(MRadarUtil.isFav(dao, "md5-b"));
	}

	@Test
	public void songMenuCountsTheSongsWithItsKey() throws Exception {
		mPlaylist = PlaylistHelper.getHelper(RuntimeEnvironment.getApplication());
		OrmSongMenu menu = new OrmSongMenu();
		menu.setName("menu");
		menu.setKey("singername1");
		mPlaylist.getSongMenuDao().create(menu);
		Dao<OrmSongMenuSongs, Integer> songs = mPlaylist.getSongMenuSongsDao();
		OrmSongMenuSongs first = song("singername1", "one");
		songs.create(first);
		songs.create(song("singername1", "two"));
		songs.create(song("singername2", "other menu"));

		assertEquals(2, MRadarUtil.refushSongMenu(mPlaylist, "singername1"));
		assertEquals(2, mPlaylist.getSongMenuDao().queryForEq("name", "menu").get(0).getNum());

		// a song removed from the menu (AdapterSongMenuSongs) lowers the count
		songs.deleteById(first.getId());
		assertEquals(1, MRadarUtil.refushSongMenu(mPlaylist, "singername1"));
		assertEquals(1, mPlaylist.getSongMenuDao().queryForEq("name", "menu").get(0).getNum());
	}

	@Test
	public void historyTypesSplitSearchAndNewPages() throws Exception {
		mHistory = HistoryHelper.getHelper(RuntimeEnvironment.getApplication());
		Dao<OrmHistory, Long> dao = mHistory.getHistoryDao();
		for (int type = 0; type <= 3; type++) {
			OrmHistory history = new OrmHistory();
			history.set_id(10 + type);
			history.setData("{}".getBytes());
			history.setDesc("song" + type);
			history.setType(type);
			dao.create(history);
		}
		OrmUnidentify recording = new OrmUnidentify();
		recording.set_id(20);
		recording.setData(new byte[] { 1, 2 });
		recording.setType(1);
		mHistory.getUnidentifyDao().create(recording);

		// the selections and order ActivityHistory uses for its two pages
		String search = dao.queryBuilder().where().eq("type", 1).or().eq("type", 0).getStatement();
		String fresh = dao.queryBuilder().where().eq("type", 2).or().eq("type", 3).getStatement();
		assertEquals(Arrays.asList(11L, 10L), ids("history", search));
		assertEquals(Arrays.asList(20L), ids("unidentify", search));
		assertEquals(Arrays.asList(13L, 12L), ids("history", fresh));

		// AdapterHistory rebuilds the row from the cursor columns and stores a shown type 3 as 2
		Cursor cursor = mHistory.getWritableDatabase().query("history", null, fresh, null, null, null, "_id desc");
		cursor.moveToFirst();
		OrmHistory shown = new OrmHistory();
		shown.set_id(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		shown.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
		shown.setDate(cursor.getInt(cursor.getColumnIndexOrThrow("date")));
		shown.setDesc(cursor.getString(cursor.getColumnIndexOrThrow("desc")));
		shown.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
		shown.setMark(cursor.getInt(cursor.getColumnIndexOrThrow("mark")));
		shown.setMd5(cursor.getString(cursor.getColumnIndexOrThrow("md5")));
		shown.setSuccess(cursor.getInt(cursor.getColumnIndexOrThrow("success")));
		shown.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		cursor.close();
		assertEquals(3, shown.getType());
		shown.setType(2);
		dao.update(shown);

		assertEquals(Arrays.asList(13L, 12L), ids("history", fresh));
		assertEquals(2, dao.queryForId(13L).getType());
		assertEquals("{}", new String(dao.queryForId(13L).getData()));
	}

	private List<Long> ids(String table, String selection) {
		Cursor cursor = mHistory.getWritableDatabase().query(table, null, selection, null, null, null, "_id desc");
		List<Long> ids = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		}
		cursor.close();
		return ids;
	}

	private static OrmSongMenuSongs song(String key, String title) {
		OrmSongMenuSongs song = new OrmSongMenuSongs();
		song.setKey(key);
		song.setTitle(title);
		song.setSinger("singer");
		return song;
	}
}

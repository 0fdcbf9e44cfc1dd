/*
 * Robolectric tests of favourites, song menus and downloads, reached from the music page of the
 * Personal tab under the "zh" qualifier. Song menus and favourites are seeded directly into the
 * playlist database through PlaylistHelper, which @Before empties and @After pairs with a player
 * stop, so no rows or playback carry over between tests. DownloadService commands are not run by
 * themselves: deliver() takes the intents the app started and feeds them, in order, to one service
 * controller kept for the test. Downloads can therefore be stepped and raced against the test
 * backend, which the downloads test blocks by holding the server's monitor. Results are checked in
 * the UI, in the player service, and in the playlist, download-entry and media-store tables.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.download.DownloadService;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;

import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.List;

import device.MediaStoreStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Favourites, song menus and downloads, reached from the Personal
 * tab's music page (CH edition).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class PlaylistsAndDownloadsTest extends AppTestBase {
	/**
	 * Song keys used as md5 values; seedMenu also stores them as titles, so screens showing a
	 * seeded song show its key.
	 */
	private static final String COPPER = "556ad2208c401a0a606493a19ab55954";
	private static final String HARBOR = "82110fad7ca5ca7701925b136fee35a4";
	private static final String PAPER = "d58f1c28371eed6bfc04f9177855a7dd";

	/** The playlist database stays open from test to test (screens are not destroyed): start empty. */
	@Before
	public void emptyPlaylists() throws Exception {
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		// The local-songs table is left as it is; only favourites, menus and menu songs are
		// cleared.
		for (Class<?> table : new Class<?>[] { OrmFavorite.class, OrmSongMenu.class, OrmSongMenuSongs.class }) {
			TableUtils.clearTable(helper.getConnectionSource(), table);
		}
		helper.close();
	}

	/** Nothing keeps streaming from this test's backend into the next test's screens. */
	@After
	public void stopPlayer() throws Exception {
		// The player service is the app-wide instance, so playback started in one test would keep
		// running into the next one without this stop.
		AppMRadar.getInstance().getIPlayerService().stop();
		idle();
	}

	@Test
	public void favouriteSongsPlay() throws Exception {
		ListView list = favourites();
		// The favourite's title comes from the server, so the mini-bar shows "Copper Road" rather
		// than its key.
		list.performItemClick(list.getChildAt(0), 0, 0);
		playing(COPPER);
		// the mini-bar shows it
		final TextView bar = (TextView) list.getRootView().findViewById(R.id.tv_title);
		waitFor(() -> "Copper Road".equals(bar.getText().toString()));
	}

	@Test
	public void unfavouritingRemovesTheSongHereAndOnTheServer() throws Exception {
		ListView list = favourites();
		// The row leaves the adapter at once, before any server answer; the server's collection
		// and the local favourites table empty afterwards.
		list.getChildAt(0).findViewById(R.id.iv_fav).performClick();
		assertEquals(0, list.getAdapter().getCount());
		final PlaylistHelper helper = PlaylistHelper.getHelper(app);
		waitFor(() -> !collected().contains(COPPER) && helper.getFavouriteDao().countOf() == 0);
		helper.close();
	}

	@Test
	public void favouritesKeptHereAreListedWhileTheServerIsAway() throws Exception {
		// The two local favourites use types 0 and 1, and both must be listed with no server
		// answer.
		assertTrue(JSONLogin.getLoginJson(app, login("fan-1", "Fan")));
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		for (int type = 0; type < 2; type++) {
			OrmFavorite fav = new OrmFavorite();
			fav.setMd5(type == 0 ? COPPER : HARBOR);
			fav.setTitle(type == 0 ? "Copper Road" : "Harbor Lights");
			fav.setArtist("");
			fav.setAblum("");
			fav.setType(type);
			helper.getFavouriteDao().create(fav);
		}
		helper.close();
		ActivityMain main = startMain();
		// The favourites screen is opened after unanswered(), so both rows can only come from the
		// local table.
		unanswered();
		ListView list = (ListView) fromPersonal(main, R.id.personal_music_favorite, ActivityFavourite.class)
				.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void songMenusAreRenamedAndCreatedWithUniqueNamesOfOneToTwentyCharacters() throws Exception {
		// Morning is inserted first, so it is the first row that menuSongs opens and the row that
		// menuRows().get(0) returns.
		seedMenu("Morning", COPPER);
		seedMenu("Evening");
		ActivitySongMenuSongs songs = menuSongs();
		songs.findViewById(R.id.btn_edit).performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.edit)).setText("Evening");
		pop.findViewById(R.id.btn_sure).performClick();
		assertEquals("Morning", ((TextView) songs.findViewById(R.id.tv_title)).getText().toString());
		// the refused name leaves the popup open for another
		((EditText) pop.findViewById(R.id.edit)).setText("Dawn");
		pop.findViewById(R.id.btn_sure).performClick();
		assertEquals("Dawn", ((TextView) songs.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Dawn", menuRows().get(0).getName());
		ActivitySongMenu screen = songMenus();
		// An empty name, a duplicate and a 21-character name all leave 2 menus; a 20-character
		// name is accepted and makes 3.
		assertEquals(2, newMenu(screen, ""));
		assertEquals(2, newMenu(screen, "Evening"));
		assertEquals(2, newMenu(screen, "123456789012345678901"));
		assertEquals(3, newMenu(screen, "12345678901234567890"));
		OrmSongMenu created = menuRows().get(2);
		assertEquals("12345678901234567890", created.getName());
		// The app's generated key uses the same "singername" prefix that seedMenu uses.
		assertTrue(created.getKey().startsWith("singername"));
	}

	@Test
	public void deletesTheCheckedSongMenus() throws Exception {
		seedMenu("Morning");
		seedMenu("Evening");
		ActivitySongMenu screen = songMenus();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// The button enters delete mode; the idle lays out the check marks before row 0 (Morning)
		// is checked.
		screen.findViewById(R.id.linear_del).performClick();
		idle();
		list.getChildAt(0).findViewById(R.id.iv_check).performClick();
		screen.findViewById(R.id.btn_complete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Evening", menuRows().get(0).getName());
		// the back key first leaves delete mode
		screen.findViewById(R.id.linear_del).performClick();
		// Delete mode is entered again so the back key has a mode to leave; it must hide the
		// delete bar rather than finish the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, screen.findViewById(R.id.view_bottom_del).getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aSongMenuOpensAndPlays() throws Exception {
		seedMenu("Morning", COPPER, HARBOR);
		ActivitySongMenuSongs songs = menuSongs();
		ListView list = (ListView) songs.findViewById(R.id.listview);
		// Position 1 is HARBOR, the second seeded song.
		list.performItemClick(list.getChildAt(1), 1, 1);
		playing(HARBOR);
		final TextView bar = (TextView) songs.findViewById(R.id.tv_name);
		// seedMenu stores the key as the title, so the bar's name shows the key itself.
		waitFor(() -> HARBOR.equals(bar.getText().toString()));
	}

	@Test
	public void removesASongFromASongMenu() throws Exception {
		seedMenu("Morning", COPPER, HARBOR);
		ActivitySongMenuSongs songs = menuSongs();
		ListView list = (ListView) songs.findViewById(R.id.listview);
		// Removing row 0 (COPPER) must update three things: the menu-songs table, the menu's
		// stored num, and the total label.
		list.getChildAt(0).findViewById(R.id.iv_del).performClick();
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		List<OrmSongMenuSongs> left = helper.getSongMenuSongsDao().queryForAll();
		helper.close();
		assertEquals(1, left.size());
		assertEquals(HARBOR, left.get(0).getMd5());
		assertEquals(1, menuRows().get(0).getNum());
		// The total label reads songmenusongs_gong, then the count, then songmenu_shou.
		assertEquals(app.getString(R.string.songmenusongs_gong) + 1 + app.getString(R.string.songmenu_shou),
				((TextView) songs.findViewById(R.id.tv_total)).getText().toString());
	}

	@Test
	public void downloadsPauseResumeAndRemove() throws Exception {
		// the song of a square post, its More sheet, download
		share(new JSONObject(login("poster-1", "Poster")), HARBOR, "Listen");
		// The download starts from the Plaza: the post's artwork opens the song screen, then its
		// More sheet offers download.
		ActivityMain main = startMain();
		main.findViewById(R.id.frame_plaza).performClick();
		waitFor(() -> main.findViewById(R.id.artwork) != null);
		main.findViewById(R.id.artwork).performClick();
		open(ActivitySingle_CH.class).findViewById(R.id.btn_more).performClick();
		open(ActivityMore.class).findViewById(R.id.linear_download).performClick();
		final ActivityDownload screen = fromPersonal(main, R.id.personal_music_download, ActivityDownload.class);
		// The entry object is read while its state changes, so the waits below follow the same
		// object the manager updates.
		final OrmDownloadEntry entry = DownloadManager.getInstance(app).getEntry(HARBOR);
		final ListView downloading = (ListView) page(screen, false).findViewById(R.id.listview);
		// the backend answers only once the tap has paused the running download
		synchronized (server) {
			// The start command runs here, and the test waits for state 2 before tapping the row.
			// The pause command is then delivered while the backend still cannot answer.
			deliver();
			waitFor(() -> entry.getDownloadState() == 2);
			downloading.performItemClick(downloading.getChildAt(0), 0, 0);
			deliver();
		}
		// Once the monitor is released, the paused entry must settle at state 0.
		waitFor(() -> entry.getDownloadState() == 0);
		// The start button resumes the download; it must end in the manager's downloaded list with
		// a non-empty file.
		screen.findViewById(R.id.start).performClick();
		deliver();
		waitFor(() -> DownloadManager.getInstance(app).getDownloadedEntrys().contains(entry));
		File file = new File(DownloadManager.getDownloadedPath(entry));
		assertTrue(file.length() > 0);
		// the device's media store has indexed the file
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ContentValues indexed = new ContentValues();
		indexed.put(MediaStore.Audio.Media.DATA, file.getPath());
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, indexed);
		// remove all finished downloads, confirmed in the dialog
		((ViewGroup) page(screen, true)).getChildAt(1).findViewById(R.id.remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		deliver();
		waitFor(() -> DownloadManager.getInstance(app).getDownloadedEntrys().isEmpty());
		assertFalse(file.exists());
		assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?", new String[] { file.getPath() }, null).getCount());
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		assertEquals(0, helper.getDao_local().queryForEq("md5", HARBOR).size());
		helper.close();
		DownloadEntryHelper entries = DownloadEntryHelper.getHelper(app);
		assertEquals(0, entries.getDaoDownloadEntry().queryForEq("md5", HARBOR).size());
		entries.close();
	}

	@Test
	public void aDownloadedTrackOpensItsSongScreen() throws Exception {
		// The download is started straight through DownloadManager, bypassing any screen, and
		// finishes at state 1.
		DownloadManager.getInstance(app).download(app, track(PAPER, "Paper Satellites"));
		deliver();
		final OrmDownloadEntry entry = DownloadManager.getInstance(app).getEntry(PAPER);
		waitFor(() -> entry.getDownloadState() == 1);
		// the end notification opens the downloaded page
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The intent saved in the first notification's content intent is what a tap would open;
		// the screen it builds must show page 1, the downloaded one.
		Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ActivityDownload screen = Robolectric.buildActivity(ActivityDownload.class, tap).setup().get();
		assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
		ListView downloaded = (ListView) page(screen, true).findViewById(R.id.listview);
		// The list follows the manager's order, so the row is found by the entry's index rather
		// than assumed to be 0.
		int row = DownloadManager.getInstance(app).getDownloadedEntrys().indexOf(entry);
		downloaded.performItemClick(downloaded.getChildAt(row), row, row);
		ActivitySingle_CH single = open(ActivitySingle_CH.class);
		assertEquals("Paper Satellites", ((TextView) single.findViewById(R.id.tv_title)).getText().toString());
		playing(PAPER);
		// The song screen must play the downloaded file, not a stream.
		assertEquals(DownloadManager.getDownloadedPath(entry),
				AppMRadar.getInstance().getIPlayerService().getCurTrack().getMusicPath());
	}

	/** The downloaded page, or the downloading one (which has the start-all button). */
	private static View page(ActivityDownload screen, boolean downloaded) {
		ViewGroup pages = (ViewGroup) screen.findViewById(R.id.viewpager);
		int i = 0;
		// Only the downloading page contains R.id.start. The loop walks the pager's children until
		// whether a child lacks it matches the requested page.
		while ((pages.getChildAt(i).findViewById(R.id.start) == null) != downloaded) {
			i++;
		}
		return pages.getChildAt(i);
	}

	/** Hands the app's pending DownloadService commands to the service, as the system would. */
	private void deliver() {
		Intent command;
		// The queue is drained, so every pending command runs in the order the app started it;
		// intents for other services are taken off and dropped.
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(command.getComponent().getClassName())) {
				if (downloadService == null) {
					// The service is created once and kept, so later commands reach the same
					// instance and its state.
					downloadService = Robolectric.buildService(DownloadService.class).create();
				}
				// startId increases with each command, so the first command of a test gets 1.
				downloadService.withIntent(command).startCommand(0, ++startId);
			}
		}
	}

	/**
	 * Null until deliver() first needs it.
	 */
	private ServiceController<DownloadService> downloadService;
	private int startId;

	/** Logged in with one favourite song on the server, the favourites screen listing it. */
	private ListView favourites() throws Exception {
		JSONObject me = new JSONObject(login("fan-1", "Fan"));
		assertTrue(JSONLogin.getLoginJson(app, me.toString()));
		// The song goes into the server-side collection with the user's token; the favourites
		// screen is expected to list it from there.
		post("/apptest/sns/user/collect?token=" + me.getString("token"), "type=song&obj_id=" + COPPER);
		final ListView list = (ListView) fromPersonal(R.id.personal_music_favorite, ActivityFavourite.class)
				.findViewById(R.id.listview);
		// The test waits for both the adapter count and the child views, so getChildAt(0) has a
		// row to click.
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		return list;
	}

	private String collected() throws Exception {
		// This is the server's song collection for the current session's UID.
		return post("/apptest/sns/user/get_collect_list", "type=song&obj_uid=" + MRadar.Login.UID);
	}

	private ActivitySongMenu songMenus() throws Exception {
		return fromPersonal(R.id.personal_music_songlist, ActivitySongMenu.class);
	}

	/** The song menu list, then its first row. */
	private ActivitySongMenuSongs menuSongs() throws Exception {
		ListView menus = (ListView) songMenus().findViewById(R.id.listview);
		menus.performItemClick(menus.getChildAt(0), 0, 0);
		ActivitySongMenuSongs songs = open(ActivitySongMenuSongs.class);
		final ListView list = (ListView) songs.findViewById(R.id.listview);
		// The wait ends when every adapter row has a child view, so tests can click any seeded
		// row.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return songs;
	}

	/** Fills in the new song menu popup; the number of menus listed after. */
	private int newMenu(ActivitySongMenu screen, String name) {
		// Each call opens a new popup, so a refused name in one call does not carry into the next.
		screen.findViewById(R.id.linear_new).performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.edit)).setText(name);
		pop.findViewById(R.id.btn_sure).performClick();
		return ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount();
	}

	private void seedMenu(String name, String... md5s) throws Exception {
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		OrmSongMenu menu = new OrmSongMenu();
		menu.setName(name);
		// The menu's key links it to its songs: every OrmSongMenuSongs row below gets the same
		// key, for example "singernameMorning".
		menu.setKey("singername" + name);
		helper.getSongMenuDao().create(menu);
		for (String md5 : md5s) {
			OrmSongMenuSongs song = new OrmSongMenuSongs();
			song.setKey(menu.getKey());
			song.setMd5(md5);
			// The title is the key itself, which is what the menu screens display.
			song.setTitle(md5);
			song.setSinger("");
			helper.getSongMenuSongsDao().create(song);
		}
		helper.close();
	}

	private List<OrmSongMenu> menuRows() throws Exception {
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		List<OrmSongMenu> rows = helper.getSongMenuDao().queryForAll();
		helper.close();
		return rows;
	}

	private static DoresoMusicTrack track(String md5, String name) {
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5(md5);
		track.setName(name);
		track.setArtist("");
		track.setAlbum("");
		return track;
	}

	private void playing(final String md5) throws Exception {
		final IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		// The player must be playing this particular song; a different track playing does not
		// count.
		waitFor(() -> player.isPlaying() && md5.equals(player.getCurTrack().getMusicID()));
	}

	/** The main screen's Personal tab, then a row of its music page. */
	private <T extends Activity> T fromPersonal(int row, Class<T> cls) throws Exception {
		return fromPersonal(startMain(), row, cls);
	}

	private <T extends Activity> T fromPersonal(Activity main, int row, Class<T> cls) throws Exception {
		// The idle lets the tab switch finish, so the music-page row exists before it is clicked.
		main.findViewById(R.id.frame_personal).performClick();
		idle();
		main.findViewById(row).performClick();
		return open(cls);
	}

	private static void idle() {
		// Runs the main looper's pending tasks without advancing the clock.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}

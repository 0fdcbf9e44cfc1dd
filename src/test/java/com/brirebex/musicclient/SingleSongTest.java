/*
 * Tests the Chinese-locale song screen, ActivitySingle_CH, opened from a song posted on the
 * square. setUp has another user share the MD5 song, and openFromFeed takes the main screen to
 * that post's artwork and builds the song activity from the intent it started. Each test then
 * follows one button: play and pause, the More sheet's MV list, adding to a new song menu,
 * toggling the favourite, similar songs and artist songs with the biography. Each also follows a
 * download that must end as a local track. Results are checked in the player, the local
 * PlaylistHelper tables, DownloadManager and the server's collect list.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.download.DownloadService;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.File;
import java.util.List;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The song screen, reached from a song of the square feed (CH
 * edition), and what it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SingleSongTest extends AppTestBase {
	/**
	 * The track id shared in setUp and expected on every screen reached from it.
	 */
	private static final String MD5 = "556ad2208c401a0a606493a19ab55954"; // Copper Road, Elias Fenn

	@Before
	public void setUp() throws Exception {
		// another user shares the song on the square
		share(new JSONObject(login("poster-1", "Poster")), MD5, "Listen");
	}

	@Test
	public void feedSongOpensHereAndPlays() throws Exception {
		ActivitySingle_CH single = openFromFeed();
		assertEquals("Copper Road", ((TextView) single.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Elias Fenn", ((TextView) single.findViewById(R.id.tv_artist)).getText().toString());
		IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		// Opening the screen starts playback of this very track, so the test waits until the
		// player's current track matches MD5.
		waitFor(() -> player.isPlaying() && MD5.equals(player.getCurTrack().getMusicID()));
		// play/pause
		single.findViewById(R.id.btn_play).performClick();
		// One tap on play toggles to paused.
		assertFalse(player.isPlaying());
	}

	@Test
	public void moreListsTheMvsOfTheSong() throws Exception {
		ActivitySingle_CH single = openFromFeed();
		single.findViewById(R.id.btn_more).performClick();
		ActivityMore more = open(ActivityMore.class);
		more.findViewById(R.id.linear_mv).performClick();
		Intent mv = started(ActivityMV.class);
		// The MV screen receives the track in the "tomv" extra.
		assertEquals(MD5, ((DoresoMusicTrack) mv.getParcelableExtra("tomv")).getMd5());
		ListView list = (ListView) Robolectric.buildActivity(ActivityMV.class, mv).setup().get()
				.findViewById(R.id.listview);
		// The adapter is filled asynchronously, so the test waits for it and expects exactly one
		// MV.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
	}

	@Test
	public void addsTheSongToANewSongMenu() throws Exception {
		ActivitySingle_CH single = openFromFeed();
		single.findViewById(R.id.btn_songmenu).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		ListView menus = (ListView) pop.getContentView().findViewById(R.id.listview);
		// the footer row: a new song menu
		menus.performItemClick(null, menus.getCount() - 1, 0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_sure)
				.performClick();
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		List<OrmSongMenu> created = helper.getSongMenuDao().queryForAll();
		assertEquals(1, created.size());
		// Songs of a menu are stored in their own table, keyed by the menu's key.
		List<OrmSongMenuSongs> songs = helper.getSongMenuSongsDao().queryForEq("key", created.get(0).getKey());
		assertEquals(1, songs.size());
		assertEquals(MD5, songs.get(0).getMd5());
		assertEquals("Copper Road", songs.get(0).getTitle());
		helper.close();
	}

	@Test
	public void favouriteOnAndOff() throws Exception {
		assertTrue(JSONLogin.getLoginJson(app, login("fan-1", "Fan")));
		String uid = MRadar.Login.UID;
		ActivitySingle_CH single = openFromFeed();
		TextView fav = (TextView) single.findViewById(R.id.btn_fav);
		fav.performClick();
		// The label flips at once while the server update runs asynchronously, hence the wait on
		// the collect list.
		assertEquals(app.getString(R.string.single_fav_yes), fav.getText().toString());
		waitFor(() -> collected(uid).contains(MD5));
		fav.performClick();
		assertEquals(app.getString(R.string.single_fav_no), fav.getText().toString());
		waitFor(() -> !collected(uid).contains(MD5));
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		// After switching off, the local favourite table no longer holds the track either.
		assertFalse(MRadarUtil.isFav(helper.getFavouriteDao(), MD5));
		helper.close();
	}

	@Test
	public void similarSongsLeadBackHere() throws Exception {
		ActivitySingle_CH single = openFromFeed();
		single.findViewById(R.id.tv_similar).performClick();
		ListView list = (ListView) open(ActivitySimilarSong.class).findViewById(R.id.listview);
		// The test waits for both the adapter count and the laid-out children, so that
		// getChildAt(0) exists for the click.
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A similar song opens another song screen, carrying a different track in "tosingle".
		DoresoMusicTrack other = started(ActivitySingle_CH.class).getParcelableExtra("tosingle");
		assertFalse(MD5.equals(other.getMd5()));
	}

	@Test
	public void artistSongsAndBiography() throws Exception {
		ActivitySingle_CH single = openFromFeed();
		single.findViewById(R.id.tv_artistsongs).performClick();
		ActivityArtistRecommend artist = open(ActivityArtistRecommend.class);
		ListView list = (ListView) artist.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		artist.findViewById(R.id.linear).performClick();
		TextView info = (TextView) open(ActivityArtistinfo.class).findViewById(R.id.tv_artistinfo);
		// The biography loads asynchronously, so the test waits until its text names the song.
		waitFor(() -> info.getText().toString().contains("Copper Road"));
	}

	@Test
	public void downloadThroughMoreEndsAsALocalTrack() throws Exception {
		ActivitySingle_CH single = openFromFeed();
		single.findViewById(R.id.btn_more).performClick();
		ActivityMore more = open(ActivityMore.class);
		more.findViewById(R.id.linear_download).performClick();
		Intent command;
		// Services started earlier are skipped until the download's add command appears.
		do {
			command = shadowOf(app).getNextStartedService();
		} while (!DownloadService.ACTION_ADD_TO_DOWNLOAD.equals(command.getAction()));
		// The download service is run by hand with that command and start id 1.
		Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1);
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		waitFor(() -> helper.getDao_local().queryForEq("md5", MD5).size() == 1);
		OrmLocal local = helper.getDao_local().queryForEq("md5", MD5).get(0);
		helper.close();
		assertTrue(new File(local.getMusic_path()).length() > 0);
		boolean downloaded = false;
		for (OrmDownloadEntry entry : DownloadManager.getInstance(app).getDownloadedEntrys()) {
			// The download must also be listed among DownloadManager's finished entries.
			downloaded |= MD5.equals(entry.getMd5());
		}
		assertTrue(downloaded);
	}

	/** Splash, the square feed of the main screen, then the song's album art. */
	private ActivitySingle_CH openFromFeed() throws Exception {
		Activity main = startMain();
		main.findViewById(R.id.frame_plaza).performClick();
		waitFor(() -> main.findViewById(R.id.artwork) != null);
		main.findViewById(R.id.artwork).performClick();
		Intent intent = started(ActivitySingle_CH.class);
		// The feed starts the song screen with FLAG_ACTIVITY_NEW_TASK set, and the test requires
		// that flag.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(ActivitySingle_CH.class, intent).setup().get();
	}

	/** md5s of the songs the server keeps as the user's favourites. */
	private String collected(String uid) throws Exception {
		// The raw response body is returned, so callers test for the md5 with a plain substring
		// check.
		return post("/apptest/sns/user/get_collect_list", "type=song&obj_uid=" + uid);
	}
}

/*
 * Drives the app's bound player service over playlists set on PlayerManager, moving time forward
 * with idle so that Robolectric's MediaPlayer shadow prepares, plays and ends each track. setUp
 * registers a Recorder as the engine listener at index 0. The Recorder appends start, stop and
 * error events to mEvents and every progress value to mProgress, and the assertions read those
 * lists together with the service's current track. local and playFavouriteFromCache register a
 * length for each data source with ShadowMediaPlayer before anything plays it, so the shadow knows
 * when each track ends. tearDown removes the listener and clears the playlist, so no later test
 * sees this test's tracks.
 */
package com.brirebex.musicclient.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player as the screens drive it: the app's bound IPlayerService over a PlayerService and
 * its engine, events through PlayerManager. The device's MediaPlayer is told each file's length.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {
	/**
	 * The bound service, fetched from the app singleton in setUp; every test drives the player
	 * only through it.
	 */
	private IPlayerService mService;
	/** "start:title", "stop:title" in order, and the progress reported. */
	private List<String> mEvents = new ArrayList<String>();
	/**
	 * Milliseconds from onTrackProgress, in order of arrival; the tests read the last entry as how
	 * far playback got.
	 */
	private List<Long> mProgress = new ArrayList<Long>();

	@Before
	public void setUp() throws Exception {
		mService = AppMRadar.getInstance().getIPlayerService();
		// tearDown removes the listener at the same index 0, so a Recorder left over from an
		// earlier test instance does not keep writing events.
		PlayerManager.getInstance().setPlayEngineListener(new Recorder(), 0);
	}

	@After
	public void tearDown() {
		PlayerManager.getInstance().removePlayListener(0);
		// The cast picks the overload that takes a Playlist; a bare null could match either this
		// one or the overload taking a List of OrmLocal.
		PlayerManager.getInstance().setPlaylist((Playlist) null);
	}

	@Test
	public void nextPrevWrapAndTheRepeatModeDecidesWhatFollows() throws Exception {
		List<OrmLocal> songs = new ArrayList<OrmLocal>();
		for (String title : new String[] { "A", "B", "C" }) {
			songs.add(local(title, 1000));
		}
		// Three tracks of 1000 ms each, so one idle of 1000 ms is enough for any one of them to
		// end.
		PlayerManager.getInstance().setPlaylist(songs);

		mService.play();
		// 100 ms lets the shadow prepare A and start it.
		idle(Duration.ofMillis(100));
		assertEquals("A", mService.getCurTrack().getTitle());
		assertTrue(mService.isPlaying());
		mService.next();
		mService.next();
		assertEquals("C", mService.getCurTrack().getTitle());
		// From C, the last track, next wraps to A; the prev that follows wraps from A back to C.
		mService.next();
		assertEquals("A", mService.getCurTrack().getTitle());
		mService.prev();
		assertEquals("C", mService.getCurTrack().getTitle());
		mService.prev();
		assertEquals("B", mService.getCurTrack().getTitle());

		// list loop (0): the end of B plays C
		idle(Duration.ofMillis(100));
		// B started at the prev just above and has had 100 ms to prepare, so after this clear the
		// first event must be whatever follows B's 1000 ms end.
		mEvents.clear();
		idle(Duration.ofMillis(1000));
		assertEquals("start:C", mEvents.get(0));

		// single (2): the end of C plays C again; next and prev still move
		mService.setRepeatMode(PlayerEngine.REPEAT_CURRENT);
		assertEquals(PlayerEngine.REPEAT_CURRENT, mService.getRepeatMode());
		// C has just started; its 1000 ms end must restart C itself rather than move on to A.
		mEvents.clear();
		idle(Duration.ofMillis(1000));
		assertEquals("start:C", mEvents.get(0));
		mService.next();
		assertEquals("A", mService.getCurTrack().getTitle());
		mService.prev();
		assertEquals("C", mService.getCurTrack().getTitle());

		// random (1): next picks any track of the list
		mService.setRepeatMode(PlayerEngine.REPEAT_RANDOM);
		Set<String> seen = new HashSet<String>();
		// Forty tries make it near certain that all three titles come up, provided the picks
		// spread over the whole list.
		for (int i = 0; i < 40; i++) {
			mService.next();
			seen.add(mService.getCurTrack().getTitle());
		}
		assertEquals(3, seen.size());
	}

	@Test
	public void theEnEditionStopsAStreamedSongAt29SecondsButNotALocalFile() throws Exception {
		// Without a zh qualifier the default locale is used, which is not the CH edition.
		assertFalse(MRadarUtil.isCH(AppMRadar.getInstance()));
		playFavouriteFromCache(60000);
		assertEquals("start:Preview", mEvents.get(0));
		assertTrue(mService.isPlaying());
		// 31 s runs past the 29 s cut-off but ends well before the 60 s length, so only the
		// cut-off can account for the stop.
		idle(Duration.ofSeconds(31));
		assertFalse(mService.isPlaying());
		assertTrue(mEvents.contains("stop:Preview"));
		long last = mProgress.get(mProgress.size() - 1);
		// The last progress report must fall in [29000, 29400), so the stop comes less than 400 ms
		// after the 29 s mark.
		assertTrue("stopped at " + last, last >= 29000 && last < 29400);

		mEvents.clear();
		mProgress.clear();
		List<OrmLocal> songs = new ArrayList<OrmLocal>();
		// A local file of 40 s; at 35 s it must still be playing with no stop event, so the
		// cut-off does not apply to local files.
		songs.add(local("Long", 40000));
		PlayerManager.getInstance().setPlaylist(songs);
		mService.play();
		idle(Duration.ofSeconds(35));
		assertTrue(mService.isPlaying());
		assertFalse(mEvents.contains("stop:Long"));
		assertTrue(mProgress.get(mProgress.size() - 1) > 34000);
	}

	@Test
	@Config(qualifiers = "zh")
	public void theChEditionPlaysAStreamedSongWhole() throws Exception {
		// The zh qualifier on this test is what makes isCH true.
		assertTrue(MRadarUtil.isCH(AppMRadar.getInstance()));
		playFavouriteFromCache(60000);
		idle(Duration.ofSeconds(35));
		assertTrue(mService.isPlaying());
		assertTrue(mProgress.get(mProgress.size() - 1) > 34000);
	}

	@Test
	public void aSongPausedWhilePreparingReportsProgressOncePlayed() throws Exception {
		List<OrmLocal> songs = new ArrayList<OrmLocal>();
		songs.add(local("A", 10000));
		PlayerManager.getInstance().setPlaylist(songs);
		mService.play();
		// The pause arrives before the 100 ms idle lets preparation finish; the second play must
		// still get playback going and progress reported.
		mService.pause();
		idle(Duration.ofMillis(100));
		mService.play();
		idle(Duration.ofSeconds(1));
		assertFalse(mProgress.isEmpty());
	}

	@Test
	public void aMissingLocalFileIsReportedAndSkipped() throws Exception {
		List<OrmLocal> songs = new ArrayList<OrmLocal>();
		songs.add(local("Missing", 1000));
		songs.add(local("B", 1000));
		// addException makes the shadow's setDataSource throw this IOException for exactly this
		// path, which must match the string local builds.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/Missing.mp3"), new IOException("no such file"));
		PlayerManager.getInstance().setPlaylist(songs);
		mService.play();
		idle(Duration.ofMillis(100));
		// The failure must reach the listener as an error for Missing, and the service must then
		// move on and play B.
		assertTrue(mEvents.contains("error:Missing"));
		assertEquals("B", mService.getCurTrack().getTitle());
		assertTrue(mService.isPlaying());
	}

	@Test
	public void aStreamedSongPlayedToItsEndGoesOnToTheNext() throws Exception {
		OrmFavorite stream = new OrmFavorite();
		stream.setMd5("556ad2208c401a0a606493a19ab55954"); // Copper Road, streamed by the backend
		stream.setTitle("Copper Road");
		// Registers the streamed song's cache path with a 5000 ms length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getCachePath(stream.getMd5())),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		playFavouriteFromCache(60000);
		PlayerManager.getInstance().getPlaylist().addTrack(MRadarUtil.getMusicTrack(stream));
		// The second wait passes only once playback has left the 5000 ms stream and returned to
		// Preview.
		mService.next();
		waitFor(() -> mService.getPosition() > 0);
		waitFor(() -> "Preview".equals(mService.getCurTrack().getTitle()));
	}

	@Test
	public void aClientCallingAfterTheServiceIsDestroyedChangesNothing() throws Exception {
		List<OrmLocal> songs = new ArrayList<OrmLocal>();
		songs.add(local("A", 10000));
		PlayerManager.getInstance().setPlaylist(songs);
		// mService stays bound after onDestroy; none of the calls below may start playback.
		PlayerService.getInstance().onDestroy();
		mService.play();
		mService.playFromPosition(100);
		mService.next();
		mService.prev();
		assertFalse(mService.isPlaying());
	}

	@Test
	public void removingAnEarlierTrackKeepsTheSelection() {
		Playlist list = new Playlist();
		for (String id : new String[] { "A", "B", "C", "D" }) {
			MusicTrack track = new MusicTrack();
			track.setMusicID(id);
			list.addTrack(track);
		}
		// Index 2 is C; removing A shifts C down to index 1, so a selection kept as the bare index
		// 2 would land on D.
		list.select(2);
		list.remove(list.getTrack(0));
		assertEquals("C", list.getSelectedTrack().getMusicID());
	}

	/**
	 * A favourite as the EN favourites list plays it: by md5, no path and not local, found in the
	 * music cache where an earlier stream left it.
	 */
	private void playFavouriteFromCache(int duration) throws Exception {
		OrmFavorite fav = new OrmFavorite();
		fav.setMd5("0123456789abcdef0123456789abcdef");
		fav.setTitle("Preview");
		// The file is created empty, because the length the shadow plays comes from the registered
		// MediaInfo and not from the file's bytes.
		String cached = Utils.getMusicPath(fav.getMd5());
		new File(cached).getParentFile().mkdirs();
		new File(cached).createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
		PlayerManager.getInstance().getPlaylist_En().addTrack(MRadarUtil.getMusicTrack(fav));
		mService.play();
		idle(Duration.ofMillis(100));
	}

	private OrmLocal local(String title, int duration) {
		OrmLocal song = new OrmLocal();
		song.setTitle(title);
		song.setSinger("Singer");
		// This path is also the shadow's data source key; test code that targets a local song must
		// build the same "/music/<title>.mp3" string.
		song.setMusic_path("/music/" + title + ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getMusic_path()),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
		return song;
	}

	private static void idle(Duration duration) {
		// Advances the main looper's clock by duration and runs everything posted within that
		// span; no real time passes, so a 31 s wait costs nothing.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Records only start, stop, error and progress callbacks; the other callbacks are ignored.
	 */
	private class Recorder implements PlayerEngineListener {
		public void onTrackStart(MusicTrack track) {
			mEvents.add("start:" + track.getTitle());
		}

		public void onTrackStop(MusicTrack track) {
			mEvents.add("stop:" + track.getTitle());
		}

		public void onTrackProgress(long miliSeconds) {
			mProgress.add(miliSeconds);
		}

		public void onTrackResume(MusicTrack track) {
		}

		public void onTrackPause(MusicTrack track) {
		}

		public boolean onTrackError(int errorNo, MusicTrack track) {
			mEvents.add("error:" + track.getTitle());
			return false;
		}

		public void onTrackPreparing(MusicTrack track) {
		}

		public void onTrackBuffering(int percent) {
		}

		public void onTrackPrepared(MusicTrack track) {
		}

		public void onTrackCached(MusicTrack track) {
		}
	}
}

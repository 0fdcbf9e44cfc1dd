package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.PlayerEngine;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import device.MediaStoreStandIn;

/** The device's songs from the Me tab, and the now-playing screens. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest extends AppTestBase {
	/**
	 * The app-wide player service, read again for every test.
	 */
	private IPlayerService player;
	/**
	 * The scan screen from the latest scanned call, kept for checking its totals.
	 */
	private ActivityLocal scan;

	@Before
	public void setUpMediaStore() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		player = AppMRadar.getInstance().getIPlayerService();
	}

	@Test
	public void scanStoresTheLongMp3sOfTheMediaStore() throws Exception {
		// Only this song survives the scan: the 20-second intro is dropped as too short, and the
		// memo is not an mp3.
		song("晴天", "周杰伦", 269000, "qingtian.mp3");
		song("Intro", "Band", 20000, "intro.mp3");
		song("Memo", "Me", 60000, "memo.m4a");
		ListView rows = rows(scanned());
		assertEquals("1 songs found", text(scan.findViewById(R.id.tv_num_total)));
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("晴天", ((OrmLocal) rows.getAdapter().getItem(0)).getTitle());
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		// The first and singerfirst columns hold the pinyin initials of the title and the singer.
		assertEquals(1, helper.getDao_local().queryBuilder().where().eq("first", "qt").and().eq("singerfirst", "zjl").countOf());
		helper.close();
		// The scan also fills PlayerManager's playlist, not just the table.
		assertEquals(1, PlayerManager.getInstance().getPlaylist().size());
	}

	@Test
	public void aRowPlaysItsFileAndTheMiniBarPausesIt() throws Exception {
		String birch = threeSongs();
		ActivityLocalList list = scanned();
		// Position 1 is Birch: the songs were inserted Cedar, Amber, Birch, but they list in title
		// order.
		rows(list).performItemClick(null, 1, 1);
		waitFor(() -> player.isPlaying() && "Birch".equals(bar(list)));
		assertEquals(birch, player.getCurTrack().getMusicPath());
		// The track id is PlayerManager's md5 of the file path.
		assertEquals(PlayerManager.getMD5(birch), player.getCurTrack().getMusicID());
		// The row is built fresh through the adapter and shows the playing marker for the current
		// track.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iv_playing).getVisibility());
		// The mini-bar's play button pauses the playing track.
		list.findViewById(R.id.btn_play).performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void checkedSongsAreRemovedTheirFilesKept() throws Exception {
		String birch = threeSongs();
		ActivityLocalList list = scanned();
		rows(list).performItemClick(null, 1, 1);
		waitFor(() -> player.isPlaying());
		list.findViewById(R.id.btn_del).performClick();
		// Checks Birch in delete mode, and btn_complete removes the checked songs.
		row(list, 1).findViewById(R.id.iv_check).performClick();
		list.findViewById(R.id.btn_complete).performClick();
		assertFalse(player.isPlaying());
		// Removing the playing song stops it and empties the mini-bar title.
		assertEquals("", bar(list));
		assertEquals(2, rows(list).getAdapter().getCount());
		// isHadSong gives -1 once Birch is no longer in the playlist.
		assertEquals(-1, PlayerManager.getInstance().getPlaylist().isHadSong("", birch));
		assertEquals(2, PlayerManager.getInstance().getPlaylist().size());
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		assertEquals(0, helper.getDao_local().queryForEq("music_path", birch).size());
		assertEquals(2, helper.getDao_local().countOf());
		helper.close();
		// Only the list entry goes; the file stays on disk.
		assertTrue(new File(birch).exists());
	}

	@Test
	public void theMiniBarAndTheNotificationOpenTheNowPlayingScreen() throws Exception {
		ActivityLocalPlayEn playing = nowPlaying();
		assertEquals("Birch", text(playing.findViewById(R.id.tv_title)));
		assertEquals("Band B", text(playing.findViewById(R.id.tv_artist)));
		Intent tap = notificationTap();
		assertEquals(ActivityLocalPlayEn.class.getName(), tap.getComponent().getClassName());
		assertEquals("Birch", ((DoresoMusicTrack) tap.getParcelableExtra("toactivityenlocalplay")).getName());
	}

	@Test
	@Config(qualifiers = "zh")
	public void inTheChEditionBothOpenTheSongScreenWithoutRestartingTheTrack() throws Exception {
		ActivityLocalList list = playingBirch();
		// Ten seconds of playback pass before the song screen is opened, so the later position
		// check can tell a restart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		list.findViewById(R.id.rela_top).performClick();
		assertEquals("Birch", text(open(ActivitySingle_CH.class).findViewById(R.id.tv_title)));
		Intent tap = notificationTap();
		assertEquals(ActivitySingle_CH.class.getName(), tap.getComponent().getClassName());
		// Opens the song screen from the notification's own intent.
		assertEquals("Birch", text(Robolectric.buildActivity(ActivitySingle_CH.class, tap).setup().get().findViewById(R.id.tv_title)));
		// A position of at least 10000 ms shows that opening both screens kept the track going
		// instead of restarting it.
		assertTrue(player.isPlaying() && player.getPosition() >= 10000);
		assertEquals(3, PlayerManager.getInstance().getPlaylist().size());
	}

	@Test
	public void theNowPlayingScreenPausesPlaysAndSkips() throws Exception {
		ActivityLocalPlayEn playing = nowPlaying();
		// btn_play toggles: the first press pauses, the second resumes.
		playing.findViewById(R.id.btn_play).performClick();
		assertFalse(player.isPlaying());
		playing.findViewById(R.id.btn_play).performClick();
		waitFor(() -> player.isPlaying());
		playing.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "Cedar".equals(text(playing.findViewById(R.id.tv_title))) && player.isPlaying());
		playing.findViewById(R.id.btn_prev).performClick();
		// From Cedar, two presses go back through Birch to Amber.
		playing.findViewById(R.id.btn_prev).performClick();
		waitFor(() -> "Amber".equals(text(playing.findViewById(R.id.tv_title))) && player.isPlaying());
		// Tapping linear closes the playing screen.
		playing.findViewById(R.id.linear).performClick();
		assertTrue(playing.isFinishing());
	}

	@Test
	public void theModeButtonTurnsThroughRandomSingleAndAll() throws Exception {
		ActivityLocalPlayEn playing = nowPlaying();
		View mode = playing.findViewById(R.id.btn_mode);
		// Each press moves to the next mode: random, then current, then all.
		mode.performClick();
		assertEquals(PlayerEngine.REPEAT_RANDOM, player.getRepeatMode());
		mode.performClick();
		assertEquals(PlayerEngine.REPEAT_CURRENT, player.getRepeatMode());
		// single: the end of Birch plays Birch again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("Birch", player.getCurTrack().getTitle());
		// A position under 5000 ms means Birch started over.
		assertTrue(player.isPlaying() && player.getPosition() < 5000);
		mode.performClick();
		assertEquals(PlayerEngine.REPEAT_ALL, player.getRepeatMode());
		// In all mode the end of Birch moves on to Cedar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(() -> "Cedar".equals(text(playing.findViewById(R.id.tv_title))));
	}

	@Test
	public void cancelStopsTheScanThoughItsProgressIsStillQueued() throws Exception {
		// The held provider must be registered before the songs are inserted and before the scan
		// screen queries it.
		held();
		threeSongs();
		ActivityLocal local = Robolectric.buildActivity(ActivityLocal.class).setup().get();
		// Waits until the scan has sent its query.
		HeldMediaStore.asked.acquire();
		step();
		shadowOf(Looper.getMainLooper()).idle();
		// After two steps the scan has read the first row and asked for the second.
		step();
		// the second row's progress is shown after the tap, before the scan reads on
		local.findViewById(R.id.btn_cancel).performClick();
		// Runs the progress that was still queued, after the cancel tap.
		shadowOf(Looper.getMainLooper()).idle();
		// Nine permits cover every remaining hold, so the scan never blocks again.
		HeldMediaStore.rows.release(9);
		waitFor(() -> app.getString(R.string.local_complete).equals(text(local.findViewById(R.id.btn_cancel))));
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		// Only the two rows read before the cancel are stored.
		assertEquals(2, helper.getDao_local().countOf());
		helper.close();
	}

	@Test
	public void aScanLeftBeforeTheMediaStoreAnswersStillStoresTheSongs() throws Exception {
		held();
		song("Leaving", "Band", 60000, "leaving.mp3");
		ActivityController<ActivityLocal> local = Robolectric.buildActivity(ActivityLocal.class).setup();
		HeldMediaStore.asked.acquire();
		// The screen is destroyed while the query is still held.
		local.pause().stop().destroy();
		// Released after the screen is gone, the scan still has to store the song.
		HeldMediaStore.rows.release(9);
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		waitFor(() -> helper.getDao_local().queryForEq("title", "Leaving").size() == 1);
		helper.close();
	}

	/** A media store that answers the scan's query, and each next row, only when the test lets it. */
	public static class HeldMediaStore extends MediaStoreStandIn {
		/**
		 * asked gets a permit each time a hold begins; rows gives the permits that let it
		 * continue. held creates both.
		 */
		static Semaphore asked, rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			hold();
			return new CursorWrapper(super.query(uri, projection, selection, args, sortOrder)) {
				@Override
				public boolean moveToNext() {
					// Each row advance holds too, so the test can let rows through one by one.
					hold();
					return super.moveToNext();
				}
			};
		}

		private static void hold() {
			asked.release();
			try {
				// The 15-second bound keeps a scan that is never released from blocking for good;
				// it continues after the wait either way.
				rows.tryAcquire(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the catch would otherwise swallow.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void held() {
		// Both start at zero permits, so the first query blocks until the test releases it.
		HeldMediaStore.asked = new Semaphore(0);
		HeldMediaStore.rows = new Semaphore(0);
		Robolectric.setupContentProvider(HeldMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Lets the held media store answer once, and waits until the scan asks it again. */
	private static void step() throws InterruptedException {
		HeldMediaStore.rows.release();
		HeldMediaStore.asked.acquire();
	}

	/** Birch playing from the local list, and the screen its mini-bar opens. */
	private ActivityLocalPlayEn nowPlaying() throws Exception {
		// rela_top is the mini-bar; tapping it opens the playing screen.
		playingBirch().findViewById(R.id.rela_top).performClick();
		return open(ActivityLocalPlayEn.class);
	}

	/** The local list, Birch playing from it. */
	private ActivityLocalList playingBirch() throws Exception {
		threeSongs();
		ActivityLocalList list = scanned();
		rows(list).performItemClick(null, 1, 1);
		waitFor(() -> player.isPlaying() && "Birch".equals(bar(list)));
		return list;
	}

	/** Amber, Birch and Cedar; the path of Birch. */
	private String threeSongs() throws Exception {
		song("Cedar", "Band C", 60000, "cedar.mp3");
		song("Amber", "Band A", 60000, "amber.mp3");
		return song("Birch", "Band B", 60000, "birch.mp3");
	}

	/** A file on the device, indexed by the media store. */
	private String song(String title, String artist, long duration, String name) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
		// Creates the public music directory in case it does not yet exist.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0xff, (byte) 0xfb, 0x10, 0 });
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, artist);
		values.put(MediaStore.Audio.Media.ALBUM_ID, 1);
		values.put(MediaStore.Audio.Media.DURATION, duration);
		// DATA is the file path, which the scan stores and the player plays.
		values.put(MediaStore.Audio.Media.DATA, file.getPath());
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
		// The insert goes to whichever provider is registered for MediaStore.AUTHORITY at the
		// time.
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** The local list from the Me tab, after a scan run to its end and closed. */
	private ActivityLocalList scanned() throws Exception {
		ActivityMain main = startMain();
		main.findViewById(R.id.frame_personal).performClick();
		waitFor(() -> main.findViewById(R.id.personal_music_local) != null);
		main.findViewById(R.id.personal_music_local).performClick();
		ActivityLocalList list = open(ActivityLocalList.class);
		list.findViewById(R.id.btn_scan).performClick();
		// The list starts the scan for a result; it is captured here and built as its own
		// activity.
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		scan = Robolectric.buildActivity(ActivityLocal.class, request.intent).setup().get();
		// The cancel button's label changes to local_complete when the scan ends.
		waitFor(() -> app.getString(R.string.local_complete).equals(text(scan.findViewById(R.id.btn_cancel))));
		scan.findViewById(R.id.btn_cancel).performClick();
		assertTrue(scan.isFinishing());
		// Hands the scan's result back to the list so the list reloads its rows.
		shadowOf(list).receiveResult(request.intent, shadowOf(scan).getResultCode(), null);
		return list;
	}

	private static ListView rows(ActivityLocalList list) {
		return (ListView) list.findViewById(R.id.listview1);
	}

	private static View row(ActivityLocalList list, int position) {
		// A null convertView builds a fresh row, whatever rows are laid out on screen.
		return rows(list).getAdapter().getView(position, null, rows(list));
	}

	/** The title on the mini-bar. */
	private static String bar(ActivityLocalList list) {
		return text(list.findViewById(R.id.rela_top).findViewById(R.id.tv_title));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}

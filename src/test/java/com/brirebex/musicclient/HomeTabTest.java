/*
 * Robolectric tests of the home tab's listening and of the history it fills. A fake microphone is
 * installed through ShadowAudioRecord before each run: hear plays fixed bytes and then silence,
 * and hearSlowly paces silence until the test releases a clip. Each test taps the listening circle
 * and then checks two things: which result screen was started, and what the history and
 * unidentified tables hold afterwards. Those tables are emptied before every test and the helper
 * is closed after it, so every count starts from zero. startMain, started, open and waitFor come
 * from AppTestBase.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brirebex.musicclient.adapter.AdapterHistory;
import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.thread.RecoginzeThread;
import com.brirebex.musicclient.util.MRadar;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The home tab from the start, listening to what the microphone
 * hears, and the history of what it found.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest extends AppTestBase {
	/**
	 * Expected md5 of the track that both the song screen extra and the stored history data must
	 * carry.
	 */
	private static final String COPPER = "556ad2208c401a0a606493a19ab55954"; // Copper Road

	/**
	 * Obtained fresh in emptyHistory for every test and closed in closeHistory; the tests query
	 * both DAOs through it.
	 */
	private HistoryHelper helper;

	@Before
	public void emptyHistory() throws Exception {
		helper = HistoryHelper.getHelper(app);
		// Both tables are cleared so that assertions such as one history row or zero unidentified
		// rows count only what the current test produced.
		helper.getHistoryDao().deleteBuilder().delete();
		helper.getUnidentifyDao().deleteBuilder().delete();
	}

	@After
	public void closeHistory() {
		// Pairs with the getHelper call in emptyHistory.
		helper.close();
	}

	@Test
	public void startsOnTheHomeTabAndTheTabsSwitch() throws Exception {
		ActivityMain main = home();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("MAIN", tabs.getCurrentTabTag());
		// The circle view exists only while the MAIN tab's content is attached, so its absence
		// after the switch shows the home content was replaced.
		assertNotNull(main.findViewById(R.id.bcircleview));
		main.findViewById(R.id.frame_map).performClick();
		// Runs the tab change that the click posted to the main looper.
		idle();
		assertEquals("MAP", tabs.getCurrentTabTag());
		assertNull(main.findViewById(R.id.bcircleview));
	}

	@Test
	public void oneClipOpensTheSongAndIsSaved() throws Exception {
		// The clip follows 3000 zero bytes, so recognition must get past leading silence.
		hear(new byte[3000], clip("copper_road"));
		listen(home());
		// The tap alone sets the recording flag; it is checked again after the song screen has
		// started, and by then it is cleared.
		assertTrue(MRadar.Record.isStart);
		DoresoMusicTrack track = started(ActivitySingle_CH.class).getParcelableExtra("tosingle");
		assertEquals(COPPER, track.getMd5());
		assertFalse(MRadar.Record.isStart);
		List<OrmHistory> rows = helper.getHistoryDao().queryForAll();
		assertEquals(1, rows.size());
		// Type 1 is what a single match is saved as here, against type 0 for the candidate list in
		// twoClipsOpenTheCandidates.
		assertEquals(1, rows.get(0).getType());
		assertEquals(COPPER, AdapterHistory.getHistoryData(rows.get(0))[0].getMd5());
	}

	@Test
	public void twoClipsOpenTheCandidates() throws Exception {
		// the opening of one clip, cut into another
		hear(new byte[4096], Arrays.copyOf(clip("copper_road"), 512), clip("harbor_lights"));
		ActivityMain main = home();
		listen(main);
		// Two candidates in "tofuzzy" mean both the cut-off opening and the second clip were
		// matched.
		Parcelable[] tracks = started(ActivityFuzzy.class).getParcelableArrayExtra("tofuzzy");
		assertEquals(2, tracks.length);
		List<OrmHistory> rows = helper.getHistoryDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0).getType());
		// the history opens and shows the row
		searchList(history(main));
	}

	@Test
	public void nothingHeardOpensNoResult() throws Exception {
		// An empty part leaves the source giving nothing but zero-filled buffers, so the listening
		// ends with only silence heard.
		hear(new byte[0]);
		listen(home());
		// noresult 0 is the nothing-heard case, against 1 for the offline case in
		// withoutNetworkTheRecordingIsKeptAndIdentifiedFromHistory.
		assertEquals(0, started(ActivityNoResult.class).getIntExtra("noresult", -1));
		assertEquals(0, helper.getHistoryDao().countOf());
	}

	@Test
	public void tappingAgainStopsAndBackCancels() throws Exception {
		// play is never set, so the `play.get() &&` test short-circuits and the null clip is never
		// read.
		AtomicInteger reads = hearSlowly(new AtomicBoolean(), null);
		ActivityMain main = home();
		listen(main);
		// The second tap stops the listening early, and since only silence was heard the no-result
		// screen follows.
		listen(main);
		assertEquals(0, started(ActivityNoResult.class).getIntExtra("noresult", -1));

		listen(main);
		assertTrue(MRadar.Record.isStart);
		// The back key must clear the recording flag at once, before any answer arrives.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(MRadar.Record.isStart);
		// the microphone is let go, and no result of the cancelled listening comes
		int seen;
		// Each pass samples the read count, waits 200 ms (about ten 20 ms reads if the recorder
		// still runs) and idles the looper; an unchanged count means reading has stopped.
		do {
			seen = reads.get();
			Thread.sleep(200);
			idle();
		} while (reads.get() != seen);
		// Nothing may be started by the cancelled listening, even after the looper has run.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, helper.getHistoryDao().countOf());
	}

	@Test
	public void aResultWhileTheHistoryIsInFrontWaitsOnItsNewPage() throws Exception {
		// Held false so the recorder hears only silence until the history's new page is in place.
		AtomicBoolean play = new AtomicBoolean();
		hearSlowly(play, clip("copper_road"));
		ActivityMain main = home();
		listen(main);
		ActivityHistory history = history(main);
		// Pauses the main screen so the result comes back while it is not in front.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ViewPager pager = (ViewPager) history.findViewById(R.id.viewpager);
		// Page 1 is the new page; searchList reads page 0.
		pager.setCurrentItem(1);
		ListView list = (ListView) pager.getChildAt(1).findViewById(R.id.listview);
		// From the next read on, hearSlowly copies the clip into the buffers.
		play.set(true);
		// saved as new (type 3), shown on the history's new page, and then no longer new (type 2)
		waitFor(() -> list.getChildCount() == 1);
		// The song screen must not open while the history is in front.
		assertNull(shadowOf(app).getNextStartedActivity());
		List<OrmHistory> rows = helper.getHistoryDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getType());
		assertEquals(COPPER, AdapterHistory.getHistoryData(rows.get(0))[0].getMd5());
	}

	@Test
	public void withoutNetworkTheRecordingIsKeptAndIdentifiedFromHistory() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Keeps the current network info for restoring later, then clears the active network so
		// the recognition finds none.
		shadowOf(cm).setActiveNetworkInfo(null);
		hear(new byte[3000], clip("copper_road"));
		ActivityMain main = home();
		listen(main);
		// noresult 1 is the offline case.
		assertEquals(1, started(ActivityNoResult.class).getIntExtra("noresult", -1));
		// The recording goes to the unidentified table, not to the history.
		assertEquals(1, helper.getUnidentifyDao().countOf());
		assertEquals(0, helper.getHistoryDao().countOf());

		// Restores the network before the kept record is tapped, so sending it can succeed.
		shadowOf(cm).setActiveNetworkInfo(network);
		ListView list = searchList(history(main));
		list.performItemClick(list.getChildAt(0), 0, 0);
		DoresoMusicTrack track = started(ActivitySingle_CH.class).getParcelableExtra("tosingle");
		assertEquals(COPPER, track.getMd5());
		// A successful send moves the record from the unidentified table into the history.
		assertEquals(0, helper.getUnidentifyDao().countOf());
		assertEquals(1, helper.getHistoryDao().countOf());
	}

	@Test
	public void aRecordSentFromTheHistoryTimesOutOnlyIfUnanswered() throws Exception {
		// The listener may be called from a thread other than the one polling in waitFor, so the
		// list is a copy-on-write one.
		final List<String> heard = new CopyOnWriteArrayList<String>();
		ThreadListener listener = new ThreadListener() {
			public void threadStart() {
			}

			public void onComplete(String result) {
				heard.add("complete");
			}

			public void onError(String error) {
				heard.add(error);
			}
		};
		// a record without audio, and one of a song
		new RecoginzeThread(app, listener, new OrmUnidentify()).start();
		OrmUnidentify song = new OrmUnidentify();
		song.setData(clip("copper_road"));
		new RecoginzeThread(app, listener, song).start();
		// The song's record is answered first; the empty record is still waiting on its timer.
		waitFor(() -> heard.contains("complete"));
		// Advances the main looper clock 16 seconds, enough for the empty record's time-out to
		// fire.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
		// Exact equality requires one complete and one time-out; an answered record that also
		// timed out would add a second entry.
		assertEquals(Arrays.asList("complete", "time out"), heard);
	}

	@Test
	public void historyRowsDelete() throws Exception {
		hear(new byte[3000], clip("copper_road"));
		ActivityMain main = home();
		listen(main);
		// Takes the song screen's intent so the start of the history is the next one found.
		started(ActivitySingle_CH.class);
		ActivityHistory history = history(main);
		ListView list = searchList(history);
		// btn_del enters delete mode, the checkbox marks the row, and btn_sure deletes the marked
		// rows.
		history.findViewById(R.id.btn_del).performClick();
		idle();
		list.getChildAt(0).findViewById(R.id.history_item_checkbox).performClick();
		history.findViewById(R.id.btn_sure).performClick();
		// The database row is already gone when btn_sure returns, while the list's adapter is only
		// awaited afterwards.
		assertEquals(0, helper.getHistoryDao().countOf());
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void rowsSavedWhileTheHistoryIsAwayShowOnItsReturn() throws Exception {
		saved(1);
		ActivityHistory history = history(home());
		ListView list = searchList(history);
		// A row saved while the history is paused must appear once it resumes, which needs the
		// list to reload on resume.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(history);
		saved(2);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(history);
		waitFor(() -> list.getChildCount() == 2);
	}

	@Test
	public void deleteModeEnteredAgainWhileScrolledDeletesTheRowChecked() throws Exception {
		// Rows get _id 1 to 20, so the deleted row's id can be computed from its position.
		for (int i = 1; i <= 20; i++) {
			saved(i);
		}
		// a touch screen's list keeps its place when its rows change
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityHistory history = history(home());
		ListView list = (ListView) ((ViewPager) history.findViewById(R.id.viewpager)).getChildAt(0)
				.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() > 0);
		for (int i = 0; i < 5; i++) {
			// Five scrolls of 200 pixels move the list well off its top.
			list.scrollListBy(200);
			idle();
		}
		history.findViewById(R.id.btn_del).performClick();
		// Enters delete mode and leaves it with nothing checked, so the next btn_del is the
		// re-entry the test is about.
		history.findViewById(R.id.btn_sure).performClick();
		idle();
		history.findViewById(R.id.btn_del).performClick();
		idle();
		int first = list.getFirstVisiblePosition();
		// Proves the list is still scrolled after re-entering delete mode.
		assertTrue(first > 0);
		list.getChildAt(0).findViewById(R.id.history_item_checkbox).performClick();
		history.findViewById(R.id.btn_sure).performClick();
		assertEquals(19, helper.getHistoryDao().countOf());
		// The expected id assumes the newest row shows first, so position p holds id 20 - p; with
		// first at 3 the checked row is id 17.
		assertFalse(helper.getHistoryDao().idExists(20L - first));
	}

	@Test
	public void theSendingDialogClosesThoughTheHistoryWasLeftAndReturnedTo() throws Exception {
		unidentified();
		ActivityHistory history = history(home());
		ListView list = searchList(history);
		// Tapping the kept record starts sending it, with a progress dialog shown.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(history);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(history);
		assertEquals(COPPER, started(ActivitySingle_CH.class).<DoresoMusicTrack>getParcelableExtra("tosingle").getMd5());
		// getShownDialogs lists every dialog shown during the test, so none may still be showing
		// after the history was left and resumed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void aRecordBeingSentWhenTheDeviceTurnsIsKeptToSendAgain() throws Exception {
		unidentified();
		home().findViewById(R.id.btn_history).performClick();
		// Built by hand from the intent the main screen fired, so the controller can apply the
		// configuration change.
		ActivityController<ActivityHistory> history = Robolectric.buildActivity(ActivityHistory.class,
				started(ActivityHistory.class)).setup();
		ListView list = searchList(history.get());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Copies the current configuration and changes only its orientation.
		Configuration turned = new Configuration(app.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		history.configurationChange(turned).visible();
		// the answer, or else the time-out, reaches the screen that was left
		Thread.sleep(2000);
		// After two real seconds for the network, advancing the clock 16 seconds lets either the
		// answer or the time-out be delivered.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
		// The record is still in the unidentified table after the turn, ready to be sent again.
		assertEquals(1, helper.getUnidentifyDao().countOf());
		// The history screen after the turn still shows the kept record as its one row.
		searchList(history.get());
	}

	/** A recording of Copper Road kept while there was no network. */
	private void unidentified() throws Exception {
		OrmUnidentify record = new OrmUnidentify();
		// Fixed _id 1, so each test that calls this holds exactly one record.
		record.set_id(1);
		record.setData(clip("copper_road"));
		helper.getUnidentifyDao().create(record);
	}

	/** A search history row of Copper Road, as a recognition saves it; its _id is its number. */
	private void saved(long id) throws Exception {
		OrmHistory row = new OrmHistory();
		row.set_id(id);
		// Row data is the stored catalog JSON of the song, and type 1 matches a single match.
		row.setData(Files.readAllBytes(Paths.get("stubs/catalog/copper_road.json")));
		row.setType(1);
		helper.getHistoryDao().create(row);
	}

	/** Splash, then the main screen it opens. */
	private ActivityMain home() throws Exception {
		ActivityMain main = startMain();
		// Gives the splash a second of looper time to open the main screen.
		idle();
		return main;
	}

	private void listen(ActivityMain main) {
		// The same tap starts listening or, while listening, stops it.
		main.findViewById(R.id.bcircleview).performClick();
	}

	/** The history button of the home tab. */
	private ActivityHistory history(ActivityMain main) throws Exception {
		main.findViewById(R.id.btn_history).performClick();
		return open(ActivityHistory.class);
	}

	/** The search page of the history, once it shows its one row. */
	private ListView searchList(ActivityHistory history) throws Exception {
		ListView list = (ListView) ((ViewPager) history.findViewById(R.id.viewpager)).getChildAt(0)
				.findViewById(R.id.listview);
		// Callers rely on exactly one row; a page with any other count is not accepted.
		waitFor(() -> list.getChildCount() == 1);
		return list;
	}

	private static byte[] clip(String id) throws Exception {
		// Raw PCM clips are read from stubs/catalog, relative to the working directory.
		return Files.readAllBytes(Paths.get("stubs/catalog", id + ".pcm"));
	}

	/** Silence, read slowly as a microphone gives it, and the clip once play is set; returns the count of reads. */
	private static AtomicInteger hearSlowly(final AtomicBoolean play, final byte[] clip) {
		final AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Bytes of the clip already delivered; it is kept per source, so each call starts the
			// clip from its beginning.
			private int pos;

			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				try {
					// 20 ms per read paces the recording thread like a microphone; an interrupt
					// ends the read with 0 bytes.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				// Zeroes the whole request first, so the buffer is silence before play and after
				// the clip, and any unfilled tail after its last chunk stays silent.
				Arrays.fill(buf, offset, offset + size, (byte) 0);
				if (play.get() && pos < clip.length) {
					// With a 4096-byte request and 1000 clip bytes left, n is 1000 and the other
					// 3096 bytes stay zero.
					int n = Math.min(size, clip.length - pos);
					System.arraycopy(clip, pos, buf, offset, n);
					pos += n;
				}
				// Always reports a full buffer, as a live microphone would.
				return size;
			}
		});
		return reads;
	}

	/** What the microphone hears, then silence. */
	private static void hear(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		final byte[] audio = out.toByteArray();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int pos;

			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				// With 7096 bytes queued and 4096-byte requests, the reads return 4096, then 3000,
				// then zero-filled full buffers from then on.
				int n = Math.min(size, audio.length - pos);
				if (n <= 0) {
					Arrays.fill(buf, offset, offset + size, (byte) 0);
					return size;
				}
				System.arraycopy(audio, pos, buf, offset, n);
				pos += n;
				// A partial final read returns only the bytes copied.
				return n;
			}
		});
	}

	private static void idle() {
		// Advances the main looper clock by one second, running every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
	}
}

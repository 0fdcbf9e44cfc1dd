package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brirebex.musicclient.adapter.AdapterHistory;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Issue 13, jobs 1-3 and 48-54: the home tab from the start, listening to what the microphone
 * hears, and the history of what it found.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	private static final String COPPER = "556ad2208c401a0a606493a19ab55954"; // Copper Road
	private static final String HARBOR = "82110fad7ca5ca7701925b136fee35a4"; // Harbor Lights

	private BackendServer server;
	private Application app;
	private HistoryHelper helper;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		System.setProperty("mradar.server", server.url());
		app = RuntimeEnvironment.getApplication();
		helper = HistoryHelper.getHelper(app);
		helper.getHistoryDao().deleteBuilder().delete();
		helper.getUnidentifyDao().deleteBuilder().delete();
	}

	@After
	public void tearDown() {
		helper.close();
		System.clearProperty("mradar.server");
		server.stop();
	}

	@Test
	public void startsOnTheHomeTabAndTheTabsSwitch() throws Exception {
		ActivityMain main = home();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("MAIN", tabs.getCurrentTabTag());
		assertNotNull(main.findViewById(R.id.bcircleview));
		main.findViewById(R.id.frame_map).performClick();
		idle();
		assertEquals("MAP", tabs.getCurrentTabTag());
		assertNull(main.findViewById(R.id.bcircleview));
		// Back on another tab returns home
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("MAIN", tabs.getCurrentTabTag());
		assertNotNull(main.findViewById(R.id.bcircleview));
	}

	@Test
	public void oneClipOpensTheSongAndIsSaved() throws Exception {
		hear(new byte[3000], clip("copper_road"));
		listen(home());
		assertTrue(MRadar.Record.isStart);
		DoresoMusicTrack track = started(ActivitySingle_CH.class).getParcelableExtra("tosingle");
		assertEquals(COPPER, track.getMd5());
		assertFalse(MRadar.Record.isStart);
		List<OrmHistory> rows = helper.getHistoryDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals(1, rows.get(0).getType());
		assertEquals(COPPER, AdapterHistory.getHistoryData(rows.get(0))[0].getMd5());
	}

	@Test
	public void twoClipsOpenTheCandidates() throws Exception {
		// the opening of one clip, cut into another
		hear(new byte[4096], Arrays.copyOf(clip("copper_road"), 512), clip("harbor_lights"));
		listen(home());
		Parcelable[] tracks = started(ActivityFuzzy.class).getParcelableArrayExtra("tofuzzy");
		assertEquals(2, tracks.length);
		List<OrmHistory> rows = helper.getHistoryDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0).getType());
	}

	@Test
	public void nothingHeardOpensNoResult() throws Exception {
		hear(new byte[0]);
		listen(home());
		assertEquals(0, started(ActivityNoResult.class).getIntExtra("noresult", -1));
		assertEquals(0, helper.getHistoryDao().countOf());
	}

	@Test
	public void withoutNetworkTheRecordingIsKeptAndIdentifiedFromHistory() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		hear(new byte[3000], clip("copper_road"));
		ActivityMain main = home();
		listen(main);
		assertEquals(1, started(ActivityNoResult.class).getIntExtra("noresult", -1));
		assertEquals(1, helper.getUnidentifyDao().countOf());
		assertEquals(0, helper.getHistoryDao().countOf());

		shadowOf(cm).setActiveNetworkInfo(network);
		ListView list = searchList(history(main));
		list.performItemClick(list.getChildAt(0), 0, 0);
		DoresoMusicTrack track = started(ActivitySingle_CH.class).getParcelableExtra("tosingle");
		assertEquals(COPPER, track.getMd5());
		assertEquals(0, helper.getUnidentifyDao().countOf());
		assertEquals(1, helper.getHistoryDao().countOf());
	}

	@Test
	public void historyRowsDelete() throws Exception {
		hear(new byte[3000], clip("copper_road"));
		ActivityMain main = home();
		listen(main);
		started(ActivitySingle_CH.class);
		ActivityHistory history = history(main);
		final ListView list = searchList(history);
		history.findViewById(R.id.btn_del).performClick();
		idle();
		list.getChildAt(0).findViewById(R.id.history_item_checkbox).performClick();
		history.findViewById(R.id.btn_sure).performClick();
		assertEquals(0, helper.getHistoryDao().countOf());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
	}

	/** Splash, then the main screen it opens. */
	private ActivityMain home() throws Exception {
		Robolectric.buildActivity(ActivitySplash.class).setup();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, started(ActivityMain.class)).setup()
				.get();
		idle();
		return main;
	}

	private void listen(ActivityMain main) {
		main.findViewById(R.id.bcircleview).performClick();
	}

	/** The history button of the home tab. */
	private ActivityHistory history(ActivityMain main) throws Exception {
		main.findViewById(R.id.btn_history).performClick();
		return Robolectric.buildActivity(ActivityHistory.class, started(ActivityHistory.class)).setup().get();
	}

	/** The search page of the history, once it shows its one row. */
	private ListView searchList(ActivityHistory history) throws Exception {
		final ListView list = (ListView) ((ViewPager) history.findViewById(R.id.viewpager)).getChildAt(0)
				.findViewById(R.id.listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		});
		return list;
	}

	private static byte[] clip(String id) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/catalog", id + ".pcm"));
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
				int n = Math.min(size, audio.length - pos);
				if (n <= 0) {
					Arrays.fill(buf, offset, offset + size, (byte) 0);
					return size;
				}
				System.arraycopy(audio, pos, buf, offset, n);
				pos += n;
				return n;
			}
		});
	}

	/** The next start of an activity of this class, skipping the others. */
	private Intent started(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next;
				while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
					if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
						found[0] = next;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}
}

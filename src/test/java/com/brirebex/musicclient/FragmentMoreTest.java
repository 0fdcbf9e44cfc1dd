/*
 * Before each test, main is started, the More tab is selected, the fragment tagged "MORE" is
 * looked up, and the queue of started activities is emptied, so helpers see only starts from the
 * test itself. Tests click rows of the tab, set what the server offers (setVersion, addApp) and
 * check what it records (feedback). download() takes the queued AppDownloadService start, runs the
 * service by hand, and waits for the installer's VIEW intent. Dialogs are tracked as
 * ShadowDialog's latest dialog, and ShadowDialog.reset clears it between checks so a closed dialog
 * is not mistaken for a new one.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.downloadapp.AppDownloadService;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.recommend.game.GameRecommendAdapter;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The More tab of ActivityMain and the screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMoreTest extends AppTestBase {
	private ActivityMain main;
	private View more;

	@Before
	public void openMoreTab() throws Exception {
		main = startMain();
		main.findViewById(R.id.frame_more).performClick();
		// Idling lets the tab switch commit before the fragment is looked up by its tag.
		ShadowLooper.idleMainLooper();
		more = main.getSupportFragmentManager().findFragmentByTag("MORE").getView();
		// The loop condition itself takes each queued start off, so the body is empty.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		ActivityFeedback feedback = open(R.id.more_feedback, ActivityFeedback.class);
		feedback.findViewById(R.id.submit).performClick();
		// An empty submission is refused with a toast.
		assertEquals(app.getString(R.string.more_feedback_invalid_content), ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.content)).setText("Love  the\nplaza");
		((EditText) feedback.findViewById(R.id.contact)).setText("ann@example.com");
		feedback.findViewById(R.id.submit).performClick();
		waitFor(() -> feedback.isFinishing());
		assertEquals(app.getString(R.string.more_feedback_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.feedback.size());
		// Runs of spaces and the newline each become one comma, so "Love  the\nplaza" becomes
		// "Love,the,plaza".
		assertEquals("Love,the,plaza", server.feedback.get(0).get("feedbackInfo"));
		assertEquals("ann@example.com", server.feedback.get(0).get("phone"));
		assertEquals("1.0", server.feedback.get(0).get("versionId"));
	}

	@Test
	public void helpOpensAndShowsOneSectionAtATime() throws Exception {
		ActivityHelp help = open(R.id.more_help, ActivityHelp.class);
		help.findViewById(R.id.frame1).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.linear_text1).getVisibility());
		help.findViewById(R.id.frame2).performClick();
		assertEquals(View.GONE, help.findViewById(R.id.linear_text1).getVisibility());
		assertEquals(View.VISIBLE, help.findViewById(R.id.linear_text2).getVisibility());
	}

	@Test
	public void newerVersionIsOfferedASkippedOneIsNotAndTheUpdateDownloads() throws Exception {
		server.setVersion("1.1", "Faster search", new byte[] { 1, 2, 3 });
		more.findViewById(R.id.more_version).performClick();
		// Version 1.1 is newer, so the offer shows its notes.
		MyDialog offer = waitForDialog();
		assertEquals("Faster search", ((TextView) offer.findViewById(R.id.tv_main_msg)).getText().toString());
		// Cancelling the offer skips this version, so the next check stays silent.
		offer.findViewById(R.id.tv_cancel).performClick();
		assertFalse(offer.isShowing());

		// Clears the closed offer so a new dialog cannot be mixed up with it.
		ShadowDialog.reset();
		more.findViewById(R.id.more_version).performClick();
		// There is nothing to wait for when no dialog is expected, so the looper runs for about
		// one second of real time, 40 rounds of 25 ms, giving the check time to return.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertNull(ShadowDialog.getLatestDialog());

		byte[] apk = "update 1.2".getBytes("UTF-8");
		// A version newer than the skipped one is offered again.
		server.setVersion("1.2", "New player", apk);
		more.findViewById(R.id.more_version).performClick();
		offer = waitForDialog();
		assertEquals("New player", ((TextView) offer.findViewById(R.id.tv_main_msg)).getText().toString());
		// Confirming starts the download under the app's name.
		offer.findViewById(R.id.tv_sure).performClick();
		download(app.getString(R.string.app_name), apk);
	}

	@Test
	public void versionsAreComparedNumberByNumber() throws Exception {
		server.setVersion("1.9", "Smaller", new byte[] { 1 });
		more.findViewById(R.id.more_version).performClick();
		waitForDialog().findViewById(R.id.tv_cancel).performClick();
		ShadowDialog.reset();
		// 1.9 skipped, 1.10 comes after it
		server.setVersion("1.10", "Larger", new byte[] { 2 });
		more.findViewById(R.id.more_version).performClick();
		assertEquals("Larger", ((TextView) waitForDialog().findViewById(R.id.tv_main_msg)).getText().toString());

		// with 1.10 installed, 1.9 is not offered
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
		ShadowDialog.reset();
		// 1.9 is older than the installed 1.10, so no dialog may appear.
		server.setVersion("1.9", "Smaller", new byte[] { 1 });
		more.findViewById(R.id.more_version).performClick();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sleepTimerStopsThePlayingTrackAfterItsTime() throws Exception {
		String path = new File(app.getFilesDir(), "night.mp3").getPath();
		// This path gets 20 minutes of duration, so the track is still playing when the 10-minute
		// timer is due; the 60-second default would have ended it sooner.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20 * 60000, 0));
		OrmLocal song = new OrmLocal();
		song.setTitle("Night");
		song.setMusic_path(path);
		List<OrmLocal> songs = new ArrayList<OrmLocal>();
		songs.add(song);
		// The single-song playlist has to be set before play is called.
		PlayerManager.getInstance().setPlaylist(songs);
		AppMRadar.getInstance().getIPlayerService().play();
		ShadowLooper.idleMainLooper();
		assertTrue(AppMRadar.getInstance().getIPlayerService().isPlaying());

		more.findViewById(R.id.more_sleep).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView().findViewById(R.id.sleeplist);
		// The row view is taken from the adapter and clicked directly.
		list.getAdapter().getView(0, null, list).performClick(); // 10 min
		pop.getContentView().findViewById(R.id.more_ok).performClick();
		assertFalse(pop.isShowing());

		// idleFor moves the looper's clock without real waiting. The timer is bracketed: still
		// playing after 9 minutes, stopped after 10 minutes and 1 second.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertTrue(AppMRadar.getInstance().getIPlayerService().isPlaying());
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
		assertFalse(AppMRadar.getInstance().getIPlayerService().isPlaying());
	}

	@Test
	public void appListLoadsAndAnAppDownloads() throws Exception {
		byte[] apk = "puzzle apk".getBytes("UTF-8");
		server.addApp("Puzzle", "com.example.puzzle", "Slide the tiles", apk);
		ActivityAppList list = open(R.id.more_app, ActivityAppList.class);
		ListView rows = (ListView) list.findViewById(R.id.app_list);
		// The job named after the app appears once the list has loaded.
		waitFor(() -> AppDownloadManager.getInstance().getJob("Puzzle") != null);
		// The adapter is assumed to follow the order of the manager's job list, so the job's index
		// is its row position.
		int position = AppDownloadManager.getInstance().getJobs().indexOf(AppDownloadManager.getInstance().getJob("Puzzle"));
		View row = rows.getAdapter().getView(position, null, rows);
		assertEquals("Puzzle", ((TextView) row.findViewById(R.id.app_list_title)).getText().toString());
		assertEquals("Slide the tiles", ((TextView) row.findViewById(R.id.app_list_desc)).getText().toString());

		row.performClick();
		ActivityAppDetail detail = open(ActivityAppDetail.class);
		assertEquals("Puzzle", ((TextView) detail.findViewById(R.id.app_title)).getText().toString());
		detail.findViewById(R.id.app_detail_download).performClick();
		download("Puzzle", apk);
		// The install button shows once the download has finished.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.app_detail_install).getVisibility());
		// opened again, the list keeps its rows
		int count = rows.getAdapter().getCount();
		ListView again = (ListView) open(R.id.more_app, ActivityAppList.class).findViewById(R.id.app_list);
		// Reopening shows a progress dialog; the rows are counted only after it closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(count, again.getAdapter().getCount());
	}

	@Test
	public void aDownloadRedeliveredToANewProcessFindsNoJobAndIsLeft() throws Exception {
		// the new process's manager holds no job of the name the redelivered start gives
		for (String action : new String[] { AppDownloadService.ACTION_ADD_TO_DOWNLOAD, AppDownloadService.ACTION_CANCEL_DOWNLOAD }) {
			Intent start = new Intent(app, AppDownloadService.class).setAction(action).putExtra("appname", "Gone");
			// flags 0 and startId 1; neither action may create a job or throw.
			Robolectric.buildService(AppDownloadService.class, start).create().startCommand(0, 1);
		}
		assertNull(AppDownloadManager.getInstance().getJob("Gone"));
	}

	@Test
	public void bannersOpenTheWebPageAndTheSongScreen() throws Exception {
		ViewPager banners = (ViewPager) more.findViewById(R.id.more_banner);
		// Pages are added only once the banner data has loaded.
		waitFor(() -> banners.getVisibility() == View.VISIBLE && banners.getChildCount() > 1);
		// the catalog's page, then its three songs
		assertEquals(4, banners.getAdapter().getCount());
		// Page 0 opens the web screen with the catalog's title and URL, and page 1 starts the song
		// screen with its track in "tosingle".
		banners.getChildAt(0).findViewById(R.id.iv_banner).performClick();
		ActivityWeb web = open(ActivityWeb.class);
		assertEquals("In the catalog", ((TextView) web.findViewById(R.id.title)).getText().toString());
		assertEquals(server.url() + "/apptest/web/catalog",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		banners.getChildAt(1).findViewById(R.id.iv_banner).performClick();
		DoresoMusicTrack song = started(ActivitySingle_CH.class).getParcelableExtra("tosingle");
		assertEquals("556ad2208c401a0a606493a19ab55954", song.getMd5());
		assertEquals("Copper Road", song.getName());
	}

	@Test
	public void aBannerPagerLetsGoOfThePagesItLeaves() throws Exception {
		ViewPager pager = new ViewPager(main);
		main.addContentView(pager, new ViewGroup.LayoutParams(480, 200));
		// Four empty entries give four pages; the jumps are made without smooth scrolling.
		pager.setAdapter(new GameRecommendAdapter(main, RankTop.parseRankTop("[{},{},{},{}]")));
		pager.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		pager.setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		// ViewPager keeps one page on each side by default, so with page 0 current only pages 0
		// and 1 may remain; pages 2 and 3 have to have been removed.
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void addressIsBoundToTheAccountUnlessItExists() throws Exception {
		more.findViewById(R.id.more_bind).performClick();
		// With no one logged in, the bind row leads to the login screen.
		assertNotNull(started(ActivityLogin.class));

		// Registers this address on the server first, so binding it later has to be refused.
		post("/apptest/sns/register/do_register?type=new", "email=taken%40example.com&passwd=secret1");
		// A third-party login, which the bind screen requires.
		assertTrue(JSONLogin.getLoginJson(app, post("/apptest/sns/login/extra_login", "ouid=w1&from=weibo")));
		ActivityBindAccount bind = open(R.id.more_bind, ActivityBindAccount.class);
		// The first attempt goes to the refused port; only the closing of its progress dialog is
		// checked.
		unanswered();
		fill(bind, "ann@example.com", "secret2");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		// Restores the server address for the attempts that follow.
		System.setProperty("mradar.server", server.url());
		fill(bind, "taken@example.com", "secret2");
		waitFor(() -> app.getString(R.string.register_exist).equals(ShadowToast.getTextOfLatestToast()));
		// The refusal clears the email field and leaves the screen open.
		assertEquals("", ((EditText) bind.findViewById(R.id.edit_email)).getText().toString());
		assertFalse(bind.isFinishing());

		fill(bind, "ann@example.com", "secret2");
		waitFor(() -> bind.isFinishing());
		assertEquals(app.getString(R.string.dosuccess), ShadowToast.getTextOfLatestToast());
		// The address is sent in MRadarUtil.encode form, and the uid returned must match the app's
		// logged-in uid, which shows the address was bound to the current account.
		JSONObject login = new JSONObject(post("/apptest/sns/login/local_login", "email="
				+ URLEncoder.encode(MRadarUtil.encode("ann@example.com"), "UTF-8") + "&passwd=secret2"));
		assertEquals(MRadar.Login.UID, login.getString("uid"));
	}

	/** Taps a row of the tab and opens the screen it starts. */
	private <T extends Activity> T open(int row, Class<T> cls) throws Exception {
		more.findViewById(row).performClick();
		return open(cls);
	}

	/** Runs the download the app asked AppDownloadService for, up to the installer. */
	private void download(String name, byte[] apk) throws Exception {
		Intent service = null;
		// Every started service is taken off the queue, and the last AppDownloadService start is
		// kept.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(AppDownloadService.class.getName())) {
				service = i;
			}
		}
		assertEquals(name, service.getStringExtra("appname"));
		// The service is run here with the intent the app sent, because Robolectric does not run
		// started services by itself.
		Robolectric.buildService(AppDownloadService.class, service).create().startCommand(0, 1);
		File file = new File(AppDownloadManager.getAppDownloadedPath(name));
		Intent[] installer = new Intent[1];
		waitFor(() -> {
			// Waits for the ACTION_VIEW start that hands the file to the installer; other starts
			// are consumed.
			for (Intent i; installer[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) {
					installer[0] = i;
				}
			}
			return installer[0] != null;
		});
		assertEquals(Uri.fromFile(file), installer[0].getData());
		// The saved file must hold exactly the bytes the server served.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Types the password into both password fields, then clicks bind.
	 */
	private void fill(ActivityBindAccount bind, String email, String passwd) {
		((EditText) bind.findViewById(R.id.edit_email)).setText(email);
		((EditText) bind.findViewById(R.id.edit_password)).setText(passwd);
		((EditText) bind.findViewById(R.id.edit_password1)).setText(passwd);
		bind.findViewById(R.id.bind).performClick();
	}

	private MyDialog waitForDialog() throws Exception {
		// Only a MyDialog that is showing counts, so a progress dialog in between is passed over.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing());
		return (MyDialog) ShadowDialog.getLatestDialog();
	}
}

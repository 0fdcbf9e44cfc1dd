/*
 * Covers the shell around the main activity: the back key, exit from the options menu, the
 * floating now-playing window, swipe-to-close and message polling. Polling goes through an
 * AlarmManager alarm that starts MsgService. setUp logs Bob in and shares one song on the square,
 * so every test has a feed post and a sender. The private helpers fire the message alarm and run
 * MsgService by hand (pull), measure when the next alarm is due (nextPull), and list the views
 * added to the window manager (windows). Polling is also checked by the alarm's period in the
 * foreground and in the background, and in a chat that sends and receives through those pulls.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.msg.MsgService;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;

import java.net.URLEncoder;
import java.security.Permission;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The back key, exit, the now-playing window, swipe to close, message polling, chat. */
@RunWith(RobolectricTestRunner.class)
public class ShellAndChatTest extends AppTestBase {
	/**
	 * Bob's login response, passed to share and send so that they act as Bob.
	 */
	private JSONObject bob;

	@Before
	public void setUp() throws Exception {
		// Bob shares a song on the square
		bob = new JSONObject(login("bob-1", "Bob"));
		share(bob, "556ad2208c401a0a606493a19ab55954", "Listen");
	}

	@Test
	public void backGoesHomeThenLeaves() throws Exception {
		ActivityMain main = startMain();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		main.findViewById(R.id.frame_plaza).performClick();
		back(main);
		// The first back from the square returns to the MAIN tab and keeps the task in front.
		assertEquals("MAIN", tabs.getCurrentTabTag());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		back(main);
		// A second back, already on the MAIN tab, moves the task to the back.
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void exitFromTheMenuEndsTheApp() throws Exception {
		ActivityMain main = startMain();
		// Filling a RoboMenu through onCreateOptionsMenu exposes the real items, the first of
		// which must be exit.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem exit = menu.getItem(0);
		assertEquals(app.getString(R.string.exit), exit.getTitle());
		SecurityManager before = System.getSecurityManager();
		// This manager allows every permission but throws on exit, so the System.exit on the exit
		// path surfaces as a SecurityException instead of ending the test JVM; the fail call
		// requires that exit is reached.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			main.onOptionsItemSelected(exit);
			fail("the process goes on");
		} catch (SecurityException e) {
		} finally {
			// The previous manager is restored before any assertion, so that later tests can exit
			// normally.
			System.setSecurityManager(before);
		}
		// After exit, the process is marked killed, the activity is finishing, the player service
		// reference is dropped and the home receiver is no longer registered.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(main.isFinishing());
		assertNull(AppMRadar.getInstance().getIPlayerService());
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(w.getBroadcastReceiver() == AppMRadar.getInstance().getHomeReceiver());
		}
	}

	@Test
	public void nowPlayingWindowOverTheMainScreen() throws Exception {
		// Granting overlay permission lets the app add its floating window.
		ShadowSettings.setCanDrawOverlays(true);
		ActivityController<ActivityMain> main = launch();
		final Activity m = main.get();
		m.findViewById(R.id.frame_plaza).performClick();
		waitFor(() -> m.findViewById(R.id.play) != null);
		m.findViewById(R.id.play).performClick();
		final IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		waitFor(() -> player.isPlaying());
		// the user comes back to the main screen
		main.pause().resume();
		// The window manager's views are scanned for the one holding float_window_title; if
		// several match, the last one wins.
		View window = null;
		for (View v : windows()) {
			if (v.findViewById(R.id.float_window_title) != null) {
				window = v;
			}
		}
		assertEquals("Copper Road - Elias Fenn",
				((TextView) window.findViewById(R.id.float_window_title)).getText().toString());
		// a tap opens the song, whose screen takes the window away
		window.performClick();
		open(ActivitySingle_CH.class);
		assertFalse(windows().contains(window));
	}

	@Test
	public void swipeRightClosesAScreen() throws Exception {
		ActivityOthers others = openBob();
		// along the title bar, from its title
		View title = others.findViewById(R.id.title);
		int[] at = new int[2];
		title.getLocationInWindow(at);
		// The touch starts one pixel into the title, halfway down the bar.
		float x = at[0] + 1, y = at[1] + title.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// The down, move and up events are 10 ms apart and travel 100 and then 200 px to the
		// right, a rightward swipe that must finish the screen.
		others.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		others.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 100, y, 0));
		others.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 200, y, 0));
		assertTrue(others.isFinishing());
	}

	@Test
	public void messagesArePulledFromLaunchOn() throws Exception {
		// Ann is stored as the logged-in user, so that MRadar.Login.UID is hers when Bob sends to
		// it.
		assertTrue(JSONLogin.getLoginJson(app, login("ann-1", "Ann")));
		send(bob, MRadar.Login.UID, "Hi Ann");
		ActivityController<ActivityMain> controller = launch();
		final ActivityMain main = controller.get();
		main.findViewById(R.id.frame_personal).performClick();
		waitFor(() -> main.findViewById(R.id.msg_new) != null);
		// No message has been pulled yet, so the new-message marker starts invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.msg_new).getVisibility());
		// a pull that nothing answers, then the next one brings the message
		unanswered();
		pull(0);
		waitFor(() -> alarms().peekNextScheduledAlarm() != null);
		// Pointing mradar.server at server.url() lets the next pull reach the server that holds
		// Bob's message.
		System.setProperty("mradar.server", server.url());
		pull(1800000L);
		waitFor(() -> main.findViewById(R.id.msg_new).getVisibility() == View.VISIBLE);
		// then every half hour while the app is in front, every hour once it has left
		assertEquals(1800000L, nextPull(), 2000);
		// Pausing and stopping the main activity puts the app in the background, after which the
		// next alarm is expected an hour out.
		controller.pause().stop();
		pull(1800000L);
		waitFor(() -> alarms().peekNextScheduledAlarm() != null);
		assertEquals(3600000L, nextPull(), 2000);
	}

	@Test
	public void chatWithAUserFromTheirProfile() throws Exception {
		assertTrue(JSONLogin.getLoginJson(app, login("ann-1", "Ann")));
		openBob().findViewById(R.id.linear_msg).performClick();
		ActivityConversation chat = open(ActivityConversation.class);
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.user_name)).getText().toString());
		final EditText box = (EditText) chat.findViewById(R.id.content);
		box.setText("Hi Bob");
		chat.findViewById(R.id.post).performClick();
		// An emptied box shows the post was handled.
		waitFor(() -> box.getText().length() == 0);
		// the sent message comes back with the pull the post asks for
		pull(0);
		final ListView list = (ListView) chat.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Hi Bob", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
		// Bob's answer comes with the next pull, every 5 seconds while the chat is open
		send(bob, MRadar.Login.UID, "Hi Ann");
		// While the chat is open, the next alarm must be due within 5 s.
		pull(5000);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Hi Ann", ((TextView) list.getChildAt(1).findViewById(R.id.content)).getText().toString());
	}

	/** The launcher's splash, which hands over to the main screen and closes. */
	private ActivityController<ActivityMain> launch() throws Exception {
		// The splash is set up first because its start produces the intent that ActivityMain is
		// then built from.
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class,
				started(ActivityMain.class)).setup();
		splash.pause().stop().destroy();
		return main;
	}

	/** Splash, the square, then Bob's icon on his post. */
	private ActivityOthers openBob() throws Exception {
		final ActivityMain main = startMain();
		main.findViewById(R.id.frame_plaza).performClick();
		waitFor(() -> main.findViewById(R.id.icon) != null);
		main.findViewById(R.id.icon).performClick();
		return open(ActivityOthers.class);
	}

	private void send(JSONObject from, String to, String text) throws Exception {
		// The text is URL-encoded so that spaces and symbols survive the form body; as posts it as
		// the given user.
		as(from, "/apptest/sns/message/send", "obj_uid=" + to + "&contents=" + URLEncoder.encode(text, "UTF-8"));
	}

	/** Milliseconds to the message alarm. */
	private long nextPull() {
		// The result is negative when the alarm is already overdue, which pull(0) relies on.
		return alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
	}

	/** The message alarm, due after delay ms, goes off and starts the service it names. */
	private void pull(long delay) throws Exception {
		// The alarm must fall within delay ms, so pull(0) requires it to be due already.
		assertTrue(nextPull() <= delay);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Intent started;
		// Other queued service starts are skipped until the one with MsgService.ACTION appears.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!MsgService.ACTION.equals(started.getAction()));
		// Robolectric does not run started services on its own, so MsgService is built with the
		// alarm's intent and given start id 1.
		Robolectric.buildService(MsgService.class, started).create().startCommand(0, 1);
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void back(Activity a) {
		// Only the key-down event is sent, which is what the activity's onKeyDown handles.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}

/*
 * Before each test, the static message and database state of earlier tests is reset, a fresh
 * BackendServer is started and its URL put in the mradar.server property, the login is cleared,
 * and the player service is connected by hand. After each test, the property is cleared and the
 * server stopped. The HTTP helpers (post, as, login, share) act on the server as other clients
 * would. The started and open helpers read activity starts from Robolectric's queue, consuming
 * each one. waitFor polls a condition while advancing the main looper, so work on background
 * threads and posted work on the main thread both get to finish.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app tests share: the backend stand-in with the app pointed at it, no one logged in, the
 * player service bound as on a device, and ways to follow the app from screen to screen.
 */
public abstract class AppTestBase {
	/**
	 * Created fresh for every test in startBackend and stopped in stopBackend; subclasses use its
	 * URL and the data it records.
	 */
	protected BackendServer server;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		// as in a new process: no screen, observer or database of an earlier test left open
		ReflectionHelpers.setStaticField(MsgManager.class, "sIntervalAppForegroundCount", 0);
		// The activity foreground count is reset as well as the app count, so counts from a test
		// that left a screen open do not carry over.
		ReflectionHelpers.setStaticField(MsgManager.class, "sIntervalActivityForegroundCount", 0);
		ReflectionHelpers.<List<?>>getStaticField(MsgManager.class, "sObservers").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(SocialHelper.class, "sHelpers").clear();
		// The property is set right after the server starts, so the app's requests reach this
		// test's own port.
		server = BackendServer.start();
		System.setProperty("mradar.server", server.url());
		app = RuntimeEnvironment.getApplication();
		// Every test starts logged out; a test that needs a user gives the app a login answer
		// through JSONLogin.
		MRadarUtil.LoginUtil.clearLoginInfo(app);
		// Robolectric does not deliver bound services: hand the app's connection the real binder
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		Intent bind = new Intent(app, PlayerService.class).setAction(IPlayerService.class.getName());
		// Only connections bound before this loop runs get the binder, and all of them get the
		// same PlayerService instance.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(new ComponentName(app, PlayerService.class), service.onBind(bind));
		}
		// Every data source without media info of its own reports 60000 ms of duration and no
		// preparation delay; a test can register a longer duration for one path.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void stopBackend() {
		// Cleared so the next test does not reuse a port, including a refused one set by
		// unanswered.
		System.clearProperty("mradar.server");
		server.stop();
	}

	/** The app from its launcher to the main screen. */
	protected ActivityMain startMain() throws Exception {
		Robolectric.buildActivity(ActivitySplash.class).setup();
		// Main is built from the intent the splash screen started, so it gets that intent's
		// extras.
		return Robolectric.buildActivity(ActivityMain.class, started(ActivityMain.class)).setup().get();
	}

	/** Opens the next started activity of this class. */
	protected <T extends Activity> T open(Class<T> cls) throws Exception {
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/** The next start of an activity of this class, skipping the others. */
	protected Intent started(final Class<?> cls) throws Exception {
		// A one-element array, because the lambda can only capture effectively final variables.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// Starts of other classes are taken off the queue and lost. The loop stops at the
			// first match, so any later starts stay queued for the next call.
			while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
				// Implicit intents have no component and are skipped.
				if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A third-party login on the server, as the answer the app gets. */
	protected String login(String ouid, String nickname) throws Exception {
		// The answer is the login JSON that carries uid and token; user() parses it, and as()
		// reads both fields from it.
		return post("/apptest/sns/login/extra_login", "ouid=" + ouid + "&from=test&user_info="
				+ URLEncoder.encode("{\"nickname\":\"" + nickname + "\",\"idesc\":\"\",\"sex\":0}", "UTF-8"));
	}

	/** A request of this user (a login answer) to the backend, as another client would send it. */
	protected String as(JSONObject user, String path, String form) throws Exception {
		// The token goes in the query, joined with "&" when the path already has one, so
		// "/x?type=new" becomes "/x?type=new&token=…"; the uid goes first in the form.
		return post(path + (path.contains("?") ? "&" : "?") + "token=" + user.getString("token"),
				"uid=" + user.getString("uid") + "&" + form);
	}

	/** The user shares the song on the square; the fid of the post. */
	protected String share(JSONObject user, String md5, String comment) throws Exception {
		// The comment is Base64-encoded inside the feed JSON, and the whole JSON is then
		// URL-encoded as the feed field; an empty comment encodes to an empty string.
		String feed = "{\"md5sum\":\"" + md5 + "\",\"comment\":\""
				+ Base64.getEncoder().encodeToString(comment.getBytes("UTF-8")) + "\"}";
		return new JSONObject(as(user, "/apptest/sns/feed/add_feed", "feed=" + URLEncoder.encode(feed, "UTF-8")))
				.getString("fid");
	}

	/** A form posted to the backend as another client would. */
	protected String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		// An error status makes getInputStream throw, so the calling test fails at this point.
		InputStream in = c.getInputStream();
		try {
			// With the "\A" delimiter, next() returns the whole body as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/** Points the app at a port of this machine where nothing answers. */
	protected static void unanswered() throws Exception {
		// Port 0 lets the system choose a free port. Closing the socket leaves nothing listening
		// there, so later requests are refused until the property is set again.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("mradar.server", "http://127.0.0.1:" + socket.getLocalPort());
	}

	/** What a tap on the player's notification starts. */
	protected Intent notificationTap() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the intent saved in the PendingIntent of the notification posted under
		// PLAYING_NOTIFY_ID.
		return shadowOf(shadowOf(notifications).getNotification(PlayerService.PLAYING_NOTIFY_ID).contentIntent).getSavedIntent();
	}

	/** Runs the main looper until done holds; the backend and the app's workers run meanwhile. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// Allows 15 s of wall-clock time; fail throws an AssertionError, which ends the wait.
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before any idling, so a condition that already holds returns at
		// once.
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The sleep gives real time to the backend and worker threads. Each round also moves
			// the looper's clock 100 ms ahead, so a 500 ms delayed post runs after about five
			// rounds.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}
}

/*
 * Robolectric tests of the main screen's Personal tab and of the sign-in and sign-up screens, run
 * with the "zh" qualifier against the test backend under /apptest/sns. Each test first seeds the
 * backend through login, share, as and post, or seeds the local playlist database. It then opens
 * the tab with personal() and polls with waitFor until the asynchronous screens show the expected
 * state. The app's session lives in the MRadar.Login statics: JSONLogin.getLoginJson fills them,
 * and session() turns them back into a login answer that as() can act with. The rows and content
 * helpers subtract the list's header and footer views, so assertions count posts only.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;

import cn.sharesdk.framework.ShareSDKUIShell;
import cn.sharesdk.framework.TitleLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Personal tab (CH edition) and signing in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class PersonalAndLoginTest extends AppTestBase {
	/**
	 * Song key that every post shared in this class refers to.
	 */
	private static final String MD5 = "556ad2208c401a0a606493a19ab55954"; // Copper Road

	@Test
	public void headerShowsTheProfileAndItsCounters() throws Exception {
		// Ann becomes the app's session before anyone else acts, so the follow two lines down
		// targets her UID.
		assertTrue(JSONLogin.getLoginJson(app, login("ann-1", "Ann")));
		JSONObject bob = new JSONObject(login("bob-1", "Bob"));
		// share returns the new feed's id, which the collect request below needs.
		String fid = share(bob, MD5, "Rails");
		// Bob follows Ann, which should give Ann one follower and leave her own follow count at 0.
		as(bob, "/apptest/sns/user/follow", "obj_uid=" + MRadar.Login.UID);
		// Ann collects Bob's post through her session, which should give a favourite count of 1.
		as(session(), "/apptest/sns/user/collect", "type=feed&obj_id=" + fid);
		// One local song and one song menu go into the local database and the helper is closed
		// before the tab opens, so the local and song-list rows should each show 1.
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		OrmLocal song = new OrmLocal();
		song.setTitle("Night");
		song.setMusic_path(new java.io.File(app.getFilesDir(), "night.mp3").getPath());
		helper.getDao_local().create(song);
		OrmSongMenu menu = new OrmSongMenu();
		menu.setName("Road trip");
		menu.setKey("singername1");
		helper.getSongMenuDao().create(menu);
		helper.close();

		final View tab = personal();
		// The counters reach the tab only after a server answer, so the test waits for the
		// follower count before reading anything else.
		waitFor(() -> "1".equals(text(tab, R.id.followedCount)));
		assertEquals("Ann", text(tab, R.id.tv_name));
		// The avatar loads on its own path, so the test waits for a drawable before moving on.
		waitFor(() -> ((ImageView) tab.findViewById(R.id.icon)).getDrawable() != null);
		assertEquals("0", text(tab, R.id.followCount));
		// The collected feed counts here, but nothing is added to the song favourites row, so
		// tv_num_fav still shows 0.
		assertEquals("1", text(tab, R.id.favCount));
		String songs = app.getString(R.string.songmenu_shou);
		// Each music row shows the count followed by a unit string, for example "1" plus
		// songmenu_shou for the one seeded local song.
		assertEquals("1" + songs, text(tab, R.id.tv_num_local));
		assertEquals("0" + songs, text(tab, R.id.tv_num_fav));
		assertEquals("0" + songs, text(tab, R.id.tv_num_down));
		assertEquals("1" + app.getString(R.string.songmenu_ge), text(tab, R.id.tv_num_songlist));
	}

	/**
	 * Eleven own posts must fill one page of 10 and then load an eleventh row when the list
	 * reaches its end, and Bob's post must never appear.
	 */
	@Test
	public void ownPostsShowAndMoreLoad() throws Exception {
		JSONObject me = new JSONObject(login("ann-1", "Ann"));
		assertTrue(JSONLogin.getLoginJson(app, me.toString()));
		share(new JSONObject(login("bob-1", "Bob")), MD5, "Not mine");
		for (int i = 1; i <= 11; i++) {
			share(me, MD5, "Post " + i);
		}
		final ListView list = (ListView) personal().findViewById(R.id.newsList);
		waitFor(() -> rows(list) == 10);
		// The newest post comes first, so "Post 11" heads the page and "Post 1" is the row that
		// loads last.
		assertEquals("Post 11", content(list, 0));
		// Selecting the last row and idling lays the list out at its end. The scroll listener is
		// then called with the idle state, as a finished scroll would report it, which triggers
		// the next page.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> rows(list) == 11);
		assertEquals("Post 1", content(list, 10));
	}

	@Test
	public void longPressDeletesAnOwnPost() throws Exception {
		JSONObject me = new JSONObject(login("ann-1", "Ann"));
		assertTrue(JSONLogin.getLoginJson(app, me.toString()));
		share(me, MD5, "Keep");
		share(me, MD5, "Drop");
		final ListView list = (ListView) personal().findViewById(R.id.newsList);
		waitFor(() -> rows(list) == 2);
		// headers come first: the newest post is row 2; the older one, pressed first, is kept
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_cancel).performClick();
		// Position 2 is "Drop"; confirming removes it from the list and from the server.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		dialog.findViewById(R.id.tv_sure).performClick();
		waitFor(() -> rows(list) == 1);
		assertEquals("Keep", content(list, 0));
		// The server's own-feed list is read directly, so the test checks that the delete reached
		// the backend and not just the adapter.
		JSONArray left = new JSONArray(as(me, "/apptest/sns/feed/get_feeds?type=myself", ""));
		assertEquals(1, left.length());
		assertEquals("Keep", left.getJSONObject(0).getString("owner_comment"));
	}

	@Test
	public void myMusicRowsOpenTheirScreens() throws Exception {
		// No one is signed in yet, so the favourites row refuses with the login_login toast, while
		// the local, download and song-list rows open without a session.
		View tab = personal();
		tap(tab, R.id.personal_music_favorite);
		assertEquals(app.getString(R.string.login_login), ShadowToast.getTextOfLatestToast());
		tap(tab, R.id.personal_music_local);
		open(ActivityLocalList.class);
		tap(tab, R.id.personal_music_download);
		// getBooleanExtra defaults to true here, so a false result proves the row explicitly sends
		// "downloaded" as false.
		assertFalse(open(ActivityDownload.class).getIntent().getBooleanExtra("downloaded", true));
		tap(tab, R.id.personal_music_songlist);
		open(ActivitySongMenu.class);
		// After signing in, the same favourites row opens ActivityFavourite instead of showing the
		// toast.
		assertTrue(JSONLogin.getLoginJson(app, login("ann-1", "Ann")));
		tap(tab, R.id.personal_music_favorite);
		open(ActivityFavourite.class);
	}

	@Test
	public void emailLoginRefusesAWrongPassword() throws Exception {
		// The account exists on the backend only; tapping the icon with no session opens
		// ActivityLogin.
		post("/apptest/sns/register/do_register?type=new", "email=ann%40example.com&passwd=secret1");
		personal().findViewById(R.id.icon).performClick();
		final ActivityLogin login = open(ActivityLogin.class);
		EditText account = (EditText) login.findViewById(R.id.edit_account);
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		account.setText("ann@example.com");
		password.setText("secret2");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password leaves the session empty and keeps the login screen open for another
		// try.
		waitFor(() -> app.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", MRadar.Login.UID);
		assertFalse(login.isFinishing());

		password.setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing());
		// The address is the backend's first registered account here, so the session's UID becomes
		// "1".
		assertEquals("1", MRadar.Login.UID);
		// The test waits until the backend has recorded the "uuid:1" counter for this user after
		// sign-in.
		waitFor(() -> server.counts.containsKey("uuid:1"));
		// a signed-in user who comes back here is sent straight on
		assertTrue(Robolectric.buildActivity(ActivityLogin.class).setup().get().isFinishing());
		// the session's token is the server's
		assertTrue(as(session(), "/apptest/sns/feed/get_feeds?type=myself", "").startsWith("["));
	}

	@Test
	public void thirdPartyLoginMakesTheSession() throws Exception {
		// The QQ button must open the platform's sign-in shell, finish the login screen, and leave
		// a session whose nickname matches on the server and in MRadar.Login.NAME.
		personal().findViewById(R.id.icon).performClick();
		final ActivityLogin login = open(ActivityLogin.class);
		login.findViewById(R.id.btn_qq).performClick();
		// the platform's sign-in page, as the app's ActivityAuth sets it
		TitleLayout bar = (TitleLayout) ((ViewGroup) open(ShareSDKUIShell.class).findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("QZone", bar.getTvTitle().getText().toString());
		// The app sets the shell's title bar to a height of 100.
		assertEquals(100, bar.getLayoutParams().height);
		waitFor(() -> login.isFinishing());
		JSONObject info = new JSONObject(as(session(), "/apptest/sns/user/get_display_info?obj_uid=" + MRadar.Login.UID, ""));
		assertEquals("QZone user", info.getString("nickname"));
		assertEquals("QZone user", MRadar.Login.NAME);
		assertTrue(as(session(), "/apptest/sns/feed/get_feeds?type=myself", "").startsWith("["));
	}

	@Test
	public void registeringAnAddressThatExistsIsRefused() throws Exception {
		// The address is registered on the backend before the sign-up form is filled in, so the
		// form's request must be answered with register_exist.
		post("/apptest/sns/register/do_register?type=new", "email=ann%40example.com&passwd=secret1");
		personal().findViewById(R.id.icon).performClick();
		open(ActivityLogin.class).findViewById(R.id.btn_register).performClick();
		ActivityRegister register = open(ActivityRegister.class);
		signUp(register, "ann@example.com", "secret2", "secret2");
		waitFor(() -> app.getString(R.string.register_exist).equals(ShadowToast.getTextOfLatestToast()));
		// On that answer the account field is cleared and the screen stays open with no session.
		assertEquals("", ((EditText) register.findViewById(R.id.edit_account)).getText().toString());
		assertFalse(register.isFinishing());
		assertEquals("", MRadar.Login.UID);
	}

	@Test
	public void ownPostsAreFetchedAtMostOnceAMinute() throws Exception {
		JSONObject me = new JSONObject(login("ann-1", "Ann"));
		assertTrue(JSONLogin.getLoginJson(app, me.toString()));
		share(me, MD5, "First");
		View tab = personal();
		final ListView list = (ListView) tab.findViewById(R.id.newsList);
		waitFor(() -> rows(list) == 1);
		share(me, MD5, "Second");
		View again = ((ActivityMain) tab.getContext()).findViewById(R.id.frame_personal);
		// Tapping the tab again within a minute, then waiting a second and idling, must leave the
		// list at 1 row.
		again.performClick();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows(list));
		// Setting the stored last-refresh time to now minus 60000 ms makes the next tap count as a
		// minute later, and it then fetches the second post.
		MRadarUtil.savePersonalRefreshLastTime(app, System.currentTimeMillis() - 60000);
		again.performClick();
		waitFor(() -> rows(list) == 2);
	}

	@Test
	public void formsRefuseBadInputBeforeAskingTheServer() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) login.findViewById(R.id.edit_account)).setText("ann");
		((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		// "ann" has no "@", so the login form refuses it as an account.
		assertEquals(app.getString(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		// Mismatched passwords are refused first; "abc12" (5 characters) is refused for length
		// while the 7-character "secret1" passes; "ann@example" is refused as an account.
		assertEquals(app.getString(R.string.register_error_passwd), signUp(register, "ann@example.com", "secret1", "secret2"));
		assertEquals(app.getString(R.string.register_error_passwd_length), signUp(register, "ann@example.com", "abc12", "abc12"));
		assertEquals(app.getString(R.string.login_account_error), signUp(register, "ann@example", "secret1", "secret1"));
		// The pause and idle give any request a refused form might have sent time to arrive before
		// the backend is asked about the address directly.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(1, new JSONObject(post("/apptest/sns/register/do_register?type=new", "email=ann%40example.com&passwd=x")).getInt("status"));
	}

	/** The Personal tab of the main screen, from the app's start. */
	private View personal() throws Exception {
		// Each call starts a new main screen; the idle lets the tab switch finish, so the fragment
		// tagged "PERSONAL" has a view.
		ActivityMain main = startMain();
		main.findViewById(R.id.frame_personal).performClick();
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentByTag("PERSONAL").getView();
	}

	/** The app's session, as a login answer. */
	private static JSONObject session() throws Exception {
		// It reads the statics at call time, so it always stands for whoever signed in last.
		return new JSONObject().put("uid", MRadar.Login.UID).put("token", MRadar.Login.TOKEN);
	}

	/** Fills in the sign-up form and sends it; the message it shows at once. */
	private String signUp(ActivityRegister register, String account, String passwd1, String passwd2) {
		((EditText) register.findViewById(R.id.edit_account)).setText(account);
		((EditText) register.findViewById(R.id.edit_password1)).setText(passwd1);
		((EditText) register.findViewById(R.id.edit_password2)).setText(passwd2);
		register.findViewById(R.id.btn_start).performClick();
		// Only a toast shown synchronously by the click is caught; a server answer arrives later
		// and the tests wait for it separately.
		return ShadowToast.getTextOfLatestToast();
	}

	/** A tap on the tab, which takes one tap per half second. */
	private static void tap(View tab, int id) throws Exception {
		// 510 ms is just over the tab's half-second limit, so each tap counts.
		Thread.sleep(510);
		tab.findViewById(id).performClick();
	}

	private static int rows(ListView list) {
		// The adapter's count includes the header and footer views, which must be subtracted to
		// count posts.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String content(ListView list, int row) {
		// Adapter positions start after the headers; getView with a null convertView builds a new
		// row for that post.
		return text(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list), R.id.content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

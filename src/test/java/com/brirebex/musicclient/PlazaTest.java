/*
 * Robolectric tests of the Plaza tab's square and following feeds, run against the test backend.
 * Posts are created by a separate "poster" account that is never the app's session; me() signs the
 * app in as a third user whenever an action needs a session. plaza() starts the main screen and,
 * through list(), waits until a pager page has finished refreshing and shows exactly n rows. The
 * tests then press row controls (play, like, follow, repost, artwork) and check the result in the
 * row text, in the SocialHelper tables cached per user, in the player service, and in the
 * backend's answers and counters. The song-screen playback test moves the main looper's clock
 * forward to time the cap on cached playback.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFollow;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.Utils;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.RefreshableView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The Plaza tab's square and following feeds and what their rows do. */
@RunWith(RobolectricTestRunner.class)
public class PlazaTest extends AppTestBase {
	/**
	 * Three song keys; the square test cycles posts through them as i % 3.
	 */
	private static final String[] MD5 = { "556ad2208c401a0a606493a19ab55954", "82110fad7ca5ca7701925b136fee35a4",
			"d58f1c28371eed6bfc04f9177855a7dd" };
	private JSONObject poster;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		// Poster only exists on the backend; setUp does not sign the app in.
		poster = new JSONObject(login("poster-1", "Poster"));
	}

	@Test
	public void squareRefreshesLoadsMoreAndIsKept() throws Exception {
		for (int i = 0; i < 11; i++) {
			// Eleven posts fill the first page of 10 with "post 10" newest; loading more adds
			// "post 0" as the eleventh row.
			share(poster, MD5[i % 3], "post " + i);
		}
		ListView list = plaza(0, 10);
		assertEquals("post 10", text(list, 0, R.id.content));
		// The square table holds exactly what the list shows: 10 rows, then 11 after loading more.
		assertEquals(10, helper().getDaoTopicSquare().countOf());
		loadMore(list, 11);
		assertEquals(11, helper().getDaoTopicSquare().countOf());
		// a playing feed song stops when the table is replaced by a refresh (a second tap of the tab)
		list.getChildAt(0).findViewById(R.id.play).performClick();
		IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		waitFor(() -> player.isPlaying());
		share(poster, MD5[0], "newest");
		// A second tap on the Plaza tab refreshes the feed. The list goes back to one page of 10
		// headed by "newest", the table is replaced to match, and the player stops.
		main.findViewById(R.id.frame_plaza).performClick();
		waitFor(() -> "newest".equals(((OrmTopic) list.getAdapter().getItem(0)).getContent()));
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(10, helper().getDaoTopicSquare().countOf());
		assertFalse(player.isPlaying());
	}

	@Test
	public void followingFeedShowsTheFollowedOnly() throws Exception {
		JSONObject other = new JSONObject(login("other-1", "Other"));
		me();
		// The follow is sent with the session's token and names both UIDs, so the following page
		// should list the poster's posts.
		post("/apptest/sns/user/follow?token=" + MRadar.Login.TOKEN, "uid=" + MRadar.Login.UID + "&obj_uid=" + poster.getString("uid"));
		for (int i = 0; i < 11; i++) {
			share(poster, MD5[0], "followed " + i);
			// The posts interleave 11 followed ones with 11 others; only the followed ones may
			// appear on page 1 or be cached.
			share(other, MD5[1], "not followed");
		}
		plaza(0, 10);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
		ListView list = list(1, 10);
		assertEquals("followed 10", text(list, 0, R.id.content));
		loadMore(list, 11);
		List<OrmTopicFollow> kept = helper().getDaoTopicFollow().queryForAll();
		assertEquals(11, kept.size());
		for (OrmTopicFollow t : kept) {
			assertEquals(poster.getString("uid"), t.getUserID());
		}
	}

	@Test
	public void feedSongPlaysCountsTheListenAndPauses() throws Exception {
		String fid = share(poster, MD5[0], "listen");
		ListView list = plaza(0, 1);
		list.getChildAt(0).findViewById(R.id.play).performClick();
		IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		// Starting playback both plays the song and raises the row's listen count to "1". The
		// track carries the song key and the post's id, and the backend counts one listen for that
		// id.
		waitFor(() -> player.isPlaying() && "1".equals(text(list, 0, R.id.total_listened)));
		assertEquals(MD5[0], player.getCurTrack().getMusicID());
		assertEquals(fid, player.getCurTrack().getTopicID());
		waitFor(() -> Integer.valueOf(1).equals(server.counts.get("listen:" + fid)));
		// with a song in the local list, the notification opens the EN now-playing screen on the stream
		OrmLocal local = new OrmLocal();
		local.setMusic_path("/sdcard/Music/birch.mp3");
		PlaylistHelper.getHelper(app).getDao_local().create(local);
		assertEquals("Copper Road", ((TextView) Robolectric.buildActivity(ActivityLocalPlayEn.class, notificationTap()).setup().get()
				.findViewById(R.id.tv_title)).getText().toString());
		// The floating controller toggles playback, so here it pauses.
		main.findViewById(R.id.floating_controller).performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void aCachedFeedSongStopsAt29SecondsAgainFromItsSongScreen() throws Exception {
		share(poster, MD5[1], "other");
		share(poster, MD5[0], "preview");
		ListView list = plaza(0, 2);
		IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		// Row 0 is "preview" (MD5[0]), the newest post.
		list.getChildAt(0).findViewById(R.id.play).performClick();
		// it plays to the 29 s cap, and the stream stays in the cache
		waitFor(() -> new File(Utils.getMusicPath(MD5[0])).exists());
		// its song screen plays it again from the cache, and once more after another song played
		list.getChildAt(0).findViewById(R.id.artwork).performClick();
		ActivityController<ActivitySingle_CH> single = Robolectric.buildActivity(ActivitySingle_CH.class,
				started(ActivitySingle_CH.class)).setup();
		single.get().findViewById(R.id.btn_play).performClick();
		waitFor(() -> player.isPlaying());
		assertStopsAt29Seconds(player);
		// The song screen is paused while another row's song plays, then resumed to play its own
		// song again.
		single.pause();
		list.getChildAt(1).findViewById(R.id.play).performClick();
		waitFor(() -> player.isPlaying() && MD5[1].equals(player.getCurTrack().getMusicID()));
		assertStopsAt29Seconds(player);
		single.resume().get().findViewById(R.id.btn_play).performClick();
		waitFor(() -> player.isPlaying() && MD5[0].equals(player.getCurTrack().getMusicID()));
		assertStopsAt29Seconds(player);
	}

	private static void assertStopsAt29Seconds(IPlayerService player) throws Exception {
		// a stream starts once its download thread has enough of it
		waitFor(() -> player.getPosition() > 0);
		// The clock moves 28 s and then 2 s more: playback must still be on at 28 s and off by 30
		// s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(player.isPlaying());
	}

	@Test
	public void likeAndUnlike() throws Exception {
		String fid = share(poster, MD5[0], "like me");
		me();
		ListView list = plaza(0, 1);
		// Each tap on the like control toggles it. The count, the feed in the server's collection,
		// and the cached row's loved flag must all agree after each tap.
		list.getChildAt(0).findViewById(R.id.total_loved).performClick();
		waitFor(() -> "1".equals(text(list, 0, R.id.total_loved)));
		assertTrue(collected().contains("\"fid\":\"" + fid + "\""));
		assertTrue(helper().getDaoTopicSquare().queryForAll().get(0).isLoved());
		list.getChildAt(0).findViewById(R.id.total_loved).performClick();
		waitFor(() -> "0".equals(text(list, 0, R.id.total_loved)));
		assertFalse(collected().contains("\"fid\":\"" + fid + "\""));
		assertFalse(helper().getDaoTopicSquare().queryForAll().get(0).isLoved());
	}

	@Test
	public void followAndUnfollowFromTheSquare() throws Exception {
		share(poster, MD5[0], "one");
		share(poster, MD5[1], "two");
		me();
		ListView list = plaza(0, 2);
		// Both posts belong to the poster, so one follow marks both cached rows as followed.
		// Tapping the second row's control then unfollows, and both flags clear.
		list.getChildAt(0).findViewById(R.id.follow).performClick();
		waitFor(() -> "1".equals(relationship()));
		waitFor(() -> helper().getDaoTopicSquare().queryForEq("followed", true).size() == 2);
		list.getChildAt(1).findViewById(R.id.follow).performClick();
		waitFor(() -> "0".equals(relationship()));
		waitFor(() -> helper().getDaoTopicSquare().queryForEq("followed", true).isEmpty());
	}

	@Test
	public void repostWithACommentCountsOnTheRow() throws Exception {
		String fid = share(poster, MD5[2], "original");
		me();
		ListView list = plaza(0, 1);
		list.getChildAt(0).findViewById(R.id.total_shared).performClick();
		ShadowActivity shadow = shadowOf(main);
		// The repost screen is opened for a result, so the test builds it from the request. After
		// it finishes, the test hands its result back to the main screen, which is what updates
		// the row's share count.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		ActivityFoward foward = Robolectric.buildActivity(ActivityFoward.class, request.intent).setup().get();
		((EditText) foward.findViewById(R.id.content)).setText("so good");
		foward.findViewById(R.id.done).performClick();
		waitFor(() -> foward.isFinishing());
		// The newest square feed is the repost: it carries the comment and the original post's
		// fid, and the backend counts share and action12 for the song.
		JSONObject repost = feeds().getJSONObject(0);
		assertEquals("so good", repost.getString("owner_comment"));
		assertEquals(fid, repost.getJSONObject("ffeed").getString("fid"));
		waitFor(() -> Integer.valueOf(1).equals(server.counts.get("share:" + MD5[2]))
				&& Integer.valueOf(1).equals(server.counts.get("action12:" + MD5[2])));
		shadow.receiveResult(request.intent, shadowOf(foward).getResultCode(), shadowOf(foward).getResultIntent());
		waitFor(() -> "1".equals(text(list, 0, R.id.total_shared)));
	}

	@Test
	@Config(qualifiers = "zh")
	public void newPostFromTheSongScreenIsSharedToWeibo() throws Exception {
		share(poster, MD5[1], "hear this");
		me();
		ListView list = plaza(0, 1);
		list.getChildAt(0).findViewById(R.id.artwork).performClick();
		open(ActivitySingle_CH.class).findViewById(R.id.btn_more).performClick();
		open(ActivityMore.class).findViewById(R.id.linear_share).performClick();
		Activity foward = open(ActivityFoward.class);
		// The sina toggle is switched on before posting. The new feed is the session user's own
		// with an ffeed fid of "0", the backend counts action11, and the test waits for a log
		// entry under the tag "oncomplete".
		foward.findViewById(R.id.sina).performClick();
		foward.findViewById(R.id.done).performClick();
		waitFor(() -> foward.isFinishing());
		JSONObject mine = feeds().getJSONObject(0);
		assertEquals(MRadar.Login.UID, mine.getJSONObject("user").getString("user_id"));
		assertEquals("0", mine.getJSONObject("ffeed").getString("fid"));
		waitFor(() -> Integer.valueOf(1).equals(server.counts.get("action11:" + MD5[1])));
		waitFor(() -> !ShadowLog.getLogsForTag("oncomplete").isEmpty());
	}

	private void me() throws Exception {
		assertTrue(JSONLogin.getLoginJson(app, login("me-1", "Me")));
	}

	/** The Plaza tab from the start, with n rows on the page. */
	private ListView plaza(int page, int n) throws Exception {
		// main is kept in a field so the tests can click the tab again and read its pager later.
		main = startMain();
		main.findViewById(R.id.frame_plaza).performClick();
		return list(page, n);
	}

	private ListView list(int page, int n) throws Exception {
		// The one-element array lets the lambda hand the found view back out.
		RefreshableView[] view = new RefreshableView[1];
		waitFor(() -> {
			ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
			view[0] = pager == null ? null : (RefreshableView) pager.getChildAt(page);
			// the refresh done, not the rows cached before it
			return view[0] != null && view[0].getStatus() == RefreshableView.STATUS_REFRESH_FINISHED && view[0].getListView().getAdapter().getCount() == n
					&& view[0].getListView().getChildCount() > 0;
		});
		return view[0].getListView();
	}

	/** Scrolls to the last row and lets the list come to rest there. */
	private void loadMore(ListView list, int n) throws Exception {
		// Selecting the last row and idling puts the list at its end, and the idle scroll state is
		// then reported to the listener directly. Rows are counted without the header and footer
		// views.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n);
	}

	private static String text(ListView list, int row, int id) {
		// row is a visible child index, not an adapter position, so it only matches the adapter
		// for the rows on screen.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private SocialHelper helper() {
		// Each UID has its own helper, so the tables read are the signed-in user's.
		return SocialHelper.getHelper(app, MRadar.Login.UID);
	}

	private String collected() throws Exception {
		// This is the feed-type collection, as opposed to the song collection used in the playlist
		// tests.
		return post("/apptest/sns/user/get_collect_list", "type=feed&obj_uid=" + MRadar.Login.UID);
	}

	private String relationship() throws Exception {
		// Called with the session's token and the poster's UID.
		return post("/apptest/sns/user/get_relationship?token=" + MRadar.Login.TOKEN, "obj_uid=" + poster.getString("uid"));
	}

	private JSONArray feeds() throws Exception {
		// count=1 asks for the newest square feed only.
		return new JSONArray(post("/apptest/sns/square/getlist", "count=1"));
	}
}

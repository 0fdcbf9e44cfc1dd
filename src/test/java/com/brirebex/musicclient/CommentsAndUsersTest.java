/*
 * Each test creates users by posting logins straight to the backend, then sets up posts, comments,
 * follows and likes as those users through the HTTP helpers. Some tests log the app in as Ann by
 * handing a login answer to JSONLogin before main starts. The app is then driven from its start by
 * clicks, and each opened screen is followed with started or open. Results are checked both on
 * screen and in the server's data, read back with comments(fid). The row, comments(main) and tap
 * helpers rely on the first row of the square feed, which in these tests is the only post shared,
 * or else the first one.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFav;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The comments of a post read, written and liked; another user's profile; and
 * the following, fans and liked-posts lists; each from the app's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsAndUsersTest extends AppTestBase {
	/**
	 * Every post shares this song; the liked-posts list shows its title.
	 */
	private static final String MD5 = "556ad2208c401a0a606493a19ab55954"; // Copper Road

	@Test
	public void commentsOfAPostAreRead() throws Exception {
		// The users exist only on the server; the app stays logged out in this test.
		JSONObject bob = user("bob-1", "Bob"), carl = user("carl-1", "Carl");
		comment(carl, share(bob, MD5, ""), "Nice tune");
		ListView list = comments(startPlaza());
		// comments(main) waited for at least one child, so the first row is there.
		View row = list.getChildAt(0);
		assertEquals("Carl", text(row, R.id.user_name));
		assertEquals("Nice tune", text(row, R.id.content));
	}

	@Test
	public void aCommentIsWrittenAndCounted() throws Exception {
		String fid = share(user("bob-1", "Bob"), MD5, "");
		// The login answer is handed to the app before main starts, so the app starts logged in as
		// Ann.
		JSONLogin.getLoginJson(app, login("ann-1", "Ann"));
		ActivityMain main = startPlaza();
		row(main).findViewById(R.id.total_comments).performClick();
		// The intent is kept so the same one can be passed back to receiveResult below.
		Intent request = started(ActivityComment.class);
		ActivityComment comment = Robolectric.buildActivity(ActivityComment.class, request).setup().get();
		((EditText) comment.findViewById(R.id.content)).setText("Great song");
		comment.findViewById(R.id.send).performClick();
		// The comment screen finishes only after the send completes.
		waitFor(() -> comment.isFinishing());
		JSONObject got = comments(fid).getJSONObject(0);
		assertEquals("Great song", got.getString("contents"));
		assertEquals("Ann", got.getJSONObject("user").getJSONObject("private_info").getString("nickname"));
		// The comment screen's result is handed to main by hand, so main's result handling runs
		// and refreshes the count.
		shadowOf(main).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		// The expected text is the count format filled with 1.
		waitFor(() -> app.getString(R.string.topic_total_comments, 1).equals(text(row(main), R.id.total_comments)));
	}

	@Test
	public void aCommentIsLiked() throws Exception {
		String fid = share(user("bob-1", "Bob"), MD5, "");
		comment(user("carl-1", "Carl"), fid, "Nice tune");
		JSONLogin.getLoginJson(app, login("ann-1", "Ann"));
		ListView list = comments(startPlaza());
		list.getChildAt(0).findViewById(R.id.score).performClick();
		// The score text changes to "1" only after the like is answered, so this is waited for
		// rather than read at once.
		waitFor(() -> "1".equals(text(list.getChildAt(0), R.id.score)));
		assertEquals(1, comments(fid).getJSONObject(0).getInt("score"));
	}

	@Test
	public void aLikeACommentAndARefreshThatFailLeaveTheScreenUsable() throws Exception {
		comment(user("carl-1", "Carl"), share(user("bob-1", "Bob"), MD5, ""), "Nice tune");
		JSONLogin.getLoginJson(app, login("ann-1", "Ann"));
		ListView list = comments(startPlaza());
		Activity screen = (Activity) list.getContext();
		// Set after the comment list is shown, so only the like, the send and the refresh go to
		// the refused port.
		unanswered();
		list.getChildAt(0).findViewById(R.id.score).performClick();
		Dialog like = ShadowDialog.getLatestDialog();
		// The like's progress dialog has to close even though the request fails.
		waitFor(() -> !like.isShowing());
		assertEquals(app.getString(R.string.dofail), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.send).performClick();
		Dialog send = ShadowDialog.getLatestDialog();
		waitFor(() -> !send.isShowing());
		RefreshableView view = (RefreshableView) screen.findViewById(R.id.refreshable_view);
		// Refresh starts a reload, and the status has to reach finished even though the request
		// fails.
		view.Refresh();
		waitFor(() -> view.getStatus() == RefreshableView.STATUS_REFRESH_FINISHED);
	}

	@Test
	public void anotherUsersProfileShowsTheirPostsAndTheRelationship() throws Exception {
		JSONObject carl = user("carl-1", "Carl"), ann = user("ann-1", "Ann");
		share(carl, MD5, "");
		comment(carl, share(user("bob-1", "Bob"), MD5, ""), "Nice tune");
		// Ann follows Carl on the server before the app logs in as her.
		as(ann, "/apptest/sns/user/follow", "obj_uid=" + carl.getString("uid"));
		JSONLogin.getLoginJson(app, login("ann-1", "Ann"));
		// the first commenter's icon on Bob's post opens Carl's profile, the relationship not yet known
		row(startPlaza()).findViewById(R.id.c1_icon).performClick();
		ActivityOthers others = open(ActivityOthers.class);
		ListView posts = (ListView) others.findViewById(R.id.listview);
		// The count, the follow button and the post list load on their own, so all three are
		// awaited together. Carl has one post of his own; his comment on Bob's post is not
		// counted, and header and footer rows are left out.
		waitFor(() -> "1".equals(text(others, R.id.followedCount))
				&& others.getString(R.string.others_follow_yes).equals(text(others, R.id.tv_follow))
				&& posts.getCount() - posts.getHeaderViewsCount() - posts.getFooterViewsCount() == 1);
		assertEquals("Carl", text(others, R.id.tv_name));
		// Adapter positions include the headers, so the first post is at getHeaderViewsCount().
		assertEquals(carl.getString("uid"), ((OrmTopic) posts.getAdapter()
				.getItem(posts.getHeaderViewsCount())).getUserID());
	}

	@Test
	public void followingFansAndLikedPostsOfAUser() throws Exception {
		JSONObject ann = user("ann-1", "Ann"), bob = user("bob-1", "Bob"), carl = user("carl-1", "Carl");
		// Ann follows Bob and Carl follows Ann, with neither followed back; Ann likes Bob's post,
		// so each of the three lists has one row.
		as(ann, "/apptest/sns/user/follow", "obj_uid=" + bob.getString("uid"));
		as(carl, "/apptest/sns/user/follow", "obj_uid=" + ann.getString("uid"));
		as(ann, "/apptest/sns/user/collect", "type=feed&obj_id=" + share(bob, MD5, ""));
		JSONLogin.getLoginJson(app, login("ann-1", "Ann"));
		ActivityMain main = startMain();
		main.findViewById(R.id.frame_personal).performClick();
		// The Personal tab's views exist only once its fragment has been created.
		waitFor(() -> main.findViewById(R.id.personal_follow) != null);

		View following = firstRow(tap(main, R.id.personal_follow, ActivityFollowList.class).findViewById(R.id.listview));
		assertEquals("Bob", text(following, R.id.name));
		// The rows differ in direction: Ann follows Bob, while Carl follows Ann.
		assertEquals(app.getString(R.string.relationship2), text(following, R.id.follow_text));

		View fan = firstRow(tap(main, R.id.personal_fan, ActivityFanList.class).findViewById(R.id.listview));
		assertEquals("Carl", text(fan, R.id.name));
		assertEquals(app.getString(R.string.relationship3), text(fan, R.id.follow_text));

		View liked = firstRow(tap(main, R.id.personal_favorite, ActivityFavShare.class).findViewById(R.id.refreshableView));
		assertEquals("Bob", text(liked, R.id.user_name));
		assertEquals("Copper Road", text(liked, R.id.title));
	}

	@Test
	public void aLikedListAnswerWithoutPostsIsEmpty() throws Exception {
		// An answer that has a status but no posts parses to an empty list, not an exception.
		assertEquals(0, TopicUtil.parseAndSaveTopicJSON(new JSONObject("{\"status\":1}"), OrmTopicFav.class).size());
	}

	@Test
	public void theListsAskForALoginFirst() throws Exception {
		share(user("bob-1", "Bob"), MD5, "");
		// With no one logged in, Bob's icon still opens his profile.
		row(startPlaza()).findViewById(R.id.icon).performClick();
		ActivityOthers others = open(ActivityOthers.class);
		for (int id : new int[] { R.id.personal_follow, R.id.personal_fan, R.id.personal_favorite }) {
			others.findViewById(id).performClick();
			// Each click has to start the login screen as its very next activity, because
			// getNextStartedActivity takes one start off the queue per call.
			assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private JSONObject user(String ouid, String nickname) throws Exception {
		return new JSONObject(login(ouid, nickname));
	}

	private void comment(JSONObject user, String fid, String text) throws Exception {
		as(user, "/apptest/sns/comment/add", "type=feed&obj_id=" + fid + "&contents=" + URLEncoder.encode(text, "UTF-8"));
	}

	/** The comments the server keeps on a post, newest first. */
	private JSONArray comments(String fid) throws Exception {
		// Reads the post's ordinary_area array from the server's answer.
		return new JSONObject(post("/apptest/sns/comment/get", "type=feed&obj_id=" + fid)).getJSONArray("ordinary_area");
	}

	/** The main screen on the Plaza tab, its square feed shown. */
	private ActivityMain startPlaza() throws Exception {
		ActivityMain main = startMain();
		main.findViewById(R.id.frame_plaza).performClick();
		// A total_comments view exists only once a feed row has been laid out.
		waitFor(() -> main.findViewById(R.id.total_comments) != null);
		return main;
	}

	/** The first row of the square feed. */
	private static View row(Activity main) {
		// findViewById searches depth-first, so this finds the first row's count. The walk then
		// climbs until it reaches the direct child of the ListView.
		View v = main.findViewById(R.id.total_comments);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The comments of the first post of the square, opened from its comment count, once shown. */
	private ListView comments(ActivityMain main) throws Exception {
		row(main).findViewById(R.id.total_comments).performClick();
		// The comment screen's list sits inside its RefreshableView.
		ListView list = ((RefreshableView) open(ActivityComment.class).findViewById(R.id.refreshable_view)).getListView();
		waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	/** The screen a button of the Personal tab opens; the tab takes one tap each half second. */
	private <T extends Activity> T tap(Activity main, int id, Class<T> cls) throws Exception {
		// The sleep uses real time, so taps made in quick succession are ignored by the tab.
		Thread.sleep(500);
		main.findViewById(id).performClick();
		return open(cls);
	}

	/** The first row of the screen's list, once shown. */
	private static View firstRow(View view) throws Exception {
		// The liked-posts screen wraps its list in a RefreshableView, while the follow and fan
		// screens show a plain ListView.
		ListView list = view instanceof RefreshableView ? ((RefreshableView) view).getListView() : (ListView) view;
		waitFor(() -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

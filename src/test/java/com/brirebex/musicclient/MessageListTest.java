/*
 * Robolectric tests of the message inbox. The first test logs in as Ann and opens the inbox from
 * the Personal tab. It sends a message as Bob through the test server, then runs one MsgService
 * poll and checks that the row is marked unread. It then opens the conversation and checks that
 * the mark is cleared when the inbox is shown again. The second test feeds a crafted list answer
 * straight to TopicUtil.parseAndSaveMsgListJSON.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.msg.MsgService;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.TopicUtil;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A message from another user shows in the inbox opened from the Personal tab, marked unread, and opens the conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest extends AppTestBase {
	@Test
	public void messageFromAnotherUserShowsUnreadAndOpensTheConversation() throws Exception {
		// Stores Ann's login, which sets the MRadar.Login.UID the message is sent to.
		assertTrue(JSONLogin.getLoginJson(app, login("ann-1", "Ann")));
		// Bob's login is kept only to send as Bob and to read his uid.
		JSONObject bob = new JSONObject(login("bob-1", "Bob"));

		ActivityMain main = startMain();
		main.findViewById(R.id.frame_personal).performClick();
		// Lets the Personal tab build its views before the msg button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.msg).performClick();
		ActivityController<ActivityMessageList> controller = Robolectric
				.buildActivity(ActivityMessageList.class, started(ActivityMessageList.class)).setup();
		ActivityMessageList inbox = controller.get();
		ListView list = (ListView) inbox.findViewById(R.id.listview);
		assertEquals(0, list.getAdapter().getCount());
		// An empty inbox shows the text_message view in place of rows.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.text_message).getVisibility());

		// The contents are URL-encoded because the request body is form-encoded.
		as(bob, "/apptest/sns/message/send", "obj_uid=" + MRadar.Login.UID + "&contents=" + URLEncoder.encode("Hi Ann", "UTF-8"));
		// the poll the message alarm starts
		Robolectric.buildService(MsgService.class, new Intent(app, MsgService.class).setAction(MsgService.ACTION))
				.create().startCommand(0, 1);
		// Waits both for the data to arrive and for the row view to be laid out, since the row's
		// views are read next.
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Hi Ann", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// msg_new visible marks the message as unread.
		assertEquals(View.VISIBLE, row.findViewById(R.id.msg_new).getVisibility());

		list.performItemClick(row, 0, 0);
		Intent next = started(ActivityConversation.class);
		// The conversation is opened with Bob's uid and name as extras.
		assertEquals(bob.getString("uid"), next.getStringExtra("user_id"));
		assertEquals("Bob", next.getStringExtra("user_name"));

		// reading the conversation clears the mark when the inbox shows again
		controller.pause().stop();
		// Building the conversation screen from the same intent is what reads the messages.
		Robolectric.buildActivity(ActivityConversation.class, next).setup();
		// Brings the inbox back so it can refresh its marks.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Read marks use INVISIBLE, so the row keeps its layout.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.msg_new).getVisibility());
	}

	@Test
	public void aConversationWithoutMessagesLeavesTheOthersInTheList() throws Exception {
		// User 7 has only user_info, while user 8 also has a message list.
		JSONObject answer = new JSONObject("{\"status\":1,\"contents\":[{\"7\":{\"user_info\":{\"nickname\":\"Cy\"}},"
				+ "\"8\":{\"user_info\":{\"nickname\":\"Bob\"},\"message\":{\"contents\":[{\"mid\":\"1\",\"uid\":\"8\","
				+ "\"contents\":\"Hi Ann\",\"time\":\"1400000000\"}]}}}]}");
		List<OrmMsg> msgs = TopicUtil.parseAndSaveMsgListJSON(answer, false);
		// Only the user with messages yields an entry, and the other user's missing messages do
		// not stop the parse.
		assertEquals(1, msgs.size());
		assertEquals("Bob", msgs.get(0).getUserName());
	}
}

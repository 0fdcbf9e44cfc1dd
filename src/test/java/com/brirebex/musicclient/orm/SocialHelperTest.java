package com.brirebex.musicclient.orm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFollow;
import com.brirebex.musicclient.orm.social.OrmTopicSquare;
import com.brirebex.musicclient.orm.social.SocialHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SocialHelperTest {

	private final List<SocialHelper> mOpened = new ArrayList<SocialHelper>();

	@After
	public void closeHelpers() {
		for (SocialHelper helper : mOpened) {
			helper.close();
		}
	}

	private SocialHelper open(String uid) {
		SocialHelper helper = SocialHelper.getHelper(RuntimeEnvironment.getApplication(), uid);
		mOpened.add(helper);
		return helper;
	}

	@Test
	public void refreshedTopicPageReplacesTheCachedOneAndLaterPagesAppend() throws Exception {
		SocialHelper helper = open("u1");
		helper.saveFollowTopicsInBatchTasks(Arrays.asList(topic(new OrmTopicFollow(), "9")));
		helper.saveSquareTopicsInBatchTasks(Arrays.asList(square("1"), square("2")));

		// pull-to-refresh (FragmentPlaza): clear the square cache, store the new first page
		helper.clearTable(OrmTopicSquare.class);
		helper.saveSquareTopicsInBatchTasks(Arrays.asList(square("3"), square("4")));
		// load more: the next page may repeat the last topic
		helper.saveSquareTopicsInBatchTasks(Arrays.asList(square("4"), square("5")));

		assertEquals(Arrays.asList("3", "4", "5"), ids(helper.getDaoTopicSquare().queryForAll()));
		assertEquals(Arrays.asList("9"), ids(helper.getDaoTopicFollow().queryForAll()));
	}

	@Test
	public void messagesSavedInBatchAreReadBackPerUser() throws Exception {
		SocialHelper mine = open("u1");
		mine.saveMsgsInBatchTasks(Arrays.asList(msg("m1", "a", 1000), msg("m2", "b", 3000), msg("m3", "a", 2000)));

		// a second holder of the same user's helper (e.g. MsgService) outlives the first one's close
		SocialHelper service = open("u1");
		mOpened.remove(mine);
		mine.close();

		assertEquals(2, service.getDaoMsg().queryForEq("obj_uid", "a").size());
		assertEquals(3000, MsgManager.getTimeLine(service));

		// opening the conversation with "a" marks its messages read (ActivityConversation)
		Map<String, Object> unreadFromA = new HashMap<String, Object>();
		unreadFromA.put("read", false);
		unreadFromA.put("obj_uid", "a");
		List<OrmMsg> unread = service.getDaoMsg().queryForFieldValues(unreadFromA);
		assertEquals(2, unread.size());
		for (OrmMsg m : unread) {
			m.setRead(true);
		}
		service.saveMsgsInBatchTasks(unread);
		assertEquals(Arrays.asList("text m2"), contents(service.getDaoMsg().queryForEq("read", false)));
		assertEquals(3, service.getDaoMsg().countOf());

		SocialHelper other = open("u2");
		assertEquals(0, other.getDaoMsg().countOf());
		assertEquals(0, MsgManager.getTimeLine(other));
	}

	private static OrmTopicSquare square(String id) {
		return topic(new OrmTopicSquare(), id);
	}

	private static <T extends OrmTopic> T topic(T topic, String id) {
		topic.setTopicID(id);
		topic.setTitle("title" + id);
		return topic;
	}

	private static OrmMsg msg(String id, String objUid, long time) {
		OrmMsg msg = new OrmMsg();
		msg.setMsgID(id);
		msg.setObjUserID(objUid);
		msg.setContent("text " + id);
		msg.setPostTime(time);
		msg.setRead(false);
		return msg;
	}

	private static List<String> ids(List<? extends OrmTopic> topics) {
		List<String> ids = new ArrayList<String>();
		for (OrmTopic t : topics) {
			ids.add(t.getTopicID());
		}
		return ids;
	}

	private static List<String> contents(List<OrmMsg> msgs) {
		List<String> contents = new ArrayList<String>();
		for (OrmMsg m : msgs) {
			contents.add(m.getContent());
		}
		return contents;
	}
}

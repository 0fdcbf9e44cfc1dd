/*
 * Owns one SQLite database per user id, holding the msg table and the four topic tables, and
 * exposes String-keyed DAOs over them. A refresh may first clear a topic table, then store its
 * pages through the save*InBatchTasks methods. All of those funnel into saveInBatchTasks. forget
 * removes this helper from the registry, so a later getHelper for the same uid builds a new one.
 */
package com.brirebex.musicclient.orm.social;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.Context;

import com.brirebex.musicclient.orm.SharedTablesHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

/**
 * The social tables (messages and the four topic caches), one database per user id. getHelper
 * hands out one shared helper per uid; each getHelper needs its own close(), and the database is
 * closed with the last one.
 */
public class SocialHelper extends SharedTablesHelper {

	/**
	 * A registry of live helpers by uid, used by getHelper and forget. Two different uids never
	 * share a helper. A null uid is a valid HashMap key, and it would open social_null.db.
	 */
	private static final HashMap<String, SocialHelper> sHelpers = new HashMap<String, SocialHelper>();

	/**
	 * Kept so that forget removes exactly this helper's entry from sHelpers.
	 */
	private final String mUid;

	private SocialHelper(Context context, String uid) {
		// The uid goes into the file name unchanged; uid 42 opens social_42.db.
		super(context, "social_" + uid + ".db", 1, OrmMsg.class, OrmTopicSquare.class, OrmTopicFollow.class,
				OrmTopicMe.class, OrmTopicFav.class);
		mUid = uid;
	}

	public static synchronized SocialHelper getHelper(Context context, String uid) {
		SocialHelper helper = sHelpers.get(uid);
		if (helper == null) {
			helper = new SocialHelper(context.getApplicationContext(), uid);
			sHelpers.put(uid, helper);
		}
		helper.share();
		return helper;
	}

	@Override
	protected void forget() {
		sHelpers.remove(mUid);
	}

	public Dao<OrmMsg, String> getDaoMsg() {
		return dao(OrmMsg.class);
	}

	public Dao<OrmTopicSquare, String> getDaoTopicSquare() {
		return dao(OrmTopicSquare.class);
	}

	public Dao<OrmTopicFollow, String> getDaoTopicFollow() {
		return dao(OrmTopicFollow.class);
	}

	public Dao<OrmTopicMe, String> getDaoTopicMe() {
		return dao(OrmTopicMe.class);
	}

	public Dao<OrmTopicFav, String> getDaoTopicFav() {
		return dao(OrmTopicFav.class);
	}

	/**
	 * Empties a table before a full refresh stores the new first page.
	 */
	public void clearTable(Class<?> table) throws SQLException {
		// Deletes every row but keeps the table, so rows saved afterwards land in the same schema.
		TableUtils.clearTable(getConnectionSource(), table);
	}

	public void saveMsgsInBatchTasks(List<OrmMsg> msgs) throws Exception {
		saveInBatchTasks(getDaoMsg(), msgs);
	}

	public void saveSquareTopicsInBatchTasks(List<OrmTopicSquare> topics) throws Exception {
		saveInBatchTasks(getDaoTopicSquare(), topics);
	}

	public void saveFollowTopicsInBatchTasks(List<OrmTopicFollow> topics) throws Exception {
		saveInBatchTasks(getDaoTopicFollow(), topics);
	}

	public void saveMeTopicsInBatchTasks(List<OrmTopicMe> topics) throws Exception {
		saveInBatchTasks(getDaoTopicMe(), topics);
	}

	public void saveFavTopicsInBatchTasks(List<OrmTopicFav> topics) throws Exception {
		saveInBatchTasks(getDaoTopicFav(), topics);
	}

	/**
	 * Inserts or updates (by id) every row in one transaction.
	 */
	private static <T> void saveInBatchTasks(final Dao<T, String> dao, final List<T> rows) throws Exception {
		// dao and rows are final so the anonymous Callable can read them. An exception from any
		// row leaves call and reaches the caller through callBatchTasks. An empty list makes no
		// createOrUpdate call at all.
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (T row : rows) {
					// If two rows in one list share an id, the later one wins: the second call
					// finds the row the first one made and updates it.
					dao.createOrUpdate(row);
				}
				return null;
			}
		});
	}
}

/*
 * Reuses OrmTopic's columns in a separate ORMLite table named topicFav.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmTopicFav.TABLE_NAME)
public class OrmTopicFav extends OrmTopic {

	public static final String TABLE_NAME = "topicFav";
}

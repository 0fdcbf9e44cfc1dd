/*
 * Reuses OrmTopic's columns in a separate ORMLite table named topicFollow.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmTopicFollow.TABLE_NAME)
public class OrmTopicFollow extends OrmTopic {

	public static final String TABLE_NAME = "topicFollow";
}

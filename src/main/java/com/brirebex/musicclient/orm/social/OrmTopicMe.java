/*
 * Reuses OrmTopic's columns in a separate ORMLite table named topicMe.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmTopicMe.TABLE_NAME)
public class OrmTopicMe extends OrmTopic {

	public static final String TABLE_NAME = "topicMe";
}

/*
 * Reuses OrmTopic's columns in a separate ORMLite table named topicSquare.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmTopicSquare.TABLE_NAME)
public class OrmTopicSquare extends OrmTopic {

	public static final String TABLE_NAME = "topicSquare";

}

/*
 * ORMLite row of the history table: the OrmRecording columns plus desc and md5, which this class
 * only writes.
 */
package com.brirebex.musicclient.orm.history;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recognition result; data is the raw JSON result. type: 0 several tracks, 1 one track (both on
 * the search page), 3 new and not yet shown, 2 new and seen.
 */
@DatabaseTable(tableName = OrmHistory.TABLE_NAME)
public class OrmHistory extends OrmRecording {

	public static final String TABLE_NAME = "history";

	@DatabaseField
	private String desc;
	@DatabaseField
	private String md5;

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}

/*
 * Adds no columns of its own: the unidentify table has exactly OrmRecording's columns.
 */
package com.brirebex.musicclient.orm.history;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A recording that was not recognised, kept to be sent again; data is the recorded audio.
 */
@DatabaseTable(tableName = OrmUnidentify.TABLE_NAME)
public class OrmUnidentify extends OrmRecording {

	public static final String TABLE_NAME = "unidentify";

}

/*
 * ORMLite row of the songmenu table: a named menu with a key, a song count and a creation time.
 */
package com.brirebex.musicclient.orm.playlist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's song menu. Its songs are the OrmSongMenuSongs rows with the same key; num is their
 * count. duration is the creation time in millis.
 */
@DatabaseTable(tableName = OrmSongMenu.TABLE_NAME)
public class OrmSongMenu {

	public static final String TABLE_NAME = "songmenu";

	/**
	 * Generated on insert; the menu's songs are linked through key, not this id.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private String name;
	/**
	 * Matched against OrmSongMenuSongs.key to find the menu's songs.
	 */
	@DatabaseField
	private String key;
	/**
	 * A stored number, not counted from the rows, so code that adds or removes a song row must set
	 * it too.
	 */
	@DatabaseField
	private int num;
	@DatabaseField
	private long duration;

	public int get_id() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}

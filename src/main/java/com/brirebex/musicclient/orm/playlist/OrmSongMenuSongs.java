/*
 * ORMLite row of the songmenusongs table: one song's title, singer, album, md5 and path, tied to a
 * menu through key.
 */
package com.brirebex.musicclient.orm.playlist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song in the song menu whose key it carries. time is when it was added, in millis.
 */
@DatabaseTable(tableName = OrmSongMenuSongs.TABLE_NAME)
public class OrmSongMenuSongs {

	public static final String TABLE_NAME = "songmenusongs";

	/**
	 * The key is generated, so nothing in the schema stops the same song appearing in a menu
	 * twice.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Written through setKey only; nothing here reads it back.
	 */
	@DatabaseField
	private String key;
	@DatabaseField
	private String title;
	@DatabaseField
	private String singer;
	@DatabaseField
	private String album;
	@DatabaseField
	private String md5;
	@DatabaseField
	private String music_path;
	/**
	 * Written through setTime only; nothing here reads it back.
	 */
	@DatabaseField
	private long time;

	public int getId() {
		return id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMusic_path() {
		return music_path;
	}

	public void setMusic_path(String music_path) {
		this.music_path = music_path;
	}

	public void setTime(long time) {
		this.time = time;
	}
}

/*
 * ORMLite row of the localdir table describing one local song by its path, tags, album id,
 * duration and md5. Most fields have both getter and setter; _id only a getter, and first,
 * singerfirst and md5 only setters.
 */
package com.brirebex.musicclient.orm.playlist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A local mp3, from the media scan or a finished download. first and singerfirst hold the pinyin
 * initials of title and singer; the local list sorts on first. albumid is the media store album
 * id; _id, the song id given to the album photo loader, is not stored by the scan.
 */
@DatabaseTable(tableName = OrmLocal.TABLE_NAME)
public class OrmLocal {

	public static final String TABLE_NAME = "localdir";

	/**
	 * The row key, generated on insert and separate from _id.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Has no setter, so a row built in code keeps 0 here unless the value comes from the database.
	 */
	@DatabaseField
	private long _id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String singer;
	@DatabaseField
	private String album;
	@DatabaseField
	private String first;
	@DatabaseField
	private String singerfirst;
	/**
	 * The file path of the song; the column takes the field's name as written.
	 */
	@DatabaseField
	private String music_path;
	@DatabaseField
	private long albumid;
	@DatabaseField
	private long duration;
	/**
	 * Written through setMd5 only; nothing here reads it back.
	 */
	@DatabaseField
	private String md5;

	public int getId() {
		return id;
	}

	public long get_id() {
		return _id;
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

	public void setFirst(String first) {
		this.first = first;
	}

	public void setSingerfirst(String singerfirst) {
		this.singerfirst = singerfirst;
	}

	public String getMusic_path() {
		return music_path;
	}

	public void setMusic_path(String music_path) {
		this.music_path = music_path;
	}

	public long getAlbumid() {
		return albumid;
	}

	public void setAlbumid(long albumid) {
		this.albumid = albumid;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}

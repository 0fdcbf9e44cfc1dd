/*
 * ORMLite row of the favorite table, describing one song by md5, title, artist and album.
 */
package com.brirebex.musicclient.orm.playlist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A favourite song, found by md5. type 0 and 1 are kept favourites, 2 a removed one.
 */
@DatabaseTable(tableName = OrmFavorite.TABLE_NAME)
public class OrmFavorite {

	public static final String TABLE_NAME = "favorite";

	/**
	 * The key is generated, so md5 is not unique in the table and one song can have several rows.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String md5;
	@DatabaseField
	private String title;
	@DatabaseField
	private String artist;
	/**
	 * The column takes the field's name as written, so renaming the field changes the column.
	 */
	@DatabaseField
	private String ablum;
	/**
	 * Written through setType only; nothing here reads it back.
	 */
	@DatabaseField
	private int type;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAblum() {
		return ablum;
	}

	public void setAblum(String ablum) {
		this.ablum = ablum;
	}

	public void setType(int type) {
		this.type = type;
	}
}

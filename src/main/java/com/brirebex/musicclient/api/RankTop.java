package com.brirebex.musicclient.api;

/**
 * A banner item. type_id 1 opens the track (title, artist, md5), 2 the web page in content
 * titled by description, 4 downloads the app at content named by description.
 */
public class RankTop {
	private int type_id;
	private String pic_url;
	private String title;
	private String artist;
	private String md5;
	private String description;
	private String content;

	public int getType_id() {
		return type_id;
	}

	public String getPic_url() {
		return pic_url;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getMd5() {
		return md5;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}
}

/*
 * Immutable record of one music video: its title, the picture URL shown by AdapterMV and the
 * video's URL, all set only by the constructor.
 */
package com.brirebex.musicclient.api;

/**
 * A music video found for a track.
 */
public class MV {
	private String title;
	private String picUrl;
	private String mvUrl;

	public MV(String title, String picUrl, String mvUrl) {
		this.title = title;
		this.picUrl = picUrl;
		this.mvUrl = mvUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getMvUrl() {
		return mvUrl;
	}
}

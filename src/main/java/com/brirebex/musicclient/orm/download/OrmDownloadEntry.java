/*
 * ORMLite row of one song download in the downloadentry table, held in memory by DownloadManager
 * and changed in place by DownloadJob as the download moves on.
 */
package com.brirebex.musicclient.orm.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song download, found by md5. downloadState: 0 paused, 2 downloading, 3 waiting; the download
 * manager sets the others. progress is in percent.
 */
@DatabaseTable(tableName = OrmDownloadEntry.TABLE_NAME)
public class OrmDownloadEntry {

	public static final String TABLE_NAME = "downloadentry";

	/**
	 * The primary key: createOrUpdate and DownloadManager.getEntry both find a download by it, so
	 * one song has at most one row.
	 */
	@DatabaseField(id = true)
	private String md5;
	@DatabaseField
	private String trackName;
	@DatabaseField
	private String artistName;
	@DatabaseField
	private String albumName;
	/**
	 * DownloadJob also sets 1 once the file has been renamed to its finished path.
	 */
	@DatabaseField
	private int downloadState;
	/**
	 * Written by DownloadJob only when the whole percent changes; read back only through
	 * getProgressString.
	 */
	@DatabaseField
	private int progress;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * 45 gives "45%".
	 */
	public String getProgressString() {
		return progress + "%";
	}
}

/*
 * This is a base class with no table of its own. ORMLite maps these annotated fields into the
 * table of each subclass that SocialHelper registers. SocialHelper keeps one String-keyed DAO per
 * subclass, can clear a subclass's table before a full refresh, and saves each page with
 * createOrUpdate. Each row flattens three things: the feed with its author and song, the author of
 * the reposted feed, and a single comment. Nothing joins rows across tables, so the same topicID
 * may sit in several of the four tables with different values.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;

/**
 * A feed item. Holds every column of the four topic tables (OrmTopicSquare, OrmTopicFollow,
 * OrmTopicMe, OrmTopicFav), which inherit them. topicID is the id, so saving a topic again updates
 * its row. c1* is the first ordinary comment, original* the feed this one reposts.
 */
public class OrmTopic {

	/**
	 * Its String type fixes the id type of every topic DAO in SocialHelper to String.
	 */
	@DatabaseField(id = true)
	private String topicID;
	@DatabaseField
	private long postTime;
	@DatabaseField
	private String content;
	/**
	 * totalListened, totalLoved, totalShared and totalComments are counts as they were when the
	 * row was last saved. A later save of the same topicID replaces them whole.
	 */
	@DatabaseField
	private int totalListened;
	@DatabaseField
	private int totalLoved;
	@DatabaseField
	private int totalShared;
	@DatabaseField
	private int totalComments;
	/**
	 * loved and followed are stored per database. SocialHelper opens one database per uid, so one
	 * user's flags never mix with another's.
	 */
	@DatabaseField
	private boolean loved;
	@DatabaseField
	private String userID;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private boolean followed;
	/**
	 * The reposted feed gets only these four columns. Its content and song are not stored apart,
	 * so musicID, title, artist and artworkUrl are the only song fields of the row.
	 */
	@DatabaseField
	private String originalTopicID;
	@DatabaseField
	private String originalUserID;
	@DatabaseField
	private String originalIconUrl;
	@DatabaseField
	private String originalUserName;
	/**
	 * musicID, title, artist and artworkUrl hold the one song attached to the feed.
	 */
	@DatabaseField
	private String musicID;
	@DatabaseField
	private String title;
	@DatabaseField
	private String artist;
	@DatabaseField
	private String artworkUrl;
	/**
	 * c1ID through c1UserName mirror a single OrmComment. The row has room for no second comment,
	 * and none for the comment's type or ordinary flag.
	 */
	@DatabaseField
	private String c1ID;
	@DatabaseField
	private String c1Content;
	@DatabaseField
	private String c1UserID;
	@DatabaseField
	private long c1PostTime;
	@DatabaseField
	private int c1Score;
	@DatabaseField
	private String c1IconUrl;
	@DatabaseField
	private String c1UserName;
	/** The time the server gives for a favourite, kept as given; the next page starts after it. */
	@DatabaseField
	private long fav_time;

	public String getTopicID() {
		return topicID;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTotalListened() {
		return totalListened;
	}

	public void setTotalListened(int totalListened) {
		this.totalListened = totalListened;
	}

	public int getTotalLoved() {
		return totalLoved;
	}

	public void setTotalLoved(int totalLoved) {
		this.totalLoved = totalLoved;
	}

	public int getTotalShared() {
		return totalShared;
	}

	public void setTotalShared(int totalShared) {
		this.totalShared = totalShared;
	}

	public int getTotalComments() {
		return totalComments;
	}

	public void setTotalComments(int totalComments) {
		this.totalComments = totalComments;
	}

	public boolean isLoved() {
		return loved;
	}

	public void setLoved(boolean loved) {
		this.loved = loved;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public String getOriginalTopicID() {
		return originalTopicID;
	}

	public void setOriginalTopicID(String originalTopicID) {
		this.originalTopicID = originalTopicID;
	}

	public String getOriginalUserID() {
		return originalUserID;
	}

	public void setOriginalUserID(String originalUserID) {
		this.originalUserID = originalUserID;
	}

	public String getOriginalIconUrl() {
		return originalIconUrl;
	}

	public void setOriginalIconUrl(String originalIconUrl) {
		this.originalIconUrl = originalIconUrl;
	}

	public String getOriginalUserName() {
		return originalUserName;
	}

	public void setOriginalUserName(String originalUserName) {
		this.originalUserName = originalUserName;
	}

	public String getMusicID() {
		return musicID;
	}

	public void setMusicID(String musicID) {
		this.musicID = musicID;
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

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public String getC1ID() {
		return c1ID;
	}

	public void setC1ID(String c1ID) {
		this.c1ID = c1ID;
	}

	public String getC1Content() {
		return c1Content;
	}

	public void setC1Content(String c1Content) {
		this.c1Content = c1Content;
	}

	public String getC1UserID() {
		return c1UserID;
	}

	public void setC1UserID(String c1UserID) {
		this.c1UserID = c1UserID;
	}

	public void setC1PostTime(long c1PostTime) {
		this.c1PostTime = c1PostTime;
	}

	public int getC1Score() {
		return c1Score;
	}

	public void setC1Score(int c1Score) {
		this.c1Score = c1Score;
	}

	public String getC1IconUrl() {
		return c1IconUrl;
	}

	public void setC1IconUrl(String c1IconUrl) {
		this.c1IconUrl = c1IconUrl;
	}

	public String getC1UserName() {
		return c1UserName;
	}

	public void setC1UserName(String c1UserName) {
		this.c1UserName = c1UserName;
	}

	public long getFav_time() {
		return fav_time;
	}

	public void setFav_time(long fav_time) {
		this.fav_time = fav_time;
	}
}

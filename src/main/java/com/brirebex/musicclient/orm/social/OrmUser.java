/*
 * A plain in-memory holder for one entry of the fan or follow lists. It keeps the relationship
 * code as the server sends it, and isFollowedByMe is its one derived value.
 */
package com.brirebex.musicclient.orm.social;

/**
 * A user in the fan and follow lists. relationship: 0 none, 1 follows me, 2 followed by me,
 * 3 both.
 */
public class OrmUser {

	private String userID;
	private String userName;
	private String iconUrl;
	/**
	 * Kept as given; setRelationship checks no range.
	 */
	private int relationship;
	private int gender;
	private int score;
	private String tag;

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

	public int getRelationship() {
		return relationship;
	}

	public void setRelationship(int relationship) {
		this.relationship = relationship;
	}

	/**
	 * True for 2 and 3, the codes where I follow this user.
	 */
	public boolean isFollowedByMe() {
		return relationship == 2 || relationship == 3;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}

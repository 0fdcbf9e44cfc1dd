/*
 * A plain in-memory holder for one comment, filled through its setters. It carries no ORMLite
 * field annotations, so annotation mapping gives it no columns.
 */
package com.brirebex.musicclient.orm.social;

/**
 * A comment on a feed or song. type is the kind of object commented on (e.g. "feed"), topicID its
 * id.
 */
public class OrmComment {

	/**
	 * commentID, userID, userName, iconUrl, content, score and postTime all have c1 counterparts
	 * in OrmTopic, where the first ordinary comment of a feed is kept. Changing a type here should
	 * be matched there.
	 */
	private String commentID;
	private String type;
	/**
	 * Only comments with this flag set qualify as the first ordinary comment held in OrmTopic's c1
	 * fields.
	 */
	private boolean ordinary;
	private String userID;
	private String userName;
	private String iconUrl;
	private String content;
	private int score;
	private long postTime;
	private String topicID;

	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOrdinary(boolean ordinary) {
		this.ordinary = ordinary;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}
}

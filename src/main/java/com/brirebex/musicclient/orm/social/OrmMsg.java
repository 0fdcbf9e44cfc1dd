/*
 * Maps one private message to a table through ORMLite annotations. SocialHelper registers the
 * class, hands out its Dao keyed by the String msgID, and stores lists of messages with
 * createOrUpdate inside one batch.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A private message. objUserID is the other party of the conversation, whichever side sent it.
 * msgID is the id, so saving a message again (e.g. marked read) updates its row.
 */
@DatabaseTable(tableName = OrmMsg.TABLE_NAME)
public class OrmMsg {

	/**
	 * Public so that the annotation above and queries elsewhere can name the table. Renaming it
	 * would point the class at a table that existing databases do not have.
	 */
	public static final String TABLE_NAME = "msg";

	@DatabaseField(id = true)
	private String msgID;
	/**
	 * objUserID and postTime get explicit column names, obj_uid and post_time. Raw queries and
	 * where clauses must use those names, not the field names.
	 */
	@DatabaseField(columnName = "obj_uid")
	private String objUserID;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String userIcon;
	@DatabaseField
	private String content;
	@DatabaseField(columnName = "post_time")
	private long postTime;
	/**
	 * sendByMe tells the two sides apart, since objUserID names the other party either way.
	 */
	@DatabaseField
	private boolean sendByMe;
	@DatabaseField
	private boolean read;

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getObjUserID() {
		return objUserID;
	}

	public void setObjUserID(String objUserID) {
		this.objUserID = objUserID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public boolean isSendByMe() {
		return sendByMe;
	}

	public void setSendByMe(boolean sendByMe) {
		this.sendByMe = sendByMe;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}

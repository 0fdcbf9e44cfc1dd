/*
 * Not a table itself: ORMLite reads these annotated fields into each subclass's table, so history
 * and unidentify have the same columns.
 */
package com.brirebex.musicclient.orm.history;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * The columns that a recognition result and a recording waiting for a retry share. _id is the
 * time in millis; data the result's JSON or the recorded audio.
 */
public abstract class OrmRecording {

	/**
	 * Not generated, so the caller must set it before saving.
	 */
	@DatabaseField(id = true)
	private long _id;
	/**
	 * Stored as a blob, whatever its content.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] data;
	@DatabaseField
	private int date;
	@DatabaseField
	private int duration;
	@DatabaseField
	private int mark;
	@DatabaseField
	private int success;
	@DatabaseField
	private int type;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

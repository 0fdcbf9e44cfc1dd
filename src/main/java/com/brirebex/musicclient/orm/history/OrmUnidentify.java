package com.brirebex.musicclient.orm.history;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recording that was not recognised, kept to be sent again. _id is the recording time in
 * millis, data the recorded audio; the other columns are those of OrmHistory.
 */
@DatabaseTable(tableName = OrmUnidentify.TABLE_NAME)
public class OrmUnidentify {

	public static final String TABLE_NAME = "unidentify";

	@DatabaseField(id = true)
	private long _id;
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

	public void setType(int type) {
		this.type = type;
	}
}

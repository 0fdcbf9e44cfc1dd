package com.brirebex.musicclient.orm.history;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recognition result. _id is the creation time in millis; data the raw JSON result. type: 0
 * several tracks, 1 one track (both on the search page), 3 new and not yet shown, 2 new and seen.
 */
@DatabaseTable(tableName = OrmHistory.TABLE_NAME)
public class OrmHistory {

	public static final String TABLE_NAME = "history";

	@DatabaseField(id = true)
	private long _id;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] data;
	@DatabaseField
	private int date;
	@DatabaseField
	private String desc;
	@DatabaseField
	private int duration;
	@DatabaseField
	private int mark;
	@DatabaseField
	private String md5;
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

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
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

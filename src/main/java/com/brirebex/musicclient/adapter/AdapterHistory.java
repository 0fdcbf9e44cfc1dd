/*
 * Shows one list built from two database cursors: unidentified recordings take the first positions
 * and search history rows follow. Each row is bound by copying the current cursor row into an
 * entity. For a search row, the stored data blob is decoded into tracks, which supply the title,
 * the artist, the favourite state and a cover built from one or more md5s. A history row of type 3
 * gets a new badge and is saved back as type 2. In delete mode every row shows a checkbox, and its
 * state is kept in a Status list indexed by position that callers read through getList.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdapterHistory extends BaseAdapter {

	/**
	 * Delete mode; while it is true each row shows its checkbox.
	 */
	private boolean isDel;
	private Cursor cursor_search;
	private Cursor cursor_unidentify;
	/**
	 * Row counts cached from the cursors; getCount adds them, and each stays 0 if its cursor was
	 * null.
	 */
	private int num_unidentify;
	private int num_search;
	private Context context;
	private PlaylistHelper ormHelper_song;
	private Dao<OrmFavorite, Integer> dao_favourite;
	/**
	 * Selection state for each position; getView pads it so that an entry's index always equals
	 * its row position.
	 */
	private List<Status> list;

	public AdapterHistory(Context context, Cursor cursor_search,
			Cursor cursor_unidentify, PlaylistHelper playlistHelper) {
		this.context = context;
		this.cursor_search = cursor_search;
		this.cursor_unidentify = cursor_unidentify;
		this.ormHelper_song = playlistHelper;
		this.dao_favourite = ormHelper_song.getFavouriteDao();
		if (cursor_search != null) {
			num_search = cursor_search.getCount();

		}
		if (cursor_unidentify != null) {
			num_unidentify = cursor_unidentify.getCount();
		}

		list = new ArrayList<Status>();
	}

	@Override
	public int getCount() {
		// For example, 3 unidentified rows and 10 search rows make 13 rows.
		return num_search + num_unidentify;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no item object; callers use getList or the cursors instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Does not notify. The caller must call notifyDataSetChanged, and the Status list is kept as
	 * it is. The cursors it replaces are closed.
	 */
	public void refushData(Cursor cursor_search, Cursor cursor_unidentify) {
		if (this.cursor_search != null && this.cursor_search != cursor_search) {
			this.cursor_search.close();
		}
		if (this.cursor_unidentify != null && this.cursor_unidentify != cursor_unidentify) {
			this.cursor_unidentify.close();
		}
		this.cursor_search = cursor_search;
		this.cursor_unidentify = cursor_unidentify;
		if (cursor_search != null) {
			num_search = cursor_search.getCount();

		}
		if (cursor_unidentify != null) {
			num_unidentify = cursor_unidentify.getCount();
		}

	}

	public void setDelete(boolean isDel) {

		this.isDel = isDel;
		// Leaving delete mode drops every selection; entering it keeps any existing ones.
		if (!isDel) {
			list.clear();
		}
		notifyDataSetChanged();
	}

	public boolean getDelete() {
		return isDel;
	}

	/**
	 * Selection record for one row: its position; the row's _id, which getView also formats as the
	 * time; type 1 for an unidentified row or 0 for a search row; and whether the row is checked.
	 */
	public class Status {
		public int position;
		public long _id;
		public int type;// 0为查询
		public boolean isCheck;
	}

	public List<Status> getList() {
		return list;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		Logger.e("position", position + "///");
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.item_history_song, null);
			holder.cover = (ImageView) view
					.findViewById(R.id.history_item_img_album);
			holder.tv_artist = (TextView) view.findViewById(R.id.tv_artist);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_time_search = (TextView) view
					.findViewById(R.id.tv_time_search);
			holder.tv_time_unidentfy = (TextView) view
					.findViewById(R.id.tv_time_unidentify);

			holder.checkbox = (CheckBox) view
					.findViewById(R.id.history_item_checkbox);
			holder.linear_search = (LinearLayout) view
					.findViewById(R.id.linear_search);
			holder.linear_unidentfy = (LinearLayout) view
					.findViewById(R.id.linear_unidentfy);
			holder.img_fav = (ImageView) view.findViewById(R.id.img_fav);
			holder.iv_new = (ImageView) view
					.findViewById(R.id.history_item_iv_new);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A new Status is built on every bind, but it is stored only when the list has no entry
		// yet at this position.
		final Status status = new Status();
		status.isCheck = false;
		status.position = position;
		long time = 0;
		// Positions below num_unidentify read the unidentified cursor and the rest read the search
		// cursor shifted back; for example, with 3 unidentified rows, position 5 reads search row
		// 2.
		if (position <= num_unidentify - 1) {
			cursor_unidentify.moveToPosition(position);
			OrmUnidentify unidentify = getUnidentify(cursor_unidentify);

			status.type = 1;
			holder.linear_search.setVisibility(View.GONE);
			holder.linear_unidentfy.setVisibility(View.VISIBLE);
			// The row's _id is used as the timestamp that gets displayed.
			time = unidentify.get_id();
			holder.tv_time_unidentfy.setText(MRadarUtil.Time.getDate(time));
			holder.cover
					.setImageResource(R.drawable.history_item_img_ablum);
			// Clears any favourite icon left on a recycled view by an earlier search row.
			holder.img_fav.setBackgroundResource(0);
			holder.iv_new.setVisibility(View.GONE);
		} else {
			cursor_search.moveToPosition(position - num_unidentify);
			OrmHistory history = getHistory(cursor_search);

			status.type = 0;
			holder.linear_unidentfy.setVisibility(View.GONE);
			holder.linear_search.setVisibility(View.VISIBLE);
			DoresoMusicTrack[] tracks = getHistoryData(history);
			holder.tv_title.setText(tracks[0].getName());
			holder.tv_artist.setText(tracks[0].getArtist());

			time = history.get_id();

			// A type 3 row shows the new badge only once, because it is saved as type 2 right away
			// and later binds take the type 2 branch without the badge; types 2 and 3 are
			// formatted with getDateNew, all other types with getDate.
			if (history.getType() == 3) {
				holder.iv_new.setVisibility(View.VISIBLE);
				history.setType(2);
				try {
					HistoryHelper.getHelper(context).getHistoryDao()
							.update(history);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				holder.tv_time_search.setText(MRadarUtil.Time.getDateNew(time));
			} else if (history.getType() == 2) {
				holder.iv_new.setVisibility(View.GONE);
				holder.tv_time_search.setText(MRadarUtil.Time.getDateNew(time));
			} else {
				holder.tv_time_search.setText(MRadarUtil.Time.getDate(time));
				holder.iv_new.setVisibility(View.GONE);
			}

			// The favourite state is looked up on every bind, in the favourite DAO, by the first
			// track's md5.
			if (MRadarUtil.isFav(dao_favourite, tracks[0].getMd5())) {
				holder.img_fav
						.setBackgroundResource(R.drawable.history_item_fav);
			} else {
				holder.img_fav
						.setBackgroundResource(R.drawable.history_item_nofav);
			}

			String imgurl;
			// One track gets a single cover. Any other count combines the md5s of up to the first
			// four tracks.
			switch (tracks.length) {
			case 1:
				imgurl = "http://album-art.example/apptest/image/album?size=mid&md5="
						+ tracks[0].getMd5();
				break;
			default:
				String[] md5s = new String[Math.min(tracks.length, 4)];
				for (int i = 0; i < md5s.length; i++) {
					md5s[i] = tracks[i].getMd5();
				}
				imgurl = MRadarUtil.buildMultiPicsToOne(md5s);
				break;
			}
			AppMRadar.getInstance().getFinalBitmap()
					.display(holder.cover, imgurl);
		}
		status._id = time;
		// Positions not bound yet get unchecked entries, so the index always equals the position.
		while (list.size() < position) {
			list.add(new Status());
		}
		// An entry that already exists is left alone, so a check made earlier survives when the
		// row is bound again.
		if (list.size() <= position) {
			list.add(status);
		}
		final long timeCopy = time;
		// The listener is attached before setChecked below, so a recycled checkbox no longer
		// reports to the position it showed before, and restoring the state writes back the same
		// check value.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Status status = new Status();
				status._id = timeCopy;
				status.position = position;
				// Uses the same split as the binding above: type 1 below num_unidentify, otherwise
				// 0.
				if (position <= num_unidentify - 1) {
					status.type = 1;
				} else {
					status.type = 0;
				}
				status.isCheck = isChecked;
				list.set(position, status);

			}
		});
		if (isDel) {
			holder.checkbox.setVisibility(View.VISIBLE);
			// isCheck can index the list here because the padding above has made the list at least
			// position + 1 long.
			holder.checkbox.setChecked(isCheck(position));
		} else {
			holder.checkbox.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Decodes the blob with the platform default charset; if the text does not start with "[", it
	 * is wrapped in brackets so a single JSON object parses as a one-element array.
	 */
	public static DoresoMusicTrack[] getHistoryData(OrmHistory history) {
		byte[] byte_single = history.getData();
		String str_single = new String(byte_single);

		if (!("" + str_single.charAt(0)).equals("[")) {
			str_single = "[" + str_single + "]";
		}
		return DoresoJSON.GetJSONString(str_single);
	}

	class ViewHolder {
		ImageView cover;
		ImageView img_fav;
		ImageView iv_new;
		TextView tv_title;
		TextView tv_artist;
		TextView tv_time_search;
		TextView tv_time_unidentfy;
		LinearLayout linear_search;
		LinearLayout linear_unidentfy;

		CheckBox checkbox;
	}

	/**
	 * Copies the cursor's current row into a new OrmHistory by column name; getColumnIndexOrThrow
	 * throws IllegalArgumentException when a column is missing, so the query must select all nine
	 * columns read here.
	 */
	public OrmHistory getHistory(Cursor cursor) {
		OrmHistory single = new OrmHistory();
		single.set_id(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		single.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
		single.setDate(cursor.getInt(cursor.getColumnIndexOrThrow("date")));
		single.setDesc(cursor.getString(cursor.getColumnIndexOrThrow("desc")));
		single.setDuration(cursor.getInt(cursor
				.getColumnIndexOrThrow("duration")));
		single.setMark(cursor.getInt(cursor.getColumnIndexOrThrow("mark")));
		single.setMd5(cursor.getString(cursor.getColumnIndexOrThrow("md5")));
		single.setSuccess(cursor
				.getInt(cursor.getColumnIndexOrThrow("success")));
		single.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		return single;
	}

	/**
	 * Works like getHistory for unidentified rows, but reads seven columns, without desc and md5.
	 */
	public OrmUnidentify getUnidentify(Cursor cursor) {
		OrmUnidentify single = new OrmUnidentify();
		single.set_id(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		single.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
		single.setDate(cursor.getInt(cursor.getColumnIndexOrThrow("date")));
		single.setDuration(cursor.getInt(cursor
				.getColumnIndexOrThrow("duration")));
		single.setMark(cursor.getInt(cursor.getColumnIndexOrThrow("mark")));
		single.setSuccess(cursor
				.getInt(cursor.getColumnIndexOrThrow("success")));
		single.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		return single;
	}

	private boolean isCheck(int position) {
		return list.get(position).isCheck;
	}

}

/*
 * Binds song rows either from local database entries or, when the list is null, from an array of
 * server tracks. Local rows show a playing mark for the song whose file path equals the one given
 * to setPlaying, and in delete mode a check icon per row. Checking and unchecking edit a
 * position-to-id map that callers read through getMap; each row's click listener updates the map
 * and the icon directly, without a full redraw. setPlaying and setDel store a flag and redraw all
 * rows.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Song rows over either local songs (list) or server tracks (tracks, when list is null). Local rows
 * mark the song whose file path was passed to setPlaying, and in delete mode show check boxes.
 */
public class AdapterLocallistSong extends BaseAdapter {

	private Context context;
	private List<OrmLocal> list;
	/**
	 * Read only when list is null, so at least one of the two must be non-null.
	 */
	private DoresoMusicTrack[] tracks;
	private String path = "";
	/**
	 * Turns the check icons on; toggling it does not clear the checked map.
	 */
	private boolean del;
	/**
	 * Keys are list positions of checked rows, values the song ids.
	 */
	private Map<Integer, Integer> map;

	public AdapterLocallistSong(Context context, List<OrmLocal> list, DoresoMusicTrack[] tracks) {
		this.context = context;
		this.list = list;
		this.tracks = tracks;
		this.map = new HashMap<Integer, Integer>();
	}

	@Override
	public int getCount() {
		// The list wins when both are given.
		return list != null ? list.size() : tracks.length;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : tracks[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_locallist_song, parent, false);
			vh = new ViewHolder();
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			vh.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
			vh.iv_playing = (ImageView) convertView.findViewById(R.id.iv_playing);
			vh.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (list == null) {
			// Server tracks show the album in the second line and never show the playing or check
			// icons.
			vh.tv_title.setText(tracks[position].getName());
			vh.tv_artist.setText(tracks[position].getAlbum());
			vh.iv_playing.setVisibility(View.GONE);
			vh.iv_check.setVisibility(View.GONE);
			return convertView;
		}
		final OrmLocal song = list.get(position);
		vh.tv_title.setText(song.getTitle());
		vh.tv_artist.setText(song.getSinger());
		// Exact path match; a song whose music path is null would fail here, so local entries need
		// a path.
		vh.iv_playing.setVisibility(song.getMusic_path().equals(path) ? View.VISIBLE : View.GONE);
		if (del) {
			vh.iv_check.setVisibility(View.VISIBLE);
			// The icon is set from the map on every bind, so a recycled row shows the checked
			// state of its new position, not its old one.
			vh.iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context,
					map.containsKey(position) ? R.drawable.locallist_item_check_pre : R.drawable.locallist_item_check_nor));
		} else {
			vh.iv_check.setVisibility(View.GONE);
		}
		// Captured by the listener below, which needs a final reference to this row's icon.
		final ImageView iv_check = vh.iv_check;
		// Rebound on every bind so the listener holds this row's current position and song; when
		// del is off the icon is gone and cannot be clicked.
		vh.iv_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.containsKey(position)) {
					map.remove(position);
					iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context, R.drawable.locallist_item_check_nor));
				} else {
					// The song's database id is stored, so a caller can delete by id without
					// looking rows up again.
					map.put(position, song.getId());
					iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context, R.drawable.locallist_item_check_pre));
				}
			}
		});
		return convertView;
	}

	/**
	 * Marks the local song with this file path; "" marks none.
	 */
	public void setPlaying(String path) {
		this.path = path;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live map; ActivityLocalList clears it after deleting.
	 */
	public Map<Integer, Integer> getMap() {
		return map;
	}

	public void setDel(boolean del) {
		this.del = del;
		notifyDataSetChanged();
	}

	public boolean getDel() {
		return del;
	}

	class ViewHolder {
		ImageView iv_playing, iv_check;
		TextView tv_title, tv_artist;
	}
}

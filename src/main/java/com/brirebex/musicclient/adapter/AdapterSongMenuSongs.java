/*
 * Shows the songs of one song menu with their title and singer, and lets each song be deleted.
 * setPlaying stores the title of the playing song and redraws the list, and any row whose title
 * matches shows the playing icon. Tapping a row's delete icon removes the song by id through the
 * DAO, then from the list, then redraws and notifies the DelListener.
 */
package com.brirebex.musicclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;

import java.sql.SQLException;
import java.util.List;

@SuppressLint("NewApi")
public class AdapterSongMenuSongs extends BaseAdapter {

	private List<OrmSongMenuSongs> list;
	/**
	 * Used only to delete song rows by id.
	 */
	private Dao<OrmSongMenuSongs, Integer> mdao;
	private DelListener listener;

	private Context context;
	/**
	 * Title of the playing song, matched against rows by exact equals, so two songs with the same
	 * title both get the playing icon.
	 */
	private String title = "";

	public AdapterSongMenuSongs(Context context, List<OrmSongMenuSongs> list, Dao<OrmSongMenuSongs, Integer> mdao, DelListener listener) {
		this.context = context;
		this.list = list;
		this.mdao = mdao;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_songmenusongs, null);
			vh = new ViewHolder();
			vh.iv_nor = (ImageView) convertView.findViewById(R.id.iv_nor);
			vh.iv_playing = (ImageView) convertView.findViewById(R.id.iv_playing);
			vh.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			vh.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.tv_title.setText(list.get(position).getTitle());
		vh.tv_artist.setText(list.get(position).getSinger());
		if (list.get(position).getTitle().equals(title)) {
			vh.iv_playing.setVisibility(View.VISIBLE);
			vh.iv_nor.setVisibility(View.GONE);
		} else {
			vh.iv_playing.setVisibility(View.GONE);
			vh.iv_nor.setVisibility(View.VISIBLE);
		}
		// The listener is set again on every bind so that a recycled row deletes the song at its
		// current position.
		vh.iv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Deletes from the database first. If that throws SQLException, the list is
					// left unchanged and onDel is not called.
					mdao.deleteById(list.get(position).getId());
					// Removes by index, using the position captured when this row was bound.
					list.remove(position);
					notifyDataSetChanged();
					// Called only after the database delete and list update have both succeeded.
					listener.onDel();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

	public void setPlaying(String title) {
		this.title = title;
		// Redraws so the playing icon moves to the rows matching the new title.
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView iv_nor, iv_playing, iv_del;
		TextView tv_title, tv_artist;
	}

	/**
	 * Implemented by the owner to hear about each successful delete.
	 */
	public interface DelListener {
		public void onDel();
	}
}

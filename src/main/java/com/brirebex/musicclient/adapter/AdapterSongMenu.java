/*
 * Lists saved song menus and supports a delete mode in which rows can be selected. Each row shows
 * the menu name and its song count. A count of 0 is recomputed from the playlist database and
 * stored on the item. setDel switches every row between the arrow icon and a checkbox. Tapping a
 * checkbox adds or removes the row's position in map, and getMap hands that selection to the
 * caller.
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

import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class AdapterSongMenu extends BaseAdapter {

	private List<OrmSongMenu> list;
	private Context context;
	/**
	 * True while in selection mode, when iv_check replaces iv_jiantou in each row.
	 */
	private boolean del;
	/**
	 * Maps a row position to its menu's get_id value. A key being present is what marks the row as
	 * checked.
	 */
	private Map<Integer, Integer> map;

	public AdapterSongMenu(Context context, List<OrmSongMenu> list) {
		this.context = context;
		this.map = new HashMap<Integer, Integer>();
		this.list = list;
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
		// Inflates and caches the child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_songmenu, null);
			vh = new ViewHolder();
			vh.iv_jiantou = (ImageView) convertView.findViewById(R.id.iv_jiantou);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			vh.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		final ImageView iv_check = vh.iv_check;
		Logger.e("name", list.get(position).getName()+"/////"+list.get(position).get_id()+"//"+list.get(position).getKey());
		vh.tv_name.setText(list.get(position).getName());
		// A count of 0 counts as not yet loaded. A menu that really is empty stays at 0, so it is
		// queried again on every bind.
		if (list.get(position).getNum() == 0){
			int count = MRadarUtil.refushSongMenu(PlaylistHelper.getHelper(context), list.get(position).getKey());
			list.get(position).setNum(count);
		}
		// Shows the number followed by the resource text, for example 12 followed by the
		// songmenu_shou string.
		vh.tv_num.setText(list.get(position).getNum() + MRadarUtil.getString(context, R.string.songmenu_shou));
		if (del) {
			vh.iv_jiantou.setVisibility(View.GONE);
			vh.iv_check.setVisibility(View.VISIBLE);
		} else {
			vh.iv_check.setVisibility(View.GONE);
			vh.iv_jiantou.setVisibility(View.VISIBLE);
		}
		// The listener is set again on every bind because a recycled row may now stand for a
		// different position.
		vh.iv_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.containsKey(position)) {
					map.remove(position);
					iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context, R.drawable.locallist_item_check_nor));
				} else {
					int id = list.get(position).get_id();
					map.put(position, id);
					iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context, R.drawable.locallist_item_check_pre));
				}
			}
		});
		// Redraws the check state from map because a recycled row may still show another row's
		// drawable. Outside delete mode the box is hidden, so its drawable is left as it is.
		if (del) {
			if (map.containsKey(position)) {
				iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context, R.drawable.locallist_item_check_pre));
			} else {
				iv_check.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(context, R.drawable.locallist_item_check_nor));
			}
		}
		return convertView;
	}

	public Map<Integer, Integer> getMap() {
		return map;
	}

	class ViewHolder {
		ImageView iv_jiantou, iv_check;
		TextView tv_name, tv_num;
	}

	public void setDel(boolean del) {
		this.del = del;
		// Redraws every visible row so they all switch icons at once. map is not cleared here.
		notifyDataSetChanged();
	}
	
	public boolean getDel(){
		return del;
	}
}

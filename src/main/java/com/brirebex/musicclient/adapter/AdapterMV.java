/*
 * Binds a list of music videos to rows with a cover picture and a title, reading the list it was
 * given at each bind so later changes to that list appear after notifyDataSetChanged; pictures are
 * handed by URL to the app's FinalBitmap loader.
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
import com.brirebex.musicclient.api.MV;

import java.util.List;

/**
 * Rows of music videos: picture and title. Shares the list of ActivityMV.
 */
public class AdapterMV extends BaseAdapter {

	private Context context;
	private List<MV> list;

	public AdapterMV(Context context, List<MV> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			// Inflated once per recycled row; the holder keeps the child views so later binds skip
			// findViewById.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_mv, parent, false);
			vh = new ViewHolder();
			vh.iv_album = (ImageView) convertView.findViewById(R.id.iv_album);
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.tv_title.setText(list.get(position).getTitle());
		// The view and URL go to FinalBitmap on every bind, so a recycled row is pointed at its
		// new picture.
		AppMRadar.getInstance().getFinalBitmap().display(vh.iv_album, list.get(position).getPicUrl());
		return convertView;
	}

	class ViewHolder {
		ImageView iv_album;
		TextView tv_title;
	}
}

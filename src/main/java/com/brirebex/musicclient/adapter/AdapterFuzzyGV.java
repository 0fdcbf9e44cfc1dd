/*
 * Backs a grid of circles, one per candidate track; setCurrent moves the filled disc to one index
 * and redraws every cell, and each bind sets the circle type afresh so recycled cells never keep
 * an old state.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brirebex.musicclient.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.widget.FuzzyCircleView;

/**
 * One circle per candidate track; the candidate shown in the pager is a filled disc, the others
 * rings.
 */
public class AdapterFuzzyGV extends BaseAdapter {

	private Context context;
	private DoresoMusicTrack[] tracks;
	/**
	 * Starts at 0, so the first circle is filled until setCurrent is called.
	 */
	private int current;

	public AdapterFuzzyGV(Context context, DoresoMusicTrack[] tracks) {
		this.context = context;
		this.tracks = tracks;
	}

	@Override
	public int getCount() {
		return tracks.length;
	}

	@Override
	public Object getItem(int position) {
		return tracks[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Redraws all cells so only this position shows the disc.
	 */
	public void setCurrent(int current) {
		this.current = current;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without attaching, since the grid adds the returned view itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fuzzy_gv, parent, false);
		}
		FuzzyCircleView circle = (FuzzyCircleView) convertView.findViewById(R.id.fuzzy_circle);
		// Set on every bind, reused cells included; for current 2 in a grid of 4, positions 0, 1
		// and 3 get type 1 and position 2 gets type 0.
		circle.setType(position == current ? 0 : 1);
		return convertView;
	}
}

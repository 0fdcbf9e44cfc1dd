/*
 * Binds similar-song tracks to rows of cover, title and artist, using a view holder so recycled
 * rows skip view lookups. The cover is not part of the track: it is requested from the album-art
 * service by the track's md5, URL-encoded into the query with a mid size. FinalBitmap is handed
 * the view and URL on each bind, so recycled rows are redirected to the new track's picture.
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
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.net.URLEncoder;
import java.util.List;

/**
 * Rows of tracks (similar songs): album cover, title and artist.
 */
public class AdapterRankBottomItemPager extends BaseAdapter {

	private Context context;
	private List<DoresoMusicTrack> list;

	public AdapterRankBottomItemPager(Context context, List<DoresoMusicTrack> list) {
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
			// Inflated without attaching; the list view adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_rank_bottom, parent, false);
			vh = new ViewHolder();
			vh.iv_album = (ImageView) convertView.findViewById(R.id.iv_album);
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			vh.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Title and artist come straight from the track; the list is read at each bind, so it must
		// not change without notifyDataSetChanged.
		DoresoMusicTrack track = list.get(position);
		vh.tv_title.setText(track.getName());
		vh.tv_artist.setText(track.getArtist());
		// URLEncoder.encode(String) uses the platform charset; an md5 made only of letters and
		// digits passes through unchanged, so "ab12" gives "...&md5=ab12".
		AppMRadar.getInstance().getFinalBitmap().display(vh.iv_album,
				"http://album-art.example/apptest/image/album?size=mid&md5=" + URLEncoder.encode(track.getMd5()));
		return convertView;
	}

	class ViewHolder {
		ImageView iv_album;
		TextView tv_title, tv_artist;
	}
}

/*
 * Binds a list of favourite tracks to rows that show the title, the artist and a cover image
 * fetched by md5. The row whose md5 matches the one given to setPlaying is marked as playing. The
 * row's favourite button drops the track: the adapter writes type 2 to the favourite record
 * through the helper's DAO, passes the record to MRadarUtil.addFav, then removes it from the list
 * and redraws.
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
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.MRadarUtil;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

public class AdapterFavourite extends BaseAdapter {

    private Context context;
    /**
     * Held by reference rather than copied, so removals made here also change the list the caller
     * passed in.
     */
    private List<OrmFavorite> list;
    /**
     * md5 of the track marked as playing; while it is null no row matches, because equals(null) is
     * false.
     */
    private String md5;
    private PlaylistHelper ormhelper;

    public AdapterFavourite(Context context, List<OrmFavorite> list, PlaylistHelper ormhelper) {
        this.context = context;
        this.list = list;
        this.ormhelper = ormhelper;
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

    /**
     * Stores the md5 and redraws, so only the row with that md5 shows its status icon.
     */
    public void setPlaying(String md5) {
        this.md5 = md5;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once, when a row is inflated, and cached in a ViewHolder in
        // the tag; recycled rows reuse that holder.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_favourite, null);
            holder.iv_fav = (ImageView) view.findViewById(R.id.iv_fav);
            holder.iv_status = (ImageView) view.findViewById(R.id.iv_status);
            holder.tv_artist = (TextView) view.findViewById(R.id.tv_artist);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.iv_album = (ImageView) view.findViewById(R.id.iv_album);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (list.get(position).getMd5().equals(md5)) {
            holder.iv_status.setVisibility(View.VISIBLE);
        } else {
            holder.iv_status.setVisibility(View.GONE);
        }

        holder.tv_artist.setText(list.get(position).getArtist());
        holder.tv_title.setText(list.get(position).getTitle());
        // The cover URL carries the track's md5, encoded by the one-argument encode, which uses
        // the platform default charset.
        AppMRadar.getInstance().getFinalBitmap()
                .display(holder.iv_album,
                        "http://album-art.example/apptest/image/album?size=mid&md5="
                                + URLEncoder.encode(list.get(position).getMd5()));

        // The listener is replaced on every bind, so a recycled row acts on the position it is
        // showing now.
        holder.iv_fav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                OrmFavorite orm = list.get(position);
                // 2 marks the song as removed from favourites
                orm.setType(2);
                try {
                    ormhelper.getFavouriteDao().update(orm);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                MRadarUtil.addFav(context, ormhelper, orm);
                list.remove(position);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    class ViewHolder {
        ImageView iv_album;
        ImageView iv_status;
        ImageView iv_fav;
        TextView tv_title;
        TextView tv_artist;
    }
}

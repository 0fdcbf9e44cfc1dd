/*
 * Pages through views built beforehand, one for each recognized track. When the pager creates a
 * page, the adapter fills it with that track's large cover, title and artist. Pages and tracks are
 * paired by index, so tracks must have at least as many entries as the view list. Tapping a cover
 * records action 5 with the track's md5 and opens the single-track screen for that track.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.ActivitySingle_CH;
import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.List;

public class AdapterFuzzyPager extends PagerAdapter {

    private Context context;
    private List<View> list;
    private DoresoMusicTrack[] tracks;

    public AdapterFuzzyPager(Context context, List<View> list, DoresoMusicTrack[] tracks) {
        this.context = context;
        this.list = list;
        this.tracks = tracks;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so a plain identity
        // check is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
            Object object) {
        // Removes the stored view so the same instance can be added to the container again when
        // the page comes back.
        container.removeView(list.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Reuses the prepared view instead of inflating a new one; its image, texts and click
        // listener are set again each time it is instantiated.
        View view = list.get(position);
        container.addView(view);

        ImageView img = (ImageView) view.findViewById(R.id.iv_album);
        String url = "http://album-art.example/apptest/image/album?size=big&md5=" + tracks[position].getMd5();
        AppMRadar.getInstance().getFinalBitmap().display(img, url);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(tracks[position].getName());
        TextView tv_artist = (TextView) view.findViewById(R.id.tv_artist);
        tv_artist.setText(tracks[position].getArtist());

        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Logs the tap before navigating, using the md5 of the track paired with this
                // page.
                MRadarUtil.Action.saveAction(context, 5, tracks[position].getMd5());
                ActivitySingle_CH.toActivitySingle(context, tracks[position]);
            }
        });
        return view;
    }

}

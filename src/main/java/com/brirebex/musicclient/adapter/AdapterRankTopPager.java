/*
 * Shows a swipeable banner with one page for each RankTop entry, and each tap on a banner acts
 * according to the entry's type id. The constructor inflates every page up front, and
 * instantiateItem attaches the page, loads its picture URL and sets the click action. Type 1 opens
 * the single-track screen and type 2 opens a web screen. Type 4 shows a confirmation dialog, and
 * confirming it queues an app download through AppDownloadManager.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirebex.musicclient.ActivitySingle_CH;
import com.brirebex.musicclient.ActivityWeb;
import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.downloadapp.AppDownlaodJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.recommend.app.AppRecommand;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class AdapterRankTopPager extends PagerAdapter {

	private List<RankTop> list_ranktop;
	/**
	 * Holds the pages, inflated once and indexed like list_ranktop. getCount reads this size, so
	 * entries added to list_ranktop later get no page.
	 */
	private List<View> list;
	private Context context;
	/**
	 * Created on the first type-4 tap and then reused; its message and listener are replaced on
	 * each tap.
	 */
	private MyDialog dialog;

	public AdapterRankTopPager(Context context, List<RankTop> list_ranktop) {
		this.context = context;
		this.list_ranktop = list_ranktop;
		list = new ArrayList<View>();
		for (int i = 0; i < list_ranktop.size(); ++i) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_pager_rank_top, null);
			list.add(view);
		}
	}

	// 初始布局数量
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so a plain identity check
		// matches a page to its key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the stored page for this position, which is the same view that instantiateItem
		// returned as the key.
		container.removeView(list.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = list.get(position);
		container.addView(view);
		ImageView img = (ImageView) view.findViewById(R.id.iv_banner);
		AppMRadar.getInstance().getFinalBitmap().display(img, list_ranktop.get(position).getPic_url());
		// The listener captures position, so each page always acts on its own entry. A type id not
		// handled below, such as 3, does nothing.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (list_ranktop.get(position).getType_id()) {
				case 1: // single track
					DoresoMusicTrack dm = new DoresoMusicTrack();
					dm.setName(list_ranktop.get(position).getTitle());
					dm.setArtist(list_ranktop.get(position).getArtist());
					dm.setMd5(list_ranktop.get(position).getMd5());
					ActivitySingle_CH.toActivitySingle(context, dm);
					break;
				case 2: // web page
					// Passes description first and content second. For type 4 the same two fields
					// serve as the app name and the download address.
					ActivityWeb.toActivityWeb(context, list_ranktop.get(position).getDescription(), list_ranktop.get(position).getContent());
					break;
				case 4: // app download
					ttpodClicked(position);
					break;
				default:
					break;
				}
			}
		});
		return view;
	}

	private void ttpodClicked(final int position) {
		if (dialog == null) {
			dialog = new MyDialog(context, R.style.TransparentDialog);
		}
		// Fills the "%" placeholder of the tip string with the entry's description.
		dialog.setMsg(MRadarUtil.getString(context, R.string.banner_download_tip).replace("%", list_ranktop.get(position).getDescription()));
		dialog.setListener(new MyDialog.TVOnClickListener() {
			@Override
			public void onSureListener() {
				// Queues the download before dismissing, so the job is already registered when the
				// dialog goes away.
				download(position);
				dialog.dismiss();
			}

			@Override
			public void onCancelListener() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void download(int position) {
		AppRecommand recommand = new AppRecommand();
		recommand.setDownload(list_ranktop.get(position).getContent());
		recommand.setName(list_ranktop.get(position).getDescription());
		AppDownlaodJob job = new AppDownlaodJob(context, recommand);
		// Adds the job to the manager and then starts it with downloadApp, passing the same name
		// that was set on recommand.
		AppDownloadManager.getInstance().addJob(job);
		AppDownloadManager.downloadApp(context, recommand.getName());
	}

}

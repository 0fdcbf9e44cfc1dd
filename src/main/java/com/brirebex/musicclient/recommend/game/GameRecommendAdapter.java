/*
 * Feeds a ViewPager with one full-page banner image per RankTop entry, loaded through the app-wide
 * bitmap loader from the entry's picture URL. A tap dispatches on the entry's type id to a song
 * detail screen, a web page, or a confirmation dialog whose confirm queues an app download. The
 * single dialog is shared by all pages and reconfigured with a new message and listener on each
 * tap.
 */
package com.brirebex.musicclient.recommend.game;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

import java.util.List;

public class GameRecommendAdapter extends PagerAdapter {
	private Context context;
	private List<RankTop> list_ranktop;
	/**
	 * Created on the first download tap and reused; each tap replaces its listener, so confirm
	 * acts on the latest position.
	 */
	private MyDialog dialog;

	public GameRecommendAdapter(Context context, List<RankTop> list_ranktop){
		this.context = context;
		this.list_ranktop = list_ranktop;
	}
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView imageview = new ImageView(context);
		// FIT_XY stretches the banner to the page, ignoring aspect ratio.
		imageview.setScaleType(ImageView.ScaleType.FIT_XY);
		AppMRadar.getInstance().getFinalBitmap().display(imageview, list_ranktop.get(position).getPic_url());
		imageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// type 1: song detail, 2: web page, 4: app download
				switch (list_ranktop.get(position).getType_id()) {
				case 1:
					 // Only title, artist and md5 are carried over to open the detail screen.
					 DoresoMusicTrack track = new DoresoMusicTrack();
					 track.setName(list_ranktop.get(position).getTitle());
					 track.setArtist(list_ranktop.get(position).getArtist());
					 track.setMd5(list_ranktop.get(position).getMd5());
					 ActivitySingle_CH.toActivitySingle(context, track);
					break;
				case 2:
					ActivityWeb.toActivityWeb(context, list_ranktop.get(position).getDescription(), list_ranktop.get(position).getContent());
					break;
				case 4:
					ttpodClicked(position);
					break;
				// Any other type id, such as 3, ignores the tap.
				default:
					break;
				}
			}
		});
		
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.width = ViewPager.LayoutParams.FILL_PARENT;
		params.height = ViewPager.LayoutParams.FILL_PARENT;

		container.addView(imageview, params);
		// The view itself is the page key, which isViewFromObject compares by identity.
		return imageview;

	}
	
	private void ttpodClicked(final int position) {
		if (dialog == null) {
			dialog = new MyDialog(context, R.style.TransparentDialog);
		}
		// Every % in the tip is replaced with the entry's description, e.g. "Download %?" with
		// "Foo" gives "Download Foo?".
		dialog.setMsg(MRadarUtil.getString(context, R.string.banner_download_tip).replace("%", list_ranktop.get(position).getDescription()));
		dialog.setListener(new MyDialog.TVOnClickListener() {

			@Override
			public void onSureListener() {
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
		AppRecommand app = new AppRecommand();
		// For type 4 entries the content serves as the download URL and the description as the app
		// name.
		app.setDownload(list_ranktop.get(position).getContent());
		app.setName(list_ranktop.get(position).getDescription());
		AppDownlaodJob job = new AppDownlaodJob(context, app);
		AppDownloadManager.getInstance().addJob(job);
		AppDownloadManager.downloadApp(context, app.getName());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		// The page count follows the caller's list, which is held by reference, not copied.
		return list_ranktop.size();
	}

}

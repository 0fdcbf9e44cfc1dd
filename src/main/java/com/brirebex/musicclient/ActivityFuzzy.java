/*
 * Shows up to five candidate tracks from a fuzzy match as swipeable pages, with a grid of the same
 * tracks for direct selection. The grid and the pager follow each other: tapping a grid item moves
 * the pager, and selecting a page highlights the grid item. The background cross-fades between
 * page colors using two stacked FuzzyBgView layers. Each page's view also fades in step with the
 * swipe offset.
 */
package com.brirebex.musicclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brirebex.musicclient.adapter.AdapterFuzzyGV;
import com.brirebex.musicclient.adapter.AdapterFuzzyPager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.widget.FuzzyBgView;

import java.util.ArrayList;
import java.util.List;

public class ActivityFuzzy extends ActivityBase implements View.OnClickListener{
	private ViewPager viewpager;
	private List<View> list_viewpager;
	private GridView gridview;
	private FuzzyBgView bgview,bgview1;
	private DoresoMusicTrack[] tracks;
	private AdapterFuzzyPager adapter_pager;
	private AdapterFuzzyGV adapter_gv;
	/**
	 * Upper limit on the tracks shown; any more in the Intent are dropped.
	 */
	private static int NUM=5;
	private Animation anim_show;
	public static void toActivityFuzzy(Context context,DoresoMusicTrack[] track) {
		Intent intent = new Intent(context, ActivityFuzzy.class);
		intent.putExtra("tofuzzy", track);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuzzy);
		initView();
	}
	
	private void initView() {
		viewpager=(ViewPager) findViewById(R.id.viewpager);
		gridview=(GridView) findViewById(R.id.gridview);
		bgview=(FuzzyBgView) findViewById(R.id.fuzzy_bg_view);
		bgview1=(FuzzyBgView) findViewById(R.id.fuzzy_bg_view1);
		findViewById(R.id.btn_back).setOnClickListener(this);
		anim_show = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.alpha_show);
		// Fill-after keeps bgview1 fully shown when the fade ends, so there is no flicker before
		// onAnimationEnd hides it.
		anim_show.setFillAfter(true);
		anim_show.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Finishes the cross-fade: the bottom layer takes the new page's color, then the top
			// layer is cleared and hidden until the next page change.
			@Override
			public void onAnimationEnd(Animation animation) {
				bgview.setColor(viewpager.getCurrentItem());
				bgview1.clearAnimation();
				bgview1.setVisibility(View.INVISIBLE);
			}
		});
		Parcelable[] track=getIntent().getParcelableArrayExtra("tofuzzy");
		list_viewpager=new ArrayList<View>();
		int count=NUM;
		// Clamps to the number passed in, so 3 tracks give 3 pages and 8 tracks give 5; an empty
		// array gives no pages.
		if (count>track.length){
			count=track.length;
		}
		tracks=new DoresoMusicTrack[count];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i]=(DoresoMusicTrack) track[i];
			View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_fuzzy_viewpager, null);
			list_viewpager.add(view);
		}
		adapter_pager=new AdapterFuzzyPager(this,list_viewpager,tracks);
		viewpager.setAdapter(adapter_pager);
		// With at most five pages, a limit of 4 on each side keeps every page view attached, so
		// the alpha values set while scrolling stay on the pages.
		viewpager.setOffscreenPageLimit(4);
		adapter_gv=new AdapterFuzzyGV(getApplicationContext(), tracks);
		gridview.setAdapter(adapter_gv);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				viewpager.setCurrentItem(position);
			}
		});
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int current) {
				adapter_gv.setCurrent(current);
				bgview1.setColor(current);
				bgview1.startAnimation(anim_show);
			}
			
			@SuppressLint("NewApi")
			@Override
			public void onPageScrolled(int current, float positionOffset,
					int positionOffsetPixels) {
				// The current page fades out as the next fades in: an offset of 0.25 gives the
				// current page 0.75 and the next 0.25.
				float alpha=1-positionOffset;
				// setAlpha is missing on old platforms and the last page has no successor
				if (alpha < 0) {
					alpha = 1+alpha;
					try {
						list_viewpager.get(current).setAlpha(alpha);
						list_viewpager.get(current + 1).setAlpha(1 - alpha);
					} catch (Exception | NoSuchMethodError e) {
					}
				}
				else {
					try {
					list_viewpager.get(current).setAlpha(alpha);
					list_viewpager.get(current + 1).setAlpha(1 - alpha);
					} catch (Exception | NoSuchMethodError e) {
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		default:
			break;
		}
	}
}

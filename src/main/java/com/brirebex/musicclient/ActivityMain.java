/*
 * Hosts five main sections in a FragmentTabHost whose own tab strip is hidden and replaced by a
 * custom bottom bar of frames, icons and labels. Parallel arrays indexed 0 to 4 tie each bar item
 * to its tab tag, fragment class and normal and pressed drawables. clickedFrame keeps selectedTab
 * in step with the highlighted item. The current screen can register an OnMainListener that gets
 * first say on Back and a refresh call on a repeated tap. radioStartAnim and a spinning view above
 * the home item animate the bar frame in and out.
 */
package com.brirebex.musicclient;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityMain extends FragmentActivity {
	private FragmentTabHost mTabHost;

	/**
	 * All these arrays share one index per bar item, in the order plaza, map, home, personal,
	 * more; index 2 is the home tab that startup and Back return to.
	 */
	private int[] frameIds = { R.id.frame_plaza, R.id.frame_map, R.id.frame_home, R.id.frame_personal,
			R.id.frame_more };
	private int[] imgIds = { R.id.iv_plaza, R.id.iv_map, R.id.iv_home, R.id.iv_personal, R.id.iv_more };
	private int[] tvIds = { R.id.tv_plaza, R.id.tv_map, R.id.tv_home, R.id.tv_personal, R.id.tv_more };
	private int[] drawNorIds = { R.drawable.main_rb_share_nor, R.drawable.main_rb_map_nor,
			R.drawable.main_rb_home_nor, R.drawable.main_rb_person_nor, R.drawable.main_rb_more_nor };
	private int[] drawPreIds = { R.drawable.main_rb_share_pre, R.drawable.main_rb_map_pre,
			R.drawable.main_rb_home_pre, R.drawable.main_rb_person_pre, R.drawable.main_rb_more_pre };

	/**
	 * Filled by createInit in the same index order as the id arrays, so clickedFrame can index
	 * them by position.
	 */
	private List<FrameLayout> list_frames = new ArrayList<FrameLayout>();
	private List<ImageView> list_ivs = new ArrayList<ImageView>();
	private List<TextView> list_tvs = new ArrayList<TextView>();
	private FrameLayout frame;
	private LinearLayout linear_bottom;
	private View view;
	private int tvColorNor, tvColorPre;

	private String[] tabs = { "PLAZA", "MAP", "MAIN", "PERSONAL", "MORE" };

	@SuppressWarnings("rawtypes")
	private Class[] cls = { FragmentPlaza.class, FragmentMap.class, FragmentMain.class, FragmentPersonal.class,
			FragmentMore.class };
	/**
	 * -1 means nothing is selected yet, so clickedFrame skips resetting a previous item on the
	 * first selection.
	 */
	private int selectedTab = -1;
	private Animation anim_rote;

	private OnMainListener listener;
	/**
	 * Set in onCreate to the most recently created instance and returned by getInstance.
	 */
	private static ActivityMain mInstance = null;

	public static ActivityMain getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		// Requesting no title has to come before setContentView; the platform rejects the request
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		// An "exit" extra calls ActivityBase.exit at once; the rest of onCreate still runs
		// afterwards.
		if (getIntent().getBooleanExtra("exit", false)) {
			exit();
		}
		tvColorNor = getResources().getColor(R.color.main_tv_color_nor);
		tvColorPre = getResources().getColor(R.color.main_tv_color_pre);
		init();
		createInit();
		ActivityBase.sAllActivitys.add(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MsgManager.entryChatApp(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MsgManager.exitChatApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityBase.show();
		// Restarts the spin on return if the home view is visible; init leaves it invisible, so it
		// spins only after radioStartAnim or other code shows it.
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(anim_rote);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		// A linear interpolator with infinite repeats gives a steady, unbroken rotation.
		anim_rote = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rote_main);
		anim_rote.setRepeatCount(Animation.INFINITE);
		anim_rote.setInterpolator(new LinearInterpolator());
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setVisibility(View.GONE);
		for (int i = 0; i < tabs.length; i++) {
			mTabHost.addTab(mTabHost.newTabSpec(tabs[i]).setIndicator(tabs[i]), cls[i], null);
		}
		frame = (FrameLayout) findViewById(R.id.frame);
		linear_bottom = (LinearLayout) findViewById(R.id.linear_bottom);
		view = findViewById(R.id.view_home);
		// Sizes derive from a sixth of the screen width. On a 720-pixel screen width is 120, the
		// home view gets 240 and 120, and the tab content's bottom margin is 120 - 120*6/45 = 120
		// - 16 = 104 with integer division.
		int width = MRadarUtil.getWidth(this) / 6;
		MRadarUtil.setWH(linear_bottom, 0, width);
		MRadarUtil.setWH(view, width * 2, width);
		FrameLayout tabContent = (FrameLayout) findViewById(R.id.realtabcontent);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabContent.getLayoutParams();
		params.bottomMargin = width - width * 6 / 45;
		tabContent.setLayoutParams(params);
		view.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("deprecation")
	public void radioStartAnim(Animation anim, final boolean isRecord) {
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				if (isRecord) {
					view.clearAnimation();
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (isRecord) {
					view.clearAnimation();
					frame.clearAnimation();
					frame.setVisibility(View.INVISIBLE);
				} else {
					frame.setVisibility(View.VISIBLE);
					frame.clearAnimation();
					view.startAnimation(anim_rote);
				}
			}
		});
		frame.startAnimation(anim);
	}

	private void createInit() {
		for (int i = 0; i < frameIds.length; i++) {
			// Copied into a final local so each click listener captures its own index rather than
			// the loop variable.
			final int position = i;
			FrameLayout frame = (FrameLayout) findViewById(frameIds[i]);
			ImageView iv = (ImageView) findViewById(imgIds[i]);
			TextView tv = (TextView) findViewById(tvIds[i]);
			frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					clickedFrame(position);
				}
			});
			iv.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(drawNorIds[i]));
			list_frames.add(frame);
			list_ivs.add(iv);
			list_tvs.add(tv);
		}
		// Selects the home tab at startup. performClick runs clickedFrame(2), so selectedTab becomes 2.
		list_frames.get(2).performClick();
	}

	/**
	 * 设置主界面响应监听器
	 * 
	 * @param listener
	 */
	public void setListener(OnMainListener listener) {
		// Only one listener is kept, and a later call replaces it. onKeyDown calls it on every
		// Back press, so one must be set before the user presses Back.
		this.listener = listener;
	}

	/**
	 * 主界面响应监听器
	 * 
	 */
	public interface OnMainListener {
		public boolean isRecord();

		public void refreshAgain();

		public boolean onBackListener();
	}

	/**
	 * super is not called, so the activity saves no instance state, including that of its
	 * fragments.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every Back press is consumed by returning true; all other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 监听器未处理返回键时，由主界面处理
			if (!listener.onBackListener()) {
				// On the home tab (index 2) Back sends the task to the background; elsewhere it goes home.
				if (selectedTab == 2) {
					moveTaskToBack(true);
					AppMRadar.getInstance().dismissFloatWindow();
				} else {
					list_frames.get(2).performClick();
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/** 点击框 */
	private void clickedFrame(int position) {
		// 如果点的是当前界面，重新刷新数据
		if (selectedTab == position && listener != null) {
			// Otherwise the new item gets its pressed drawable and colour, the old one is reset,
			// the tab host switches by tag and the index is recorded.
			listener.refreshAgain();
		} else {
			list_ivs.get(position).setBackgroundDrawable(
					AppMRadar.getInstance().getDrawable(drawPreIds[position]));
			list_tvs.get(position).setTextColor(tvColorPre);
			if (selectedTab > -1) {
				list_ivs.get(selectedTab).setBackgroundDrawable(
						AppMRadar.getInstance().getDrawable(drawNorIds[selectedTab]));
				list_tvs.get(selectedTab).setTextColor(tvColorNor);
			}
			mTabHost.setCurrentTabByTag(tabs[position]);
			selectedTab = position;
		}
	}

	private void exit() {
		ActivityBase.exit();
	}

	/**
	 * The menu adds one item with group MENU_FIRST and id MENU_THIRD; onOptionsItemSelected
	 * matches on that id.
	 */
	private static final int MENU_FIRST = 1;
	@SuppressWarnings("unused")
	private static final int MENU_SECOND = 2;
	private static final int MENU_THIRD = 3;

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_FIRST, MENU_THIRD, 3, getResources().getString(R.string.exit));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_THIRD:
			exit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}

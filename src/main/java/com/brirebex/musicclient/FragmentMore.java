/*
 * Builds the More tab once and keeps its root view across view recreation, wiring six menu rows to
 * one click handler that either starts an activity or runs an action in place. A banner pager is
 * filled from the recommend service's JSON through RankTop and stays hidden until at least one
 * banner arrives. The sleep timer is a runnable posted on a handler: PopupWindowSleep reports the
 * chosen minutes through onTimeSet, which reposts the runnable, and onTimeSetCancel removes it.
 * When the runnable fires it clears the label and stops the player service if it is playing.
 */
package com.brirebex.musicclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterRankTopPager;
import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.util.CheckVersionAsync;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowSleep;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * The More tab: promo banners, feedback, help, the update check, the sleep timer, recommended apps
 * and binding an e-mail address to the account.
 */
public class FragmentMore extends Fragment implements View.OnClickListener, ActivityMain.OnMainListener,
		PopupWindowSleep.OnTimeSetListener {
	/**
	 * Kept across onCreateView calls so the inflated rows, listeners and loaded banners survive
	 * when the fragment's view is rebuilt.
	 */
	private View mRootView;
	private TextView mTvSleepTime;
	private PopupWindowSleep mPopSleep;
	/**
	 * Built at field initialisation, so it posts to the looper of the thread that creates the
	 * fragment; the sleep runnable runs there.
	 */
	private Handler mHandler = new Handler();
	/** Stops playback when the sleep time has passed. */
	private Runnable mSleepRunnable = new Runnable() {
		@Override
		public void run() {
			// The label is cleared before the player check, so it empties even when nothing is
			// playing or the service is gone.
			mTvSleepTime.setText("");
			IPlayerService service = AppMRadar.getInstance().getIPlayerService();
			try {
				// The service is null when not bound; stop is only sent to a player that is
				// playing, and a dead remote process surfaces as the RemoteException below.
				if (service != null && service.isPlaying()) {
					service.stop();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// First call: inflate, wire listeners and start the banner request, all only once per
		// fragment instance.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_more, container, false);
			int[] ids = { R.id.more_feedback, R.id.more_help, R.id.more_version, R.id.more_sleep, R.id.more_app,
					R.id.more_bind };
			for (int id : ids) {
				mRootView.findViewById(id).setOnClickListener(this);
			}
			mTvSleepTime = (TextView) mRootView.findViewById(R.id.more_sleep_time);
			// Banners are requested only with the first inflate, never on later view recreations.
			loadBanners();
		} else {
			// A reused view may still be attached to its old container; Android refuses to add a
			// view that already has a parent, so it is detached first.
			ViewGroup parent = (ViewGroup) mRootView.getParent();
			if (parent != null) {
				parent.removeView(mRootView);
			}
		}
		return mRootView;
	}

	/** The banners of the recommend service, shown at the top when it answers any. */
	private void loadBanners() {
		MRadarRestClient.get("http://app.radar-service.example/app/view1/get_banner", null,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						ArrayList<RankTop> banners = RankTop.parseRankTop(responseString);
						// The answer may come after the fragment has left its activity, so nothing
						// is built without getActivity; an empty list, from an empty or unparsable
						// body, leaves the pager hidden.
						if (!banners.isEmpty() && getActivity() != null) {
							ViewPager pager = (ViewPager) mRootView.findViewById(R.id.more_banner);
							pager.setAdapter(new AdapterRankTopPager(getActivity(), banners));
							pager.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityMain.getInstance().setListener(this);
	}

	@Override
	public void onClick(View v) {
		// Stays null for the cases that act in place (version check, sleep popup, login prompt),
		// so only the other cases start an activity.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.more_feedback:
			intent = new Intent(getActivity(), ActivityFeedback.class);
			break;
		case R.id.more_help:
			intent = new Intent(getActivity(), ActivityHelp.class);
			break;
		case R.id.more_version:
			new CheckVersionAsync(getActivity()).getData();
			break;
		case R.id.more_sleep:
			// The popup is built on first use and reused, keeping this fragment as its single
			// listener.
			if (mPopSleep == null) {
				mPopSleep = new PopupWindowSleep(LayoutInflater.from(getActivity()).inflate(R.layout.pop_more_sleep,
						null), getActivity());
				mPopSleep.setOnTimeSetListener(this);
			}
			mPopSleep.show(mRootView);
			break;
		case R.id.more_app:
			intent = new Intent(getActivity(), ActivityAppList.class);
			break;
		case R.id.more_bind:
			// An empty UID means no one is logged in: the login screen opens with a hint instead
			// of the bind screen.
			if (!TextUtils.isEmpty(MRadar.Login.UID)) {
				intent = new Intent(getActivity(), ActivityBindAccount.class);
			} else {
				ActivityLogin.toActivity(getActivity());
				MRadarUtil.show(getActivity(), R.string.login_login);
			}
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public void onTimeSet(int index, int minute) {
		// Removing first keeps only one pending timer, so choosing a new time replaces the old one
		// rather than adding a second stop.
		mHandler.removeCallbacks(mSleepRunnable);
		// Minutes to milliseconds: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms; the long
		// literal makes the last product a long.
		mHandler.postDelayed(mSleepRunnable, minute * 60 * 1000L);
		mTvSleepTime.setText(getString(R.string.more_sleep_set, minute));
	}

	@Override
	public void onTimeSetCancel() {
		// Cancelling drops any pending stop and clears the shown time.
		mHandler.removeCallbacks(mSleepRunnable);
		mTvSleepTime.setText("");
	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void refreshAgain() {
	}

	@Override
	public boolean onBackListener() {
		return false;
	}
}

/*
 * Shows the detail screen for one recommended app and keeps its download and install controls in
 * step with that app's download job. The job comes from the shared download manager, looked up by
 * the app name passed in the "app" extra. The screen registers as a manager observer and as a
 * receiver of package added and removed broadcasts, and releases both in onDestroy. Every state
 * update, whether pushed by the manager, caused by a package broadcast or replayed on resume, goes
 * through onAppDownloadStateChanged, which decides which control is visible. Tapping a screenshot
 * shows it enlarged in an overlay, and tapping the overlay hides it again.
 */
package com.brirebex.musicclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirebex.musicclient.downloadapp.AppDownlaodJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.downloadapp.AppDownloadObserver;
import com.brirebex.musicclient.recommend.app.AppRecommand;

public class ActivityAppDetail extends ActivityBase implements
		View.OnClickListener, AppDownloadObserver {

	/**
	 * For each handled state, onAppDownloadStateChanged makes exactly one of mIvDownload,
	 * mTvProgress and mTvInstall visible.
	 */
	private ImageView mIvDownload;
	private TextView mTvInstall;
	private TextView mTvProgress;
	private TextView mTvTitle;
	private TextView mTvName;
	private TextView mTvSize;
	private TextView mTvDesc;

	private ImageView mIvIcon;
	private ImageView mIvShot1;
	private ImageView mIvShot2;
	private ImageView mIvShot3;
	/**
	 * Overlay that holds mIvBig; showBig makes it visible and dismissBig hides it.
	 */
	private LinearLayout mLayoutBig;
	private ImageView mIvBig;

	/**
	 * Taken from mJob in onCreate, so both fields describe the same app for the life of the
	 * activity.
	 */
	private AppRecommand mApp;
	private AppDownlaodJob mJob;
	private AppStatusReceiver mAppReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail);
		initView();
		// The key is the app name; ActivityAppList passes getAppRecommand().getName() under "app".
		// The manager must already hold a job for that name, because mJob is used on the next line
		// without a null check.
		mJob = AppDownloadManager.getInstance().getJob(
				getIntent().getStringExtra("app"));
		mApp = mJob.getAppRecommand();
		// From here on, manager updates reach onAppDownloadStateChanged; this must stay paired
		// with unregisterObserver in onDestroy.
		AppDownloadManager.getInstance().registerObserver(this);

		mAppReceiver = new AppStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, and a filter with no data scheme would not
		// match any of them.
		filter.addDataScheme("package");
		registerReceiver(mAppReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refilling the views on every resume also replays the job's current state, so changes
		// made while the screen was paused show up when it returns.
		handleData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppDownloadManager.getInstance().unregisterObserver(this);
		unregisterReceiver(mAppReceiver);
	}

	private void handleData() {
		mTvTitle.setText(mApp.getName());
		mTvName.setText(mApp.getName());
		mTvDesc.setText(mApp.getDesc());
		mTvSize.setText(mApp.getSize());
		// Called directly with mJob so the controls match the job before any callback arrives.
		onAppDownloadStateChanged(mJob);
		AppMRadar.getInstance().getFinalBitmap().display(mIvIcon, mApp.getIcon());
		AppMRadar.getInstance().getFinalBitmap().display(mIvShot1, mApp.getPic1());
		AppMRadar.getInstance().getFinalBitmap().display(mIvShot2, mApp.getPic2());
		AppMRadar.getInstance().getFinalBitmap().display(mIvShot3, mApp.getPic3());
	}

	private void initView() {

		mTvTitle = (TextView) findViewById(R.id.title);
		mTvName = (TextView) findViewById(R.id.app_title);
		mTvSize = (TextView) findViewById(R.id.app_size);
		mTvDesc = (TextView) findViewById(R.id.app_detail_desc);
		mTvInstall = (TextView) findViewById(R.id.app_detail_install);
		mTvInstall.setOnClickListener(this);
		mTvProgress = (TextView) findViewById(R.id.app_detail_progress);
		mTvProgress.setOnClickListener(this);
		mIvDownload = (ImageView) findViewById(R.id.app_detail_download);
		mIvDownload.setOnClickListener(this);
		mIvIcon = (ImageView) findViewById(R.id.app_icon);
		mIvShot1 = (ImageView) findViewById(R.id.shot1);
		mIvShot1.setOnClickListener(this);
		mIvShot2 = (ImageView) findViewById(R.id.shot2);
		mIvShot2.setOnClickListener(this);
		mIvShot3 = (ImageView) findViewById(R.id.shot3);
		mIvShot3.setOnClickListener(this);
		mIvBig = (ImageView) findViewById(R.id.app_big_img);
		mLayoutBig = (LinearLayout) findViewById(R.id.big_layout);
		mLayoutBig.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each of the three controls maps to a manager action keyed by app name, which is the same
		// key that was used to look up mJob.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.app_detail_install:
			AppDownloadManager.installApp(this, mApp.getName());
			break;
		case R.id.app_detail_download:
			AppDownloadManager.downloadApp(this, mApp.getName());
			break;
		case R.id.app_detail_progress:
			// The progress text doubles as the cancel control for a queued or running download.
			AppDownloadManager.cancelDownload(this, mApp.getName());
			break;
		case R.id.shot1:
			showBig(1);
			break;
		case R.id.shot2:
			showBig(2);
			break;
		case R.id.shot3:
			showBig(3);
			break;
		case R.id.big_layout:
			dismissBig();
			break;
		default:
			break;
		}
	}

	private void dismissBig() {
		mLayoutBig.setVisibility(View.GONE);
	}

	/**
	 * flag 1 to 3 picks a screenshot. Any other value loads nothing but still shows the overlay
	 * with whatever mIvBig last held.
	 */
	private void showBig(int flag) {
		switch (flag) {
		case 1:
			AppMRadar.getInstance().getFinalBitmap().display(mIvBig, mApp.getPic1());
			break;
		case 2:
			AppMRadar.getInstance().getFinalBitmap().display(mIvBig, mApp.getPic2());
			break;
		case 3:
			AppMRadar.getInstance().getFinalBitmap().display(mIvBig, mApp.getPic3());
			break;
		default:
			break;
		}
		mLayoutBig.setVisibility(View.VISIBLE);
	}

    /**
     * Any package added or removed, not only this app, makes the job re-read its state from the
     * device before the controls are redrawn.
     */
    class AppStatusReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            mJob.refreshState(context);
            onAppDownloadStateChanged(mJob);  
        }
    }

    @Override
    public void onAppDownloadStateChanged(AppDownlaodJob job) {
        // The observer is told about every job in the manager, so updates for other apps are
        // ignored here.
        if (job.equals(mJob)) {
            switch (job.getState()) {
            case AppDownlaodJob.STATE_NONE:
                mIvDownload.setVisibility(View.VISIBLE);
                mTvProgress.setVisibility(View.INVISIBLE);
                mTvInstall.setVisibility(View.INVISIBLE);
                break;
            case AppDownlaodJob.STATE_QUEUED:
            // Queued and downloading look the same. The progress text shows the job's progress
            // value followed by a percent sign, for example 42 becomes "42%".
            case AppDownlaodJob.STATE_DOWNLOADING:
                mIvDownload.setVisibility(View.INVISIBLE);
                mTvProgress.setVisibility(View.VISIBLE);
                mTvInstall.setVisibility(View.INVISIBLE);
                mTvProgress.setText(mJob.getProgress() + "%");
                break;
            case AppDownlaodJob.STATE_DOWNLOADED:
                mIvDownload.setVisibility(View.INVISIBLE);
                mTvProgress.setVisibility(View.INVISIBLE);
                mTvInstall.setVisibility(View.VISIBLE);
                // Once the download is done, the install control is enabled so a tap reaches
                // onClick and installApp.
                mTvInstall.setEnabled(true);
                mTvInstall.setText(R.string.more_app_not_install);
                break;
            case AppDownlaodJob.STATE_INSTALLED:
                mIvDownload.setVisibility(View.INVISIBLE);
                mTvProgress.setVisibility(View.INVISIBLE);
                mTvInstall.setVisibility(View.VISIBLE);
                // Once the app is installed, the control stays visible but is disabled, so taps
                // are not delivered to onClick.
                mTvInstall.setEnabled(false);
                mTvInstall.setText(R.string.more_app_installed);
                break;

            default:
                break;
            }
        }

    }

}

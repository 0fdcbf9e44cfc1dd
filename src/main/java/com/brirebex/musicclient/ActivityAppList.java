/*
 * Lists every recommended app held by the shared download manager, and lets each row start, cancel
 * or install its download or open the detail screen. On create and on each new intent, it fetches
 * the recommendation list from the server, sending the device id. It parses the response into
 * download jobs and adds them to the manager, whose job list the adapter reads. Rows are redrawn
 * whenever the manager reports a state change or a package is added or removed. During that
 * redraw, getView refreshes each job's state and then chooses which of the download, progress and
 * install controls to show. The observer and the receiver are both released in onDestroy.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.downloadapp.AppDownlaodJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.downloadapp.AppDownloadObserver;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.widget.FloatImageView;

import java.util.ArrayList;

import org.apache.http.Header;

public class ActivityAppList extends ActivityBase implements
        AdapterView.OnItemClickListener, AppDownloadObserver {

	public static final String TAG = "ActivityRecommandAppList";

	private ListView mListView;
	private AppAdapter mAdapter;
	private AppStatusReceiver mAppReceiver;
	private ProgressDialog mDialog;

	class AppAdapter extends BaseAdapter {

		/**
		 * Taken once in the constructor; getCount, getView and the row actions all index into this
		 * same list.
		 */
		private ArrayList<AppDownlaodJob> mJobs;

		public AppAdapter() {
			mJobs = AppDownloadManager.getInstance().getJobs();
		}

		@Override
		public int getCount() {
			return mJobs.size();
		}

		@Override
		public Object getItem(int position) {
			return mJobs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A row is built only when no recycled view is supplied. Its listeners are attached
			// once and read the row's current position from the holder at click time, not at
			// creation.
			if (convertView == null) {
				final ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.listview_item_app_list, parent, false);
				convertView.setTag(holder);

				holder.mIvIcon = (FloatImageView) convertView.findViewById(R.id.app_list_icon);
				holder.mTvName = (TextView) convertView.findViewById(R.id.app_list_title);
				holder.mTvDesc = (TextView) convertView.findViewById(R.id.app_list_desc);
				holder.mIvDownload = (ImageView) convertView.findViewById(R.id.app_list_download);
				holder.mTvProgress = (TextView) convertView.findViewById(R.id.app_list_progress);
				holder.mTvProgress.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancelDownload(holder);
					}
				});
				holder.mTvInstall = (TextView) convertView.findViewById(R.id.app_list_install);
				holder.mTvInstall.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						installApp(holder);
					}
				});

				holder.mIvDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadApp(holder);
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startDetail(holder);
					}
				});
			}
            
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Rewritten on every bind, so a recycled row's listeners act on the job it now shows
			// rather than the one it was first built for.
			holder.position = position;
			// Re-reads the job's state on every bind. This is why a plain notifyDataSetChanged
			// from the package receiver is enough to show installs and removals.
			mJobs.get(position).refreshState(mContext);
			// A nonzero id is treated as a local drawable resource; an id of 0 means the icon is
			// loaded from its URL instead.
			if (mJobs.get(position).getAppRecommand().getId() != 0) {
			    holder.mIvIcon.setImageResource(mJobs.get(position).getAppRecommand().getId());
			} else {
	            AppMRadar.getInstance().getFinalBitmap().display(holder.mIvIcon, mJobs.get(position).getAppRecommand().getIcon());
			} 
			holder.mTvName.setText(mJobs.get(position).getAppRecommand().getName());
			holder.mTvDesc.setText(mJobs.get(position).getAppRecommand().getDesc());
			// Uses the same state-to-control mapping as ActivityAppDetail, so the list and the
			// detail screen agree on what each state looks like.
			switch (mJobs.get(position).getState()) {
            case AppDownlaodJob.STATE_NONE:
                holder.mIvDownload.setVisibility(View.VISIBLE);
                holder.mTvProgress.setVisibility(View.INVISIBLE);
                holder.mTvInstall.setVisibility(View.INVISIBLE);
                break;
            case AppDownlaodJob.STATE_QUEUED:
            case AppDownlaodJob.STATE_DOWNLOADING:
                holder.mIvDownload.setVisibility(View.INVISIBLE);
                holder.mTvProgress.setVisibility(View.VISIBLE);
                holder.mTvInstall.setVisibility(View.INVISIBLE);
                holder.mTvProgress.setText(mJobs.get(position).getProgress() + "%");
                break;
            case AppDownlaodJob.STATE_DOWNLOADED:
                holder.mIvDownload.setVisibility(View.INVISIBLE);
                holder.mTvProgress.setVisibility(View.INVISIBLE);
                holder.mTvInstall.setVisibility(View.VISIBLE);
                holder.mTvInstall.setEnabled(true);
                holder.mTvInstall.setText(R.string.more_app_not_install);
                break;
            // An installed app keeps its install control visible but disabled, so tapping it does
            // nothing.
            case AppDownlaodJob.STATE_INSTALLED:
                holder.mIvDownload.setVisibility(View.INVISIBLE);
                holder.mTvProgress.setVisibility(View.INVISIBLE);
                holder.mTvInstall.setVisibility(View.VISIBLE);
                holder.mTvInstall.setEnabled(false);
                holder.mTvInstall.setText(R.string.more_app_installed);
                break;

            default:
                break;
            }

			return convertView;
		}

		private void startDetail(ViewHolder holder) {
			Intent intent = new Intent(getBaseContext(), ActivityAppDetail.class);
			// The detail screen looks its job up by this name under the "app" key, so the name
			// must match the one the manager stores.
			intent.putExtra("app", mJobs.get(holder.position).getAppRecommand().getName());
			startActivity(intent);
		}

		private void installApp(ViewHolder holder) {
			// This helper and the two below it resolve the job from holder.position at click time,
			// then pass only its name to the static manager action.
			AppDownloadManager.installApp(mContext, mJobs.get(holder.position).getAppRecommand().getName());
		}

		private void downloadApp(ViewHolder holder) {
			AppDownloadManager.downloadApp(mContext, mJobs.get(holder.position).getAppRecommand().getName());
		}

		private void cancelDownload(ViewHolder holder) {
			AppDownloadManager.cancelDownload(mContext, mJobs.get(holder.position).getAppRecommand().getName());
		}
	}

	/**
	 * Caches one row's views. position is the only mutable link between a recycled row and the job
	 * it currently displays.
	 */
	static class ViewHolder {
		int position;
		FloatImageView mIvIcon;
		TextView mTvName;
		ImageView mIvDownload;
		TextView mTvProgress;
		TextView mTvInstall;
		TextView mTvDesc;
	}

	interface OnAppItemClickListener {
		public void onAppItemClickListener(int position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);

		mListView = (ListView) findViewById(R.id.app_list);
		mAdapter = new AppAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The dialog is shown before the request starts. The observer and receiver registered
		// below then keep the list current after the data arrives.
		pullData();
		AppDownloadManager.getInstance().registerObserver(this);
		
		mAppReceiver = new AppStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mAppReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	private void pullData() {

		// Created once and reused when onNewIntent pulls again.
		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage("一大波游戏即将来袭");
			// Not cancelable, so the screen stays blocked until the request either succeeds or
			// fails.
			mDialog.setCancelable(false);
		}
		mDialog.show();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		RequestParams params = new RequestParams();
		// The telephony device id is sent as "uuid"; reading it needs the phone-state permission.
		params.put("uuid", tm.getDeviceId());

		MRadarRestClient.get("https://app.radar-service.example/app/view1/get_app_recommend", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						ArrayList<AppDownlaodJob> jobs = AppDownloadManager
								.parseAppDownlaodJob(mContext, responseString);
						// Parsed jobs go into the manager first, and only then is the adapter told
						// to redraw from the manager's list.
						AppDownloadManager.getInstance().addJobs(jobs);
						mAdapter.notifyDataSetChanged();
						mDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// On failure only the dialog is closed, and the list keeps whatever jobs
						// it already had.
						mDialog.dismiss();
					}
				});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent to this activity repeats the whole fetch, including the blocking dialog.
		pullData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getBaseContext(), ActivityAppDetail.class);
		// Indexes the manager's list by the clicked position, which is the same list the adapter
		// shows.
		intent.putExtra("app", AppDownloadManager.getInstance().getJobs().get(position).getAppRecommand().getName());
		startActivity(intent);
	}

	@Override
	public void onAppDownloadStateChanged(AppDownlaodJob job) {
	    // Posted to the UI thread so the adapter redraw runs there, whichever thread the manager
	    // reports from.
	    runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();  
            }
        });
	}
	
	class AppStatusReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // No state is refreshed here, because getView refreshes each visible row's job during
	        // the redraw.
	        mAdapter.notifyDataSetChanged();
	    }
	    
	}
}

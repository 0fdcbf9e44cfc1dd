/*
 * Holds the app-wide list of recommended-app download jobs, indexed by app name, plus the
 * observers to tell when a job changes. The parse methods turn server JSON into AppRecommand
 * records or ready-made jobs. Callers add jobs here. downloadApp and cancelDownload then send
 * AppDownloadService an intent that carries only the app name, and the service fetches the job
 * back through getJob. File locations come from the app name alone: a .tdl file while downloading
 * and an .apk once complete. The install and installed checks both work on that .apk.
 */
package com.brirebex.musicclient.downloadapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.recommend.app.AppRecommand;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDownloadManager
{
	public static final String TAG = "AppDownloadManager";

	/**
	 * Created on the first getInstance call and never reset afterwards.
	 */
	private static AppDownloadManager instance;
	private ArrayList<AppDownlaodJob> mAppJobs;
	/**
	 * Holds the same jobs as mAppJobs, keyed by app name, which is the name the service receives
	 * in its intent extras.
	 */
	private HashMap<String, AppDownlaodJob> mHashJobs;
	private ArrayList<AppDownloadObserver> mObservers;
	/**
	 * A single worker thread handed out by getThreadPool, so tasks submitted to it run one at a
	 * time in submission order.
	 */
	private ExecutorService mSingleThreadExecutor;

	private AppDownloadManager()
	{
		mAppJobs = new ArrayList<AppDownlaodJob>();
		mHashJobs = new HashMap<String, AppDownlaodJob>();
		mObservers = new ArrayList<AppDownloadObserver>();
		mSingleThreadExecutor = Executors.newSingleThreadExecutor();
	}

	public static AppDownloadManager getInstance()
	{
		if (instance == null)
			instance = new AppDownloadManager();
		return instance;
	}

	public ExecutorService getThreadPool()
	{
		return mSingleThreadExecutor;
	}

	public void registerObserver(AppDownloadObserver obsv)
	{
		mObservers.add(obsv);
	}

	public void unregisterObserver(AppDownloadObserver obsv)
	{
		mObservers.remove(obsv);
	}

	public void notifyObserver(AppDownlaodJob job)
	{
		// Calls each observer in registration order with the changed job; with no observers
		// registered this does nothing.
		for (int i = 0, size = mObservers.size(); i < size; i++)
			mObservers.get(i).onAppDownloadStateChanged(job);
	}

	public void addJobs(ArrayList<AppDownlaodJob> jobs)
	{
		for (AppDownlaodJob job : jobs)
			addJob(job);
	}

	public void addJob(AppDownlaodJob job)
	{
		// A job already held (compared with equals) is skipped, so adding it twice keeps a single
		// list entry; the map key is the app name that getJob later looks up.
		if (!mHashJobs.containsValue(job))
		{
			mAppJobs.add(job);
			mHashJobs.put(job.getAppRecommand().getName(), job);
		}
	}

	public ArrayList<AppDownlaodJob> getJobs()
	{
		// Returns the live list itself, so changes made by the caller change the manager's own job
		// list.
		return mAppJobs;
	}

	public AppDownlaodJob getJob(String name)
	{
		return mHashJobs.get(name);
	}

	public static String getAppDownloadedPath(String name)
	{
		// For the name "Foo" this gives the app folder under external storage plus "Foo.apk".
		// getAppDownloadingPath gives "Foo.tdl" in the same folder, and the task renames that file
		// to this path when it finishes.
		return new StringBuilder(getAppDownloadDir()).append(name).append(".apk").toString();
	}

	public static String getAppDownloadingPath(String name)
	{
		return new StringBuilder(getAppDownloadDir()).append(name).append(".tdl").toString();
	}

	public static String getAppDownloadDir()
	{
		return new StringBuilder(Environment.getExternalStorageDirectory().getPath())
				.append("/Doreso/app/").toString();
	}

	public static ArrayList<AppRecommand> parseAppRecommand(String result)
	{
		// Null or empty input gives an empty list, and a missing key gives an empty string. The
		// link is read from down_url, falling back to download_url. A malformed entry stops the
		// parse, but the records already built are kept and returned.
		ArrayList<AppRecommand> apps = new ArrayList<AppRecommand>();
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray jsonarray = new JSONArray(result);
				int count = jsonarray.length();
				for (int i = 0; i < count; i++) {
					JSONObject json = jsonarray.getJSONObject(i);
					AppRecommand app = new AppRecommand();
					app.setName(json.optString("app_name"));
					app.setDownload(json.optString("down_url", json.optString("download_url")));
					app.setIcon(json.optString("pic_url"));
					app.setDesc(json.optString("pic_desc"));
					app.setPic1(json.optString("pic_url_1"));
					app.setPic2(json.optString("pic_url_2"));
					app.setPic3(json.optString("pic_url_3"));
					app.setPackage(json.optString("package_name"));
					app.setSize(json.optString("app_size"));
					apps.add(app);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return apps;
	}

	public static ArrayList<AppDownlaodJob> parseAppDownlaodJob(Context context, String result)
	{
		// Uses the same field mapping as parseAppRecommand but wraps each record in a new job
		// bound to the context; the jobs returned are not yet added to the manager.
		ArrayList<AppDownlaodJob> jobs = new ArrayList<AppDownlaodJob>();
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray jsonarray = new JSONArray(result);
				int count = jsonarray.length();
				for (int i = 0; i < count; i++) {
					JSONObject json = jsonarray.getJSONObject(i);
					AppRecommand app = new AppRecommand();
					app.setName(json.optString("app_name"));
					app.setDownload(json.optString("down_url", json.optString("download_url")));
					app.setIcon(json.optString("pic_url"));
					app.setDesc(json.optString("pic_desc"));
					app.setPic1(json.optString("pic_url_1"));
					app.setPic2(json.optString("pic_url_2"));
					app.setPic3(json.optString("pic_url_3"));
					app.setPackage(json.optString("package_name"));
					app.setSize(json.optString("app_size"));
					AppDownlaodJob job = new AppDownlaodJob(context, app);
					jobs.add(job);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jobs;
	}

	public static void installApp(Context context, String name)
	{
		// Opens the system package installer on the finished .apk. Unlike the service's install
		// intent, no FLAG_ACTIVITY_NEW_TASK is set here, so pass an activity context.
		Uri uri = Uri.fromFile(new File(getAppDownloadedPath(name)));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void downloadApp(Context context, String name)
	{
		// The service resolves the name through getJob, so the job must already have been added
		// here; otherwise the request is ignored.
		Intent intent = new Intent(context, AppDownloadService.class);
		intent.setAction(AppDownloadService.ACTION_ADD_TO_DOWNLOAD);
		intent.putExtra("appname", name);
		context.startService(intent);

		// A fire-and-forget request: both handlers are empty, so its outcome never affects the
		// download.
		RequestParams params = new RequestParams();
		params.put("app", name);
		MRadarRestClient.get("http://music.service.example/apptest/download/rdc", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});

		// report the download to the statistics counter
		RequestParams countParams = new RequestParams();
		countParams.put("type", "download");
		countParams.put("name", name);
		MRadarRestClient.get("http://app.service.example/app/count_down/count", countParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	public static void cancelDownload(Context context, String name)
	{
		Intent intent = new Intent(context, AppDownloadService.class);
		intent.setAction(AppDownloadService.ACTION_CANCEL_DOWNLOAD);
		intent.putExtra("appname", name);
		context.startService(intent);
	}

	public static boolean isApkDownloaded(String name)
	{
		// Looks only for the finished .apk; a partial .tdl file doesn't count, and any error while
		// checking gives false.
		boolean re = false;
		try {
			File file = new File(AppDownloadManager.getAppDownloadedPath(name));
			if (file.exists()) {
				re = true;
			}
		} catch (Exception e) {
		}

		return re;
	}

	public static boolean isAppInstalled(Context context, String name)
	{
		// Reads the package name out of the downloaded .apk, then asks the package manager whether
		// that package is installed. The result is false when the .apk is missing or unreadable
		// (null info) or the package isn't installed.
		PackageManager pm = context.getPackageManager();
		String path = getAppDownloadedPath(name);
		boolean re = false;
		try {
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				String packageName = appInfo.packageName;
				// throws NameNotFoundException when the package isn't installed
				pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
				re = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return re;
	}
}

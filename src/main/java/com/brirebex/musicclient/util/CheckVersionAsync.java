/*
 * Checks the server for a newer app version and, when one is found, offers it in a dialog that
 * either queues a download of the new package or records the refusal. The constructor reads the
 * installed version name, and getData sends the request and gates the dialog on compareVersion and
 * isUpdata. isUpdata and savaNoUpdata share one private preferences file holding the last declined
 * version and a flag, so a declined version is not offered again until a newer one appears.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.downloadapp.AppDownlaodJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.recommend.app.AppRecommand;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.MyDialog.TVOnClickListener;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionAsync {

	private static final String VERSION = "version";

	private static final String VERSIONNAME = "versionname";

	private static final String VERSIONUPDATA = "versionupdata";

	private Context context;

	private MyDialog dialog;

	private String versionName;

	public CheckVersionAsync(Context context) {
		this.context = context;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo;

			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// An empty name makes getData skip the check entirely.
			versionName = "";
		}
	}

	public void getData() {
		// With no network nothing is requested and no dialog appears.
		if (NetUtil.isNetworkEnable(context)) {
			RequestParams param = new RequestParams();
			// Only the Google Play package sends the extra app parameter; other builds send an
			// empty parameter set.
			if (context.getPackageName().equals("com.brirebex.musicclient.googleplay")) {
				param.add("app", "android_doreso_gp");
			}
			MRadarRestClient.get("https://music.vendor.example/musicData/getVersion.php", param, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// A reply missing versionName, versionInfo or url throws JSONException and
					// ends in the catch below with no dialog.
					try {
						if (!TextUtils.isEmpty(versionName)) {

							final String versionName_last = response.getString("versionName");
							final String versionInfo = response.getString("versionInfo");
							final String url = response.getString("url");
							// Example: installed 1.2 against server 1.10 compares as 2 - 10, which
							// is negative, so the dialog is offered unless that version was
							// declined.
							if (compareVersion(versionName, versionName_last) < 0 && isUpdata(context, versionName_last)) {
								// The dialog is built once per instance and reused by later calls
								// to getData.
								if (dialog == null) {
									dialog = new MyDialog(context, R.style.TransparentDialog);
									dialog.setMsgLocation();
									dialog.setMsg(versionInfo);
									dialog.setSureText(MRadarUtil.getString(context, R.string.update));
									dialog.setCancelText(MRadarUtil.getString(context, R.string.cancel));
									dialog.setListener(new TVOnClickListener() {

										@Override
										public void onSureListener() {
											AppRecommand recommand = new AppRecommand();
											recommand.setDownload(url);
											recommand.setName(MRadarUtil.getString(context, R.string.app_name));
											recommand.setPackage("com.brirebex.musicclient");
											AppDownlaodJob job = new AppDownlaodJob(context, recommand);
											AppDownloadManager.getInstance().addJob(job);
											AppDownloadManager.downloadApp(context, recommand.getName());
											dialog.dismiss();
										}

										@Override
										public void onCancelListener() {
											// Remembers the refused version so that isUpdata
											// suppresses it on later checks.
											savaNoUpdata(context, versionName_last);
											dialog.dismiss();
										}
									});
								}
								dialog.show();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});
		}
	}

	private boolean isUpdata(Context context, String v_name) {
		boolean flag = true;
		SharedPreferences preferences = context.getSharedPreferences(VERSION, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Only savaNoUpdata sets this flag, so with no refusal recorded the check always passes.
		boolean isupdata = preferences.getBoolean(VERSIONUPDATA, false);
		if (isupdata) {
			String name = preferences.getString(VERSIONNAME, "");
			// Example: if 2.1 was declined and the server reports 2.2, the result is negative, so
			// the refusal is cleared and the dialog returns; if the server still reports 2.1, the
			// result is 0 and the offer stays suppressed.
			if (compareVersion(name, v_name) < 0) {
				editor.putBoolean(VERSIONUPDATA, false);
				editor.putString(VERSIONNAME, "");
				editor.commit();
			} else {
				flag = false;
			}
		}

		return flag;
	}

	/** Compares dotted versions part by part, numeric parts as numbers: negative when a is older. */
	private static int compareVersion(String a, String b) {
		// Splits on a literal dot; the shorter list is padded with "0", so 1.2 and 1.2.0 compare
		// equal.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Parts of up to nine digits compare numerically, which keeps the int subtraction from
			// overflowing; any other part compares as text.
			int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}") ? Integer.parseInt(p) - Integer.parseInt(q) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private void savaNoUpdata(Context context, String versionName) {
		SharedPreferences preferences = context.getSharedPreferences(VERSION, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(VERSIONNAME, versionName);
		editor.putBoolean(VERSIONUPDATA, true);
		// commit writes synchronously, so the refusal is stored before the dialog closes.
		editor.commit();
	}
}

/*
 * Lets the user add a comment to a track and post it to the app's feed service, then optionally
 * re-share it to one of several social platforms through ShareSDK. toActivity passes the track and
 * two feed ids in the Intent, and onCreate reads them back. Picking a platform radio button saves
 * the album art to a file once, records a platform code in checked, and starts authorization if
 * needed. Pressing done calls share(), whose response callback finishes the screen and then calls
 * share_out(), which uses checked and path to post to the chosen platform.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.Wechat;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for comment text changes, the done button, both platform radio groups
 * and ShareSDK authorization results.
 */
public class ActivityFoward extends ActivityBase implements TextWatcher,
		View.OnClickListener,RadioGroup.OnCheckedChangeListener,PlatformActionListener {
	private DoresoMusicTrack track;
	private EditText mEditText;
	private ImageView mIvDone;
	private TextView mTvCapcityLeft;
	/**
	 * Used only to show how many characters are left; nothing here stops the user from typing more
	 * or blocks sending.
	 */
	private int mMaxCapcity = 140;
	private RadioGroup rg_ch,rg_en;
	private ImageView iv_album;
	private TextView tv_title,tv_artist;
	private ProgressDialog progress;
	private String path;
	/**
	 * Platform code set in onCheckedChanged and read by share_out: 1 Sina Weibo, 4 WeChat, 7
	 * QZone, 8 Facebook, 9 Twitter, and 0 until a choice is made.
	 */
	private int checked;
	private String ffid = "";
	private String pfid;
	/**
	 * Read only from Intent extras; toActivity does not set "position" or "type", so both stay -1
	 * when the screen is opened through it.
	 */
	private int position = -1;
	private int type = -1;
	/**
	 * An ffid of "0" is replaced by pfid before it is stored, so ffid "0" with pfid "42" sends
	 * "42" as both ids.
	 */
	public static void toActivity(Context context, DoresoMusicTrack track,
			String ffid, String pfid) {
		if (ffid.equals("0")){
			ffid=pfid;
		}
		Intent intent = new Intent(context, ActivityFoward.class);
		intent.putExtra("toshare", track);
		intent.putExtra("toshareffid", ffid);
		intent.putExtra("tosharepfid", pfid);
		context.startActivity(intent);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foward);
		ffid = getIntent().getStringExtra("toshareffid");
		pfid = getIntent().getStringExtra("tosharepfid");
		track = (DoresoMusicTrack) getIntent().getParcelableExtra("toshare");
		position=getIntent().getIntExtra("position", -1);
		type=getIntent().getIntExtra("type", -1);
		initView();
	}

	private void initView() {
		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		mIvDone = (ImageView) findViewById(R.id.done);
		mIvDone.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.content);
		mEditText.addTextChangedListener(this);
		mTvCapcityLeft = (TextView) findViewById(R.id.word_left);
		refreshCapcityLeft();
		rg_ch=(RadioGroup) findViewById(R.id.rg_ch);
		rg_ch.setOnCheckedChangeListener(this);
		rg_en=(RadioGroup) findViewById(R.id.rg_en);
		rg_en.setOnCheckedChangeListener(this);
		// Only one of the two radio groups is shown, chosen by MRadarUtil.isCH, so the user sees
		// either the Chinese or the international set of platforms.
		if (MRadarUtil.isCH(getApplicationContext())){
			rg_ch.setVisibility(View.VISIBLE);
			rg_en.setVisibility(View.GONE);
		}
		else {
			rg_ch.setVisibility(View.GONE);
			rg_en.setVisibility(View.VISIBLE);
		}
		iv_album=(ImageView) findViewById(R.id.iv_album);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_artist=(TextView) findViewById(R.id.tv_artist);
		// The album image is fetched by the track's md5; onCheckedChanged later looks up the same
		// URL in the bitmap cache to get the image it saves.
		AppMRadar.getInstance().getFinalBitmap().display(iv_album, "http://music.radarapp.example/apptest/image/album?size=mid&md5="+track.getMd5());
		tv_title.setText(track.getName());
		tv_artist.setText(track.getArtist());
		progress = new ProgressDialog(ActivityFoward.this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(),R.string.loading));
		progress.setCancelable(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		refreshCapcityLeft();
	}

	/**
	 * Shows 140 minus the current length, so it goes negative past the limit: 150 characters shows
	 * -10.
	 */
	private void refreshCapcityLeft() {
		mTvCapcityLeft.setText(String.valueOf(mMaxCapcity
				- mEditText.getText().length()));
	}

	/**
	 * Posts the feed entry to the server and shows the progress dialog, which onFinish dismisses
	 * whether the request succeeds or fails.
	 */
	private void share() {
		progress.show();
		RequestParams postparams=new RequestParams();
		JSONObject obj=new JSONObject();
		try {
			obj.put("md5sum", track.getMd5());
			// The comment is sent as UTF-8 bytes in Base64 with no line breaks; if encoding
			// throws, the exception is only printed and "comment" is left out of the feed object.
			obj.put("comment", Base64.encodeToString(mEditText.getText().toString().getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The feed JSON, both feed ids and the user id go in postparams, while token and type go
		// in the separate params object; both are handed to MRadarRestClient.post.
		postparams.add("feed", obj.toString());
		postparams.add("ffid", String.valueOf(ffid));
		postparams.add("pfid", String.valueOf(pfid));
		postparams.add("uid", MRadar.Login.UID);
		RequestParams params=new RequestParams();
		params.add("token", MRadar.Login.TOKEN);
		params.add("type", "0001");
		MRadarRestClient.post("http://music.radarapp.example/apptest/sns/feed/add_feed", params, postparams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("result", "result:"+response.toString()+"/////////////");
				// If the login check on the response fails, no toast is shown and the screen stays
				// open, yet share_out below still runs.
				if (MRadarUtil.LoginUtil.checkLogin(ActivityFoward.this, response)){
					if (JSONLogin.isSuccess(response.toString())) {
						MRadarUtil.show(getApplicationContext(), R.string.forward_share_success);
						MRadarUtil.CountUtil.sendCountSongUpdata("share",track.getMd5());
						// The saved action code tells the two cases apart: 11 when ffid is empty,
						// 12 when a forward id is present.
						if (TextUtils.isEmpty(ffid)) {
							MRadarUtil.Action.saveAction(ActivityFoward.this, 11,track.getMd5());
						} else {
							MRadarUtil.Action.saveAction(ActivityFoward.this, 12,track.getMd5());
						}
						// A result is set only when a list position came in the Intent; the caller
						// gets the position back, with type used as the result code.
						if (position!=-1){
							Intent i=new Intent();
							i.putExtra("position", position);
							setResult(type, i);
						}
						ActivityFoward.this.finish();
					}
					else {
						MRadarUtil.show(getApplicationContext(), R.string.forward_share_fail);
					}
				}
				// Runs after finish() and whatever the server answered, so the platform share goes
				// out even when the feed post failed.
				share_out();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
									  JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("onSuccess", "onSuccess:"+response.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
									  String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				Logger.e("onSuccess", "onSuccess:"+responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
									  String responseString, Throwable throwable) {
				Logger.e("result fail", responseString);
				super.onFailure(statusCode, headers, responseString, throwable);
				MRadarUtil.show(getApplicationContext(), R.string.forward_share_fail);
				// A failed request still triggers the platform share, after the failure toast.
				share_out();
			}

			@Override
			public void onFinish() {
				progress.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			share();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shares to the platform recorded in checked; WeChat (4) and no choice (0) fall to default and
	 * share nothing here.
	 */
	private void share_out(){
		String content=mEditText.getText().toString();
		if (TextUtils.isEmpty(content)){
			// With an empty comment the share_text template is used, with "$" replaced by the
			// artist and "%" by the song name.
			content=MRadarUtil.getString(getApplicationContext(), R.string.share_text).replace("$", track.getArtist()).replace("%", track.getName());
		}
		switch (checked) {
		case 1:
			Platform sina = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
			SinaWeibo.ShareParams sina_sp = new SinaWeibo.ShareParams();
			sina_sp.text = content;
			sina_sp.imagePath = path; 
			sina.setPlatformActionListener(listener);
			sina.share(sina_sp);
			break;
		// QZone shares the album image by URL, while the Sina, Facebook and Twitter cases use the
		// local file saved in path.
		case 7:
			QZone.ShareParams qzon_sp = new QZone.ShareParams();
			qzon_sp.title = track.getName();
			qzon_sp.titleUrl = "http://www.radarapp.example";
			qzon_sp.comment = "";
			qzon_sp.site = "音乐雷达";
			qzon_sp.siteUrl = "http://www.radarapp.example";
			qzon_sp.text = track.getArtist();
			qzon_sp.imageUrl = "http://music.radarapp.example/apptest/image/album?size=mid&md5=" + track.getMd5();
			Platform qzon = ShareSDK.getPlatform(getApplicationContext(), QZone.NAME);
			qzon.setPlatformActionListener(listener);
			qzon.share(qzon_sp);
			break;
		case 8:
			Platform plat = ShareSDK.getPlatform(getApplicationContext(), Facebook.NAME);
			plat.setPlatformActionListener(this);
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setImagePath(path);
			sp.text=track.getName() + "\n" + track.getArtist();
			plat.share(sp);
			break;
		case 9:
			Platform plat1 = ShareSDK.getPlatform(getApplicationContext(), Twitter.NAME);
			plat1.setPlatformActionListener(this);
			Platform.ShareParams sp1 = new Platform.ShareParams();
			sp1.setImagePath(path);
			sp1.text=track.getName() + "\n" + track.getArtist() + "\nMusic Radar";
			plat1.share(sp1);
			break;
		default:
			break;
		}
	}
	/**
	 * Used for share calls; it only logs the outcome, so share success or failure reaches the user
	 * only through the platform itself.
	 */
	private PlatformActionListener listener=new PlatformActionListener() {
		
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Logger.e("onError", "onError");
		}
		
		@Override
		public void onComplete(Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			Logger.e("oncomplete", "oncomplete");
		}
		
		@Override
		public void onCancel(Platform arg0, int arg1) {
			Logger.e("onCancel", "onCancel");
		}
	};

	/**
	 * Runs for either radio group; each choice sets checked and, for the platforms that need it,
	 * starts authorization before the user presses done.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The album image is saved only on the first choice, and later choices reuse the same
		// path.
		if (TextUtils.isEmpty(path)) {
			Bitmap bm = AppMRadar
					.getInstance()
					.getFinalBitmap()
					.getBitmapFromCache(
							"http://music.radarapp.example/apptest/image/album?size=mid&md5=" + track.getMd5());
			// Falls back to the bundled placeholder album drawable when the cover is not cached
			// yet.
			if (bm == null) {
				bm = ((BitmapDrawable) AppMRadar.getInstance().getDrawable(R.drawable.history_item_img_ablum)).getBitmap();
			}
			path = MRadarUtil.savaBmp("share",bm);
		}
		switch (checkedId) {
		case R.id.sina:
			checked=1;
			Platform sina =ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
			sina.setPlatformActionListener(this);
			// Authorization starts only if the stored session is not valid, and its result comes
			// back to this activity's onComplete, onError or onCancel.
			if (!sina.isValid()){
				sina.authorize();
			}
			break;
		case R.id.qq:
			checked=7;
			Platform qzon =ShareSDK.getPlatform(getApplicationContext(), QZone.NAME);
			qzon.setPlatformActionListener(this);
			if (!qzon.isValid()){
				qzon.authorize();
			}
			break;
		// WeChat shares at once through the Wechat helper when chosen; share_out has no case for
		// 4, so nothing more is sent after the feed post.
		case R.id.wechat:
			checked=4;
			shareWechat();
			break;
		case R.id.facebook:
			checked=8;
			Platform fb =ShareSDK.getPlatform(getApplicationContext(), Facebook.NAME);
			fb.setPlatformActionListener(this);
			if (!fb.isValid()){
				fb.authorize();
			}
			break;
		case R.id.twitter:
			checked=9;
			Platform twitter =ShareSDK.getPlatform(getApplicationContext(), Twitter.NAME);
			twitter.setPlatformActionListener(this);
			if (!twitter.isValid()){
				twitter.authorize();
			}
			break;
		// This choice shares right away through the Instagram platform with the saved image,
		// without changing checked or waiting for done.
		case R.id.whatsapp:
			Platform instagram=ShareSDK.getPlatform(getApplicationContext(),Instagram.NAME);
			instagram.setPlatformActionListener(listener);
			Platform.ShareParams sp=new Platform.ShareParams();
			sp.imagePath=path;
			sp.text=track.getName() + "\n" + track.getArtist() + "\nMusic Radar";
			instagram.share(sp);
			break;
		default:
			break;
		}
	}
	
	private void shareWechat(){
		Wechat wechat=new Wechat(this);
		wechat.shareWeathat(track);
	}
	

	@Override
	public void onCancel(Platform arg0, int arg1) {
	}

	/**
	 * Only logs the platform and returned data; the switch has no cases, so a finished
	 * authorization changes no state here.
	 */
	@Override
	public void onComplete(Platform platform, int arg1,
			HashMap<String, Object> arg2) {
		Logger.e("platform", platform.getName() + platform.getId());
		Logger.e("arg2", arg2.toString());
		switch (platform.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
	}

	/**
	 * Creates the dialog only when none exists; onCreate has already built one through initView.
	 */
	private void showDialog() {
		if (progress == null) {
			progress = new ProgressDialog(ActivityFoward.this);
			progress.setMessage(getResources().getString(R.string.loading));
		}
		progress.show();
	}

	private void hideDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}
	/**
	 * 获取当前经纬度
	 */
	public static String getAddress(final Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);// 获取全局地址定位服务
		// 查找到服务信息
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
		criteria.setAltitudeRequired(false); // 查询海拔信息：否
		criteria.setBearingRequired(false); // 查询方位信息：否
		criteria.setCostAllowed(false); // 查询费用信息：否
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
		// With enabledOnly set to true, no enabled provider yields null, which is reported as the
		// -1,-1 pair.
		String provider = locationManager.getBestProvider(criteria, true); // 获取位置提供者
		if (null == provider) {
			return "latlng:-1,-1\r\n";
		} else {
			// Uses the cached last fix without requesting a new one, so a provider with no fix
			// also yields -1,-1.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				double lat = location.getLatitude();
				double llong = location.getLongitude();
				// A fix at latitude 12.5 and longitude 45.25 gives "latlng:12.5,45.25" followed by
				// CRLF.
				return "latlng:" + lat + "," + llong + "\r\n";
			} else {
				return "latlng:-1,-1\r\n";
			}
		}
	}

	/**
	 * A negative precision returns the value unchanged; otherwise p is 10 to the power of
	 * precision, held in an int.
	 */
	public static double roundChange(double value, int precision) {
		if (precision < 0) {
			return value;
		}
		int p = 1;
		for (int i = 0; i < precision; i++) {
			p *= 10;
		}
		// Math.round gives the nearest whole number of 1/p units: 3.14159 with precision 2 becomes
		// 314.159, rounds to 314, and 314 / 100 returns 3.14.
		value = Math.round(value * p);
		return value / p;
	}

}

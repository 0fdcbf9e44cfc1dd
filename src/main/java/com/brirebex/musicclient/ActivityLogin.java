/*
 * Login screen offering email and password login or login through a social platform via ShareSDK,
 * showing the Chinese or the English set of platform buttons depending on MRadarUtil.isCH. A
 * social login first authorizes on the platform; onComplete stores the platform's user data and
 * posts localLogin(1), which sends that identity to the server. Email login calls localLogin(0)
 * directly. Either way, a response accepted by JSONLogin sends the uuid action and closes the
 * screen, while a failure clears the stored login info. onResume also closes the screen once a
 * login uid is present.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.util.PhoneUtil;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class ActivityLogin extends ActivityBase implements View.OnClickListener, PlatformActionListener {
	private LinearLayout linear_ch;
	private LinearLayout linear_en;

	private EditText edit_account;
	private EditText edit_password;

	private Button btn_register;
	private ProgressDialog progress;
	/**
	 * Avatar URL captured in onComplete and sent by localLogin(1) as photourl.
	 */
	private String imgurl;

	public static void toActivity(Context activity) {
		Intent intent = new Intent(activity, ActivityLogin.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// One cancelable dialog is shared by platform authorization and the server request; once a
		// request starts, its message stays on "logging in" for later attempts.
		progress = new ProgressDialog(this);
		progress.setCancelable(true);
		progress.setMessage(MRadarUtil.getString(this, R.string.loading));
		linear_ch = (LinearLayout) findViewById(R.id.linear_ch);
		linear_en = (LinearLayout) findViewById(R.id.linear_en);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		edit_account = (EditText) findViewById(R.id.edit_account);
		edit_password = (EditText) findViewById(R.id.edit_password);

		if (MRadarUtil.isCH(getApplicationContext())) {
			linear_ch.setVisibility(View.VISIBLE);
			linear_en.setVisibility(View.GONE);
			init_ch();
		} else {
			linear_ch.setVisibility(View.GONE);
			linear_en.setVisibility(View.VISIBLE);
			init_en();
		}

		// ShareSDK must be initialised before getPlatformList here and getPlatform in onClick; the
		// loop only logs the configured platforms.
		ShareSDK.initSDK(this);
		Platform[] plats = ShareSDK.getPlatformList(getApplicationContext());
		for (int i = 0; i < plats.length; i++) {
			Platform p = plats[i];
			Logger.e("plats", p.getId() + "\n" + p.getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning here with a stored uid (e.g. after registering) closes the screen instead of
		// asking again.
		if (!TextUtils.isEmpty(MRadar.Login.UID)) {
			finish();
		}
	}

	private void init_ch() {
		findViewById(R.id.btn_sina).setOnClickListener(this);
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_renren).setOnClickListener(this);
	}

	private void init_en() {
		findViewById(R.id.btn_facebook).setOnClickListener(this);
		findViewById(R.id.btn_twitter).setOnClickListener(this);
		findViewById(R.id.btn_whatsapp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Platform plat = null;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_register:
			Intent intent = new Intent(this.getApplicationContext(), ActivityRegister.class);
			startActivity(intent);
			break;
		case R.id.btn_login:
			// The non-short-circuit | evaluates both emptiness checks, and the login is rejected
			// if either field is blank.
			if (TextUtils.isEmpty(edit_password.getText().toString())
					| TextUtils.isEmpty(edit_account.getText().toString())) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_null);
				return;
			}

			// Accounts of 40 or more characters are refused, so 39 is the longest accepted, before
			// the email format check.
			if (edit_account.getText().toString().length() >= 40) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_account_length);
				return;
			}

			if (MRadarUtil.checkEmail(edit_account.getText().toString())) {
				localLogin(0);
			} else {
				MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
			}
			break;
		case R.id.btn_sina:
			// 新浪微博登录
			plat = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
			break;
		case R.id.btn_qq:
			// qq登录
			plat = ShareSDK.getPlatform(getApplicationContext(), QZone.NAME);
			break;
		case R.id.btn_renren:
			// 人人登录
			plat = ShareSDK.getPlatform(getApplicationContext(), Renren.NAME);
			break;
		case R.id.btn_facebook:
			// facebook登录
			plat = ShareSDK.getPlatform(getApplicationContext(), Facebook.NAME);
			break;
		case R.id.btn_twitter:
			// twitter
			plat = ShareSDK.getPlatform(getApplicationContext(), Twitter.NAME);
			break;
		case R.id.btn_whatsapp:
			// instagram
			plat = ShareSDK.getPlatform(getApplicationContext(), Instagram.NAME);
			// This button uses the Instagram platform with single sign-on turned off, so
			// authorization goes through the platform's own login page.
			plat.SSOSetting(false);
			break;
		default:
			break;
		}
		// plat is set only by the social buttons; showUser(null) starts authorization, and the
		// result comes back through onComplete, onError or onCancel.
		if (plat != null) {
			progress.show();
			plat.setPlatformActionListener(this);
			plat.showUser(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Logger.e("oncancel", "oncancel");
		progress.dismiss();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MRadarUtil.show(getApplicationContext(), R.string.login_cancel);
			}
		});
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// 成功
		progress.dismiss();
		Logger.e(
				"onComplete",
				res.size() + "\n" + platform.getDb().getUserName() + "\n"
						+ platform.getDb().getUserGender() + "\n" + platform.getDb().getUserIcon() + "\n"
						+ res.toString());

		// Stores the platform's user data first, because localLogin(1) reads the MRadar.Login
		// values afterwards.
		MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), platform.getDb());
		// QZone's avatar comes from the response map under figureurl_qq_2; every other platform
		// uses the icon in its stored user data.
		if (platform.getName().equals(QZone.NAME)) {
			// qq登录特殊处理
			imgurl = res.get("figureurl_qq_2").toString();
		} else {
			imgurl = platform.getDb().getUserIcon();
		}

		// The platform callback may arrive off the main thread, so the request and its dialog are
		// started on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				localLogin(1);
			}
		});
	}

	@Override
	public void onError(final Platform platform, int action, Throwable t) {
		t.printStackTrace();
		progress.dismiss();
		Logger.e("onError", "onError");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MRadarUtil.show(getApplicationContext(), R.string.login_fail);
				// Drops the platform's stored authorization so the next attempt authorizes again.
				platform.removeAccount();
			}
		});
	}

	/**
	 * type 0 posts the typed email and password; type 1 posts the third-party identity from
	 * MRadar.Login plus a user_info JSON object. Both send the device uuid, and the same handler
	 * deals with the result.
	 */
	private void localLogin(int type) {
		String url = "";
		RequestParams params = new RequestParams();
		params.add("uuid", PhoneUtil.getUserid(getApplicationContext()));
		switch (type) {
		case 0:
			/** 本地账号登录 */
			url = "https://music.service.example/apptest/sns/login/local_login";
			// Both credentials pass through MRadarUtil.encode before being sent.
			params.add("email", MRadarUtil.encode(edit_account.getText().toString()));
			params.add("passwd", MRadarUtil.encode(edit_password.getText().toString()));
			break;
		case 1:
			/** 第三方账号登录 */
			params.add("ouid", MRadar.Login.UID);
			params.add("from", MRadar.Login.SORT);
			JSONObject userInfo = new JSONObject();
			try {
				userInfo.put("photourl", imgurl);
				userInfo.put("nickname", MRadar.Login.NAME);
				userInfo.put("idesc", "");
				userInfo.put("sex", MRadar.Login.GENDER);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add("user_info", userInfo.toString());
			url = "http://music.service.example/apptest/sns/login/extra_login";
			break;
		default:
			break;
		}
		MRadarRestClient.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.login_ing));
				progress.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				progress.dismiss();
				throwable.printStackTrace();
				// A failed request also wipes the login info saved by onComplete, so a
				// half-finished social login does not leave a uid that onResume would treat as
				// logged in.
				MRadarUtil.LoginUtil.clearLoginInfo(getApplicationContext());
				MRadarUtil.show(getApplicationContext(), R.string.login_fail);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				progress.dismiss();
				Logger.e("result", responseString);
				// JSONLogin decides success from the response body; only then is the uuid action
				// sent and the screen closed, otherwise the saved login info is cleared.
				if (JSONLogin.getLoginJson(getApplicationContext(), responseString)) {
					MRadarUtil.Action.sendActionUuid(getApplicationContext());
					finish();
				} else {
					MRadarUtil.show(getApplicationContext(), R.string.login_fail);
					MRadarUtil.LoginUtil.clearLoginInfo(getApplicationContext());
				}
			}
		});
	}
}

/*
 * Collects an email and a password typed twice, checks them on the device, posts them to a
 * registration endpoint and, when the server reports success, logs in at once with the same input.
 * onClick runs the checks and calls register. On status 1, register's callback calls
 * localLogin(0), which reads the still-filled text fields again and, if JSONLogin accepts the
 * reply, opens ActivityLoginInfo and finishes this screen. Both requests share the progress field:
 * each onStart puts a new dialog in it, and that request's callbacks dismiss it.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.util.PhoneUtil;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends ActivityBase implements View.OnClickListener {

	/**
	 * Set in onClick before validation, but localLogin reads the edit texts again instead of these
	 * fields.
	 */
	private String account;
	private String passwd;

	private EditText edit_account;
	private EditText edit_passwd1;
	private EditText edit_passwd2;

	/**
	 * Reassigned by each request's onStart, so the success and failure callbacks dismiss the
	 * dialog opened for their own request.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	private void initView() {
		// The back button uses the onclicklistener field from ActivityBase; only the start button
		// is routed to this class's onClick.
		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		findViewById(R.id.btn_start).setOnClickListener(this);

		edit_account = (EditText) findViewById(R.id.edit_account);
		edit_passwd1 = (EditText) findViewById(R.id.edit_password1);
		edit_passwd2 = (EditText) findViewById(R.id.edit_password2);
	}

	/**
	 * 注册
	 */
	public void register(String account,String password) {
		// The raw account and password are sent as form parameters, while localLogin passes them
		// through MRadarUtil.encode first.
		RequestParams params = new RequestParams();
		params.add("email",account);
		params.add("passwd",password);
		MRadarRestClient.post("https://music.service.example/apptest/sns/register/do_register?type=new", params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progress = ProgressDialog.show(ActivityRegister.this, "",
						MRadarUtil.getString(getApplicationContext(), R.string.loading));
				// Cancelable so the user can close the dialog while the request keeps running.
				progress.setCancelable(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				progress.dismiss();
				try {
					// Logging the body is wrapped so that an exception thrown there still lets the
					// stack trace print and the error message show.
					Logger.e("error",responseString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				throwable.printStackTrace();
				MRadarUtil.show(getApplicationContext(), R.string.register_error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				progress.dismiss();
				Logger.e("result",responseString);
				try {
					// A body that is not JSON, or has no integer "status", ends in the catch and
					// the user sees no message.
					JSONObject json = new JSONObject(responseString);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						MRadarUtil.show(getApplicationContext(), R.string.register_success);
						// localLogin reads credentials from the edit texts, so they must still
						// hold the registered values at this point; only the status 2 branch
						// clears them.
						localLogin(0);
						
						break;
					case 2:
						MRadarUtil.show(getApplicationContext(), R.string.register_exist);
						edit_account.setText("");
						edit_passwd1.setText("");
						edit_passwd2.setText("");
						break;
					default:
						MRadarUtil.show(getApplicationContext(), R.string.register_error);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		});
	}

	@Override
	public void onClick(View v) {
		// Only btn_start is wired to this listener, so that case is the only one handled.
		switch (v.getId()) {
		case R.id.btn_start:
			account = edit_account.getText().toString();
			passwd = edit_passwd1.getText().toString();
			String passwd2 = edit_passwd2.getText().toString();

			// Only the first failing check shows a message. For example, with a valid email and
			// "abc" typed twice, the first two checks pass and the length check fails (3 < 6), so
			// no request is sent. Passwords of 6 to 16 characters inclusive pass. An account of 39
			// characters passes and one of 40 fails.
			if (TextUtils.isEmpty(passwd) || TextUtils.isEmpty(passwd2) || TextUtils.isEmpty(account)) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_null);
			} else if (!passwd.equals(passwd2)) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd);
			} else if ((passwd.length() < 6) || (passwd.length() > 16)) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_length);
			} else if(account.length()>=40){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_account_length);
			} else if (!MRadarUtil.checkEmail(account)) {
				MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
			} else {
				register(account, passwd);
			}
			break;
		}
	}
	
	/**
	 * local登陆或者extra登陆
	 * 
	 * @param which
	 *            0代表local登陆，1代表ectral登陆
	 */
	private void localLogin(int which) {
		// Stays empty if which is neither 0 nor 1, since no case sets it.
		String url = "";
		RequestParams params = new RequestParams();
		// The uuid from PhoneUtil is sent with either kind of login.
		params.add("uuid", PhoneUtil.getUserid(getApplicationContext()));
		switch (which) {
		case 0:
			url = "https://music.service.example/apptest/sns/login/local_login";
			params.add("email", MRadarUtil.encode(edit_account.getText().toString()));
			params.add("passwd", MRadarUtil.encode(edit_passwd1.getText().toString()));
			break;
		case 1:
			// The extra login uses MRadar.Login.UID and SORT instead of the text fields; this
			// class only calls with 0.
			params.add("ouid", MRadar.Login.UID);
			params.add("from", MRadar.Login.SORT);
			url = "https://music.service.example/apptest/sns/login/extra_login";
			break;
		}
		
		MRadarRestClient.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progress = ProgressDialog.show(ActivityRegister.this, "",
						MRadarUtil.getString(getApplicationContext(), R.string.login_ing));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				progress.dismiss();
				Logger.e("errors",responseString);
				throwable.printStackTrace();
				MRadarUtil.show(getApplicationContext(),R.string.login_fail);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				progress.dismiss();
				Logger.e("result",responseString);
				// JSONLogin.getLoginJson decides success from the body. On true, the uuid action
				// is sent, ActivityLoginInfo opens and finish removes the registration screen from
				// the back stack.
				if (JSONLogin.getLoginJson(getApplicationContext(),responseString)) {
					// 发送联网信息
					MRadarUtil.Action.sendActionUuid(getApplicationContext());
					// 登陆成功后，跳到新页面
					Intent i = new Intent(getApplicationContext(), ActivityLoginInfo.class);
					startActivity(i);
					finish();
				} else {
					MRadarUtil.show(getApplicationContext(),R.string.login_fail);
				}
			}
		});
	}
}

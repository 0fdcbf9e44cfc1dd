/*
 * Binds an email and password to the logged-in account. onClick validates the three fields locally
 * and only then calls bind. bind posts the email, password and MRadar.Login.UID, then reacts to
 * the JSON status. The progress dialog is built once in onCreate, shown in onStart and dismissed
 * in onFinish, which the handler runs after success and failure alike.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBindAccount extends ActivityBase implements View.OnClickListener {
	private Button mIvBack;
	private TextView mTvBind;
	private EditText edit_email;
	private EditText edit_password;
	private EditText edit_password1;
	
	private ProgressDialog progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_account);
		mIvBack = (Button) findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(this);
		mTvBind = (TextView) findViewById(R.id.bind);
		mTvBind.setOnClickListener(this);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_password1 = (EditText) findViewById(R.id.edit_password1);
		
		// Built once so that onStart and onFinish of any request share the same dialog.
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		progress.setCancelable(true);
	}
	
	private void bind(){
		RequestParams params = new RequestParams();
		params.add("email", edit_email.getText().toString());
		// Only the first password is sent; edit_password1 serves just as the confirmation checked
		// in onClick.
		params.add("passwd", edit_password.getText().toString());
		params.add("uid", MRadar.Login.UID);
		MRadarRestClient.post("https://music.api.example/apptest/sns/register/do_register?type=bind", params, new JsonHttpResponseHandler(){

			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("onsuccess", response.toString());
				try {
					// Status 1 shows dosuccess and closes the screen. Status 2 shows
					// register_exist and clears all three fields so they can be typed again. Any
					// other value shows more_bind_fail. A missing status field throws, and the
					// exception is only logged.
					int status = response.getInt("status");
					switch (status) {
					case 1:
						MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
						finish();
						break;
					case 2:
						MRadarUtil.show(getApplicationContext(), R.string.register_exist);
						edit_email.setText("");
						edit_password.setText("");
						edit_password1.setText("");
						break;
					default:
						MRadarUtil.show(getApplicationContext(), R.string.more_bind_fail);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A failure with a plain-text body shows dofail to the user.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				MRadarUtil.show(getApplicationContext(), R.string.dofail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A failure with a JSON body is only logged and shows no message.
				Logger.e("onsuccess", String.valueOf(errorResponse));
			}
			
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.bind:
			String account = edit_email.getText().toString();
			String passwd = edit_password.getText().toString();
			String passwd1 = edit_password1.getText().toString();
			// Checks run in order and stop at the first failure: an empty field, password length
			// outside 5 to 16, a mismatch with the confirmation, an account of 40 or more
			// characters, then email format. For example, a 4-character password fails on length
			// even when both entries match.
			if(TextUtils.isEmpty(passwd)||TextUtils.isEmpty(account)||TextUtils.isEmpty(passwd1)){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_null);
			}else if(passwd.length()<5||passwd.length()>16){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_length);
			}else if(!passwd.equals(passwd1)){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd);
			}else if(account.length() >= 40){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_account_length);
			}else if(MRadarUtil.checkEmail(account)){
				bind();
			}else{
				MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
			}
			break;
		default:
			break;
		}
	}
}

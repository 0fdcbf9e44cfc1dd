/*
 * Sends the user's feedback text and optional contact to a statistics endpoint, along with the app
 * version, device id, a code derived from it and the device model. submit runs only when the
 * network is up and the trimmed text is not empty. A modal spinner covers the request. Success
 * closes the screen, and failure keeps it open with the text still in place.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.PhoneUtil;

import org.apache.http.Header;

public class ActivityFeedback extends ActivityBase implements View.OnClickListener {
	public static final String TAG = "ActivityFeedback";
	private Context mContext;
	private EditText mEtContent;
	private EditText mEtContact;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_feedback);
		mEtContent = (EditText) findViewById(R.id.content);
		mEtContact = (EditText) findViewById(R.id.contact);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}

	private void submit() {
		if (!NetUtil.isNetworkEnable(mContext)) {
			Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
		} else {
			String content = mEtContent.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				MRadarUtil.show(getApplicationContext(), R.string.more_feedback_invalid_content);
			} else {
				// The dialog is made once and reused, and it cannot be cancelled, so the user
				// waits for the reply.
				if (mDialog == null) {
					mDialog = new ProgressDialog(mContext);
					mDialog.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading_feedback));
					mDialog.setCancelable(false);
				}
				mDialog.show();
				// Each run of whitespace becomes one comma, so "a  b\nc" is sent as "a,b,c".
				content = content.replaceAll("\\s+|\r|\n", ",");
				// If the package lookup fails, the version is sent as an empty string.
				String version = "";
				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String uuid = PhoneUtil.getUserid(mContext);
				int xcode = MRadarUtil.getXcode(uuid);

				// The contact is not trimmed first, so " 123" is sent as ",123".
				String contact = mEtContact.getText().toString().replaceAll("\\s+|\r|\n", ",");

				RequestParams params = new RequestParams();
				params.put("uuid", uuid);
				params.put("versionId", version);
				params.put("feedbackInfo", content);
				params.put("phone", contact);
				params.put("xcode", String.valueOf(xcode));
				// Spaces in the model name become underscores, so "Model X 1" is sent as
				// "Model_X_1".
				params.put("phone_type", Build.MODEL.replaceAll(" ", "_"));

				// The request is a GET with all fields in the query string. The body of the reply
				// is ignored, and only success or failure is used.
				MRadarRestClient.get("http://api.app.example/statistic/feedback.php", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						mDialog.dismiss();
						Toast.makeText(mContext, R.string.more_feedback_success, Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						mDialog.dismiss();
						Toast.makeText(mContext, R.string.more_feedback_fail, Toast.LENGTH_SHORT).show();
					}
				});

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.submit:
			submit();
			break;
		}
	}
}

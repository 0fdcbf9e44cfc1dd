/*
 * Lets the signed-in user edit the profile and send it to the server. onCreate fills the form from
 * MRadar.Login and builds the tag grid from a string array. A tap on the avatar opens
 * PopupWindowPhoto, and the chosen picture comes back through onActivityResult, goes to the crop
 * screen, and once cropped is read from ICON_PATH, which sets isIconChanged. save() checks the
 * nickname, posts the fields with the token, and on status 1 stores the server's answer and closes
 * the page.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterLogininfoTypeTotal;
import com.brirebex.musicclient.api.LoginInfoTag;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.PopupWindowPhoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The logged-in user's profile: avatar, nickname, signature, gender and music tags, saved to the
 * server and then to MRadar.Login.
 */
public class ActivityLoginInfo extends ActivityBase implements View.OnClickListener {
	public static final String TAG = "ActivityLoginInfo";
	private static final String URL_SAVE = "http://api.example/apptest/sns/user/set_display_info";
	/** Where the cropped avatar is written. */
	private static final String ICON_PATH = MRadar.SDPath.SDPATH_DORESO_CACHE + "icon.jpg";

	private FloatImageView iv_icon;
	private EditText edit_name, edit_sign;
	private RadioGroup rg_gender;
	private TextView tv_num;
	private AdapterLogininfoTypeTotal adapter;
	/**
	 * Set only after a cropped avatar was decoded, so save() attaches ICON_PATH only when a new
	 * picture was picked on this page; a file left there from before is never sent otherwise.
	 */
	private boolean isIconChanged;

	public static void toActivityLoginInfo(Context context) {
		context.startActivity(new Intent(context, ActivityLoginInfo.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logininfo);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		iv_icon = (FloatImageView) findViewById(R.id.icon);
		iv_icon.setOnClickListener(this);
		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_sign = (EditText) findViewById(R.id.edit_sign);
		rg_gender = (RadioGroup) findViewById(R.id.rg_gender);
		tv_num = (TextView) findViewById(R.id.tv_num);

		edit_name.setText(MRadar.Login.NAME);
		edit_sign.setText(MRadar.Login.IDESC);
		// Gender 1 shows female and any other value shows male; save() writes back "1" or "0", so
		// any other stored value becomes "0" once the profile is saved.
		rg_gender.check(MRadar.Login.GENDER == 1 ? R.id.rb_female : R.id.rb_male);
		if (!TextUtils.isEmpty(MRadarUtil.LoginUtil.getIconUrl())) {
			AppMRadar.getInstance().getFinalBitmap().display(iv_icon, MRadarUtil.LoginUtil.getIconUrl());
		}

		List<LoginInfoTag> tags = new ArrayList<LoginInfoTag>();
		for (String name : getResources().getStringArray(R.array.logininfo_tags)) {
			tags.add(new LoginInfoTag(name));
		}
		adapter = new AdapterLogininfoTypeTotal(mContext, tags);
		adapter.setListener(new AdapterLogininfoTypeTotal.TextCheckListener() {
			@Override
			public void checkChange(int count) {
				// The adapter passes the current count, e.g. 3 fills the logininfo_tag_num text
				// with 3.
				tv_num.setText(getString(R.string.logininfo_tag_num, count));
			}
		});
		((GridView) findViewById(R.id.gridview)).setAdapter(adapter);
		InfoUtils.saveLoginInfoTips(mContext);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.icon:
			new PopupWindowPhoto(this, findViewById(R.id.view_shader), ICON_PATH).show();
			break;
		case R.id.done:
			save();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the picker or the crop returns here, leaving both the avatar and
		// isIconChanged as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case PopupWindowPhoto.PHOTO:
			// A gallery pick carries a Uri; the camera branch builds a file Uri instead, and when
			// the save fails uri stays null so no crop starts.
			Uri uri = data.getData();
			if (uri == null) {
				// the camera hands its picture over as a bitmap
				String path = MRadarUtil.savaBmp("icon", (Bitmap) data.getExtras().get("data"));
				uri = TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
			}
			if (uri != null) {
				crop(uri);
			}
			break;
		case PopupWindowPhoto.CROP:
			// The crop screen wrote its result to the file, not into data, so the bitmap is read
			// back from ICON_PATH; a failed decode keeps the old avatar and leaves the flag
			// unchanged.
			Bitmap bitmap = BitmapFactory.decodeFile(ICON_PATH);
			if (bitmap != null) {
				iv_icon.setImageBitmap(bitmap);
				isIconChanged = true;
			}
			break;
		}
	}

	/**
	 * A square crop of the picture, written to ICON_PATH.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		// With return-data false the picture is not passed back in the Intent but written as JPEG
		// to the EXTRA_OUTPUT file, which the CROP branch then decodes.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ICON_PATH)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PopupWindowPhoto.CROP);
	}

	private void save() {
		// Trimmed, so a nickname of only spaces counts as empty and nothing is sent.
		String name = edit_name.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			MRadarUtil.show(mContext, R.string.logininfo_name_null);
			return;
		}
		StringBuilder tags = new StringBuilder();
		for (LoginInfoTag tag : adapter.getList()) {
			// The comma goes only between names, e.g. "rock" then "jazz" gives "rock,jazz"; an
			// empty list sends "".
			tags.append(tags.length() > 0 ? "," : "").append(tag.getTag_name());
		}
		RequestParams params = new RequestParams();
		// The token goes in the first parameter set and the profile fields in the second; both are
		// handed to MRadarRestClient.post.
		params.put("token", MRadar.Login.TOKEN);
		RequestParams postparams = new RequestParams();
		postparams.put("uid", MRadar.Login.UID);
		postparams.put("nickname", name);
		postparams.put("idesc", edit_sign.getText().toString());
		postparams.put("sex", rg_gender.getCheckedRadioButtonId() == R.id.rb_female ? "1" : "0");
		postparams.put("tag", tags.toString());
		if (isIconChanged) {
			try {
				postparams.put("icon", new File(ICON_PATH));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// The dialog is indeterminate and cannot be cancelled, so the user waits until onFinish
		// dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", getString(R.string.loading), true, false);
		MRadarRestClient.post(URL_SAVE, params, postparams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e(TAG, "onSuccess = " + response.toString());
				int status = response.optInt("status");
				// status is read with optInt, so an answer without it reads as 0 and goes to
				// checkLogin.
				if (status == 0) {
					MRadarUtil.LoginUtil.checkLogin(mContext, response);
				} else if (status == 1) {
					// the answer holds the profile as the server now has it
					MRadarUtil.LoginUtil.saveLoginInfo(mContext, response.toString());
					MRadarUtil.show(mContext, R.string.dosuccess);
					finish();
				} else {
					MRadarUtil.show(mContext, R.string.dofail);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MRadarUtil.show(mContext, R.string.dofail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				MRadarUtil.show(mContext, R.string.dofail);
			}

			@Override
			public void onFinish() {
				// onFinish runs after success and failure alike, so the dialog closes in every
				// case.
				dialog.dismiss();
			}
		});
	}
}

/*
 * Shows the followers of one user, fetched from the server, as a list where each row can open that
 * user's profile or follow or unfollow them. If no one is logged in, the static launcher sends the
 * caller to login; otherwise it passes the target user id and name in the intent. onCreate reads
 * them and calls refresh, which fills the shared mUserList that FanAdapter draws from. A follow or
 * unfollow runs only after a confirm dialog, and on success updateSquareFollowed changes that
 * user's relationship code in place and redraws the list.
 */
package com.brirebex.musicclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFanList extends ActivityBase implements View.OnClickListener {
	public static final String TAG = "ActivityFanList";
	private Context mContext;
	private ListView mListView;
	private FanAdapter mAdapter;
	private TextView tv_title;
	private ProgressDialog progress;
	private String uid;
	private String name;
	private ArrayList<OrmUser> mUserList = new ArrayList<OrmUser>();

	/**
	 * Opens the list only when a login UID exists, because the requests need the login UID and
	 * token; otherwise it opens login and shows a prompt.
	 */
	public static void toActivity(Context context,String uid,String name) {
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			ActivityLogin.toActivity(context);
			MRadarUtil.show(context, R.string.login_login);
		} else {
			Intent intent = new Intent(context, ActivityFanList.class);
			intent.putExtra("obj_uid", uid);
			intent.putExtra("name", name);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_fan_list);
		uid=getIntent().getStringExtra("obj_uid");
		name=getIntent().getStringExtra("name");
		findViewById(R.id.back).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title is replaced only when someone else's list is shown; every "%" in the template
		// becomes the passed name.
		if (!MRadar.Login.UID.equals(uid)) {
			tv_title.setText(MRadarUtil.getString(getApplicationContext(), R.string.common_others_fans).replace("%", name));			
		}
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new FanAdapter();
		mListView.setAdapter(mAdapter);
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		refresh();
	}

	/**
	 * The token goes in the URL parameters and both user ids go in the body. The result is
	 * appended to mUserList without clearing it, and refresh runs only from onCreate.
	 */
	private void refresh() {
		progress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams requestParams = new RequestParams();
		requestParams.put("obj_uid", uid);		
		requestParams.put("uid", MRadar.Login.UID);
		MRadarRestClient.post("https://api.app.example/apptest/sns/user/get_followed_by_list", urlParams, requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						MRadarUtil.LoginUtil.checkLogin(mContext, response);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						// TopicUtil both parses and saves the users; the adapter is told
						// afterwards so the new rows appear.
						List<OrmUser> list = TopicUtil.parseAndSaveUserJSON(response);
						mUserList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
						progress.dismiss();
						Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	class FanAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled. The holder is built once per inflated view and kept as its tag, and
		 * it is also the click listener of the icon and the follow button.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				ViewHolderFan holder = new ViewHolderFan();
				v = LayoutInflater.from(mContext).inflate(R.layout.item_personal_fan, parent, false);
				v.setTag(holder);
				holder.mIcon = (FloatImageView) v.findViewById(R.id.icon);
				holder.mIcon.setOnClickListener(holder);
				holder.mTvName = (TextView) v.findViewById(R.id.name);
				holder.mLayoutFollow = (LinearLayout) v.findViewById(R.id.follow);
				holder.mLayoutFollow.setOnClickListener(holder);
				holder.mIvFollow = (ImageView) v.findViewById(R.id.follow_icon);
				holder.mTvFollow = (TextView) v.findViewById(R.id.follow_text);
			}
			OrmUser user = mUserList.get(position);
			ViewHolderFan holder = (ViewHolderFan) v.getTag();
			// The position is set again on every bind, so a click on a recycled row acts on the
			// user now shown and not the one it first held.
			holder.mPosition = position;
			holder.mTvName.setText(user.getUserName());
			AppMRadar.getInstance().getFinalBitmap().display(holder.mIcon, user.getIconUrl());
			// Every branch sets the background, icon and text, so a recycled row never keeps the
			// look of its old user. Code 1 and code 2 use the gray selector with their own icon
			// and text. Code 3 and any other value, for example 0, use the normal selector with
			// the relationship3 icon and text.
			if (user.getRelationship() == 1) {
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship1);
				holder.mTvFollow.setText(R.string.relationship1);
			} else if (user.getRelationship() == 2) {
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship2);
				holder.mTvFollow.setText(R.string.relationship2);
			} else if (user.getRelationship() == 3) {
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship3);
				holder.mTvFollow.setText(R.string.relationship3);
			} else {
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship3);
				holder.mTvFollow.setText(R.string.relationship3);
			}
			return v;
		}
	}

	/**
	 * Holds one row's views and its current position. It sends icon and follow clicks on to the
	 * activity's handlers.
	 */
	class ViewHolderFan implements View.OnClickListener {

		int mPosition;
		FloatImageView mIcon;
		TextView mTvName;
		LinearLayout mLayoutFollow;
		ImageView mIvFollow;
		TextView mTvFollow;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon:
				onIconClicked(this);
				break;
			case R.id.follow:
				onFollowClicked(this);
				break;
			}
		}
	}

	/**
	 * The user is fetched when the dialog opens, and the yes handler keeps that same object. The
	 * message and the action both depend on isFollowedByMe: a user you already follow gets the
	 * unfollow prompt and defollow, and any other user gets the follow prompt and follow.
	 */
	private void onFollowClicked(ViewHolderFan holder) {
		final OrmUser user = mUserList.get(holder.mPosition);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_personal_fan, null);
		final Dialog dialog = new Dialog(mContext, R.style.TransparentDialog);
		dialog.setContentView(view);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText(user.isFollowedByMe() ? R.string.personal_defollow : R.string.personal_follow);
		TextView no = (TextView) view.findViewById(R.id.left);
		no.setText(R.string.no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView yes = (TextView) view.findViewById(R.id.right);
		yes.setText(R.string.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the request starts, so the progress spinner shown
				// by follow or defollow is the only one on screen.
				dialog.dismiss();
				if (user.isFollowedByMe()) {
					defollow(user);
				} else {
					follow(user);
				}
			}
		});
		dialog.show();
	}

	private void follow(final OrmUser user) {
		progress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams requestParams = new RequestParams();
		requestParams.put("uid", MRadar.Login.UID);
		requestParams.put("obj_uid", String.valueOf(user.getUserID()));
		MRadarRestClient.post("https://api.app.example/apptest/sns/user/follow", urlParams, requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						// Status 0 goes to the login check and status 1 updates the row. For any
						// other status the spinner is hidden and nothing else happens.
						int status = response.optInt("status");
						if (status == 0) {
							MRadarUtil.LoginUtil.checkLogin(ActivityFanList.this, response);
						} else if (status == 1) {
							updateSquareFollowed(user.getUserID());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
						progress.dismiss();
						Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Sends the same parameters as follow to the unfollow endpoint and handles the reply the same
	 * way. Both reach updateSquareFollowed, which decides the new state from the current code
	 * alone.
	 */
	private void defollow(final OrmUser user) {
		progress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams requestParams = new RequestParams();
		requestParams.put("uid", MRadar.Login.UID);
		requestParams.put("obj_uid", String.valueOf(user.getUserID()));
		MRadarRestClient.post("https://api.app.example/apptest/sns/user/unfollow", urlParams, requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						int status = response.optInt("status");
						if (status == 0) {
							MRadarUtil.LoginUtil.checkLogin(ActivityFanList.this, response);
						} else if (status == 1) {
							updateSquareFollowed(user.getUserID());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
						progress.dismiss();
						Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Changes only the first user whose id matches. Codes map 0↔2 and 1↔3; for example, a
	 * successful follow on code 1 sets 3, and a later unfollow sets 1 again. Codes outside 0 to 3
	 * stay as they are. The adapter is notified even when no user matches.
	 */
	private void updateSquareFollowed(String obj_uid) {
		Iterator<OrmUser> iterator = mUserList.iterator();
		while (iterator.hasNext()) {
			OrmUser user = iterator.next();
			if (user.getUserID().equals(obj_uid)) {
				// toggle the "followed by me" part of the relationship code
				switch (user.getRelationship()) {
				case 0:
					user.setRelationship(2);
					break;
				case 1:
					user.setRelationship(3);
					break;
				case 2:
					user.setRelationship(0);
					break;
				case 3:
					user.setRelationship(1);
					break;
				}
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Passes the current isFollowedByMe state so the profile screen opens with the relationship
	 * the list shows.
	 */
	private void onIconClicked(ViewHolderFan holder) {
		OrmUser user = mUserList.get(holder.mPosition);
		ActivityOthers.toActivity(mContext, user.getUserID(), user.getUserName(), user.getIconUrl(),
				user.isFollowedByMe());
	}
}

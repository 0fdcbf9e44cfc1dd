/*
 * Shows the list of users that a given user follows, loaded from the server, and lets the
 * logged-in user follow or unfollow each one. toActivity opens the screen only when a login UID
 * exists. onCreate reads the target uid and name from the intent, binds FollowedAdapter to
 * mUserList and calls refresh, which posts the request and adds the parsed users. Tapping a row's
 * follow area goes through ViewHolderFollow to onFollowClicked, which asks for confirmation in a
 * shared MyDialog. It then either removes the user (on one's own list) or flips the relationship
 * through follow or unfollow. Each row is drawn from the user's relationship code, 0 to 3.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.brirebex.musicclient.util.MRadar.Login;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.MyDialog.TVOnClickListener;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFollowList extends ActivityBase implements OnClickListener{
	
	private Context mContext;
	public static final String TAG = "ActivityFollowList";
	private TextView tv_title;
	private ListView mListView;
	/**
	 * obj_uid is the user whose follow list is shown; name is only used to fill the title when
	 * that user is someone else.
	 */
	private String obj_uid,name;
	/**
	 * Backing data for FollowedAdapter; row positions index straight into this list, so it must
	 * change only on the UI thread followed by notifyDataSetChanged.
	 */
	private ArrayList<OrmUser> mUserList = new ArrayList<OrmUser>();
	private FollowedAdapter mAdapter;
	/**
	 * Created on the first follow tap and reused afterwards; its message and listener are replaced
	 * on every tap.
	 */
	private MyDialog dialog;
	private ProgressDialog progress;
	
	
	
	
	/**
	 * Entry point for other screens: without a logged-in UID it sends the user to login with a
	 * hint, so onCreate can assume Login.UID is set.
	 */
	public static void toActivity(Context context , String uid,String name){
		if(TextUtils.isEmpty(Login.UID)){
			ActivityLogin.toActivity(context);
			MRadarUtil.show(context, R.string.login_login);
		}else{
			Intent i = new Intent(context , ActivityFollowList.class);
			i.putExtra("obj_uid", uid);
			i.putExtra("name", name);
			context.startActivity(i);
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_follow_list);
		obj_uid = getIntent().getStringExtra("obj_uid");
		name = getIntent().getStringExtra("name");
		findViewById(R.id.back).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// Only another user's list gets a custom title, made by putting name in place of "%" in
		// the template string; one's own list keeps the layout's title.
		if (!Login.UID.equals(obj_uid)){
			tv_title.setText(MRadarUtil.getString(getApplicationContext(), R.string.common_others_follow).replace("%", name));
		}
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new FollowedAdapter();
		mListView.setAdapter(mAdapter);
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		refresh();
	}
	
	/**
	 * Posts the token as a header and both uids as body fields. A JSON array answer is the user
	 * list; a JSON object answer is passed to the login check. Parsed users are added to mUserList
	 * without clearing it, and onCreate is the only caller, while the list is still empty.
	 */
	private void refresh() {
		progress.show();
		RequestParams headparam = new RequestParams();
		headparam.put("token",Login.TOKEN);
		RequestParams jsonparam = new RequestParams();
		jsonparam.put("obj_uid",obj_uid);
		jsonparam.put("uid",Login.UID);
		MRadarRestClient.post("http://api.example/apptest/sns/user/get_following_list", headparam, jsonparam,
				new JsonHttpResponseHandler() {
					// An object body here carries no users; checkLogin decides what to do with it.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						MRadarUtil.LoginUtil.checkLogin(ActivityFollowList.this ,response);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						// parseAndSaveUserJSON both parses and stores the users; the returned list
						// is what the adapter shows.
						List<OrmUser> list = TopicUtil.parseAndSaveUserJSON(response);
						mUserList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
					
					// Every failure path dismisses the progress dialog first so the screen is
					// never left blocked.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + statusCode +" responseString = "+responseString);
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

	/**
	 * One holder per inflated row, also acting as the click listener for that row's icon and
	 * follow area, so a click can find its user through mPosition.
	 */
	class ViewHolderFollow implements OnClickListener {
		FloatImageView mIcon;
		TextView mTvName;
		LinearLayout mLayoutFollow;
		ImageView mIvFollow;
		TextView mTvFollow;
		/**
		 * Rewritten on every getView, so a recycled row always points at the user it currently
		 * shows.
		 */
		int mPosition;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon:
				onIconClicked(this);
				break;
			case R.id.follow:
				onFollowClicked(this);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Codes 1 and 2 count as already followed by me (both lead to unfollow in clickFollow), so the
	 * dialog asks to unfollow; 0, 3 and any other value ask to follow.
	 */
	private void onFollowClicked(ViewHolderFollow holder) {
		final OrmUser user = mUserList.get(holder.mPosition);
		if(dialog ==null){			
			dialog = new MyDialog(mContext, R.style.TransparentDialog);
		}
		
		if(user.getRelationship()==1||user.getRelationship()==2){
			dialog.setMsg(MRadarUtil.getString(mContext, R.string.personal_defollow));
		}else{
			dialog.setMsg(MRadarUtil.getString(mContext, R.string.personal_follow));
		}
		
		// A new listener is set on each tap so it holds this tap's user rather than the one from
		// an earlier tap on the reused dialog.
		dialog.setListener(new TVOnClickListener() {
			@Override
			public void onSureListener() {
				dialog.dismiss();
				
				// On one's own following list, confirming always unfollows and drops the row; on
				// someone else's list the relationship decides between follow and unfollow.
				if(Login.UID.equals(obj_uid)){
					unfollow(user);
				}else{
					clickFollow(user);
				}
			}
			
			@Override
			public void onCancelListener() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * A status of 1 means success and removes the captured user object from the list; status 0
	 * goes to the login check; any other status changes nothing.
	 */
	private void unfollow(final OrmUser user) {
		progress.show();
		RequestParams headparam = new RequestParams();
		headparam.put("token",Login.TOKEN);
		RequestParams jsonparam = new RequestParams();
		jsonparam.put("uid",Login.UID);
		jsonparam.put("obj_uid",String.valueOf(user.getUserID()));
		MRadarRestClient.post("http://api.example/apptest/sns/user/unfollow", headparam, jsonparam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						int status = response.optInt("status");
						if (status == 0){
							MRadarUtil.LoginUtil.checkLogin(ActivityFollowList.this ,response);
						}else if (status == 1){
							mUserList.remove(user);
							mAdapter.notifyDataSetChanged();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + statusCode +" responseString = "+responseString);
						progress.dismiss();
						MRadarUtil.show(getApplicationContext(), R.string.loadfail);
					}
				});
	}

	/**
	 * Both branches send the same uid and obj_uid and differ only in the endpoint. On status 1 the
	 * row is kept and its relationship code is flipped locally, with no reload.
	 */
	private void clickFollow(final OrmUser user) {
		progress.show();
		RequestParams headparam = new RequestParams();
		headparam.put("token",Login.TOKEN);
		RequestParams jsonparam = new RequestParams();
		jsonparam.put("uid",Login.UID);
		jsonparam.put("obj_uid",String.valueOf(user.getUserID()));
		
		// Same test as the dialog message, so the action matches what the user just confirmed.
		if(user.getRelationship()==1||user.getRelationship()==2){
			MRadarRestClient.post("http://api.example/apptest/sns/user/unfollow", headparam, jsonparam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response);
							} else if (status == 1) {
								updateSquareFollowed(user.getUserID());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							progress.dismiss();
							MRadarUtil.show(getApplicationContext(),
									R.string.loadfail);
						}
					});
		}else{
			MRadarRestClient.post("http://api.example/apptest/sns/user/follow", headparam, jsonparam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response);
							} else if (status == 1) {
								updateSquareFollowed(user.getUserID());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							progress.dismiss();
							MRadarUtil.show(getApplicationContext(),
									R.string.loadfail);
						}
					});
		}
	}

	private void updateSquareFollowed(String obj_uid) {
		for(OrmUser user:mUserList){
			if(user.getUserID().equals(obj_uid)){
				// toggle whether I follow this user, keeping whether they follow me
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

				default:
					break;
				}
				// Stops after the first match; any later duplicate of the same id keeps its old
				// code.
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Opens that user's profile, passing along whether they are followed by me so it need not be
	 * looked up again.
	 */
	private void onIconClicked(ViewHolderFollow holder) {
		OrmUser user = mUserList.get(holder.mPosition);
		ActivityOthers.toActivity(mContext, user.getUserID(), user.getUserName(), user.getIconUrl(), user.isFollowedByMe());
	}

	class FollowedAdapter extends BaseAdapter {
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
			// Ids are plain positions, so they are not stable when unfollow removes rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and wired with listeners; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				ViewHolderFollow holder = new ViewHolderFollow();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal_fan, parent, false);
				convertView.setTag(holder);

				holder.mIcon = (FloatImageView) convertView.findViewById(R.id.icon);
				holder.mIcon.setOnClickListener(holder);
				holder.mTvName = (TextView) convertView.findViewById(R.id.name);
				holder.mLayoutFollow = (LinearLayout) convertView.findViewById(R.id.follow);
				holder.mLayoutFollow.setOnClickListener(holder);
				holder.mIvFollow = (ImageView)convertView.findViewById(R.id.follow_icon);
				holder.mTvFollow = (TextView)convertView.findViewById(R.id.follow_text);
				
			}

			OrmUser user = mUserList.get(position);
			ViewHolderFollow holder = (ViewHolderFollow) convertView.getTag();
			holder.mPosition = position;
			holder.mTvName.setText(user.getUserName());
			AppMRadar.getInstance().getFinalBitmap().display(holder.mIcon, user.getIconUrl());
			// Codes 1 and 2 use the gray style with their own icon and text. Code 3 and every
			// other value, including 0, share the normal style with the relationship3 icon and
			// text.
			if(user.getRelationship()==1){
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship1);
				holder.mTvFollow.setText(R.string.relationship1);
			}else if(user.getRelationship()==2){
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship2);
				holder.mTvFollow.setText(R.string.relationship2);
			}else if(user.getRelationship()==3){
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship3);
				holder.mTvFollow.setText(R.string.relationship3);
			}else{
				holder.mLayoutFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
				holder.mIvFollow.setImageResource(R.drawable.relationship3);
				holder.mTvFollow.setText(R.string.relationship3);
			}
			return convertView;
		}
	}
}

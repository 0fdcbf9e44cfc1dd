/*
 * Shows a one-to-one message thread with the user whose ID and name come in the launching intent.
 * It reads messages from a local database and sends new ones to the server. On creation it opens a
 * SocialHelperAware for the logged-in UID and marks that user's unread messages as read. Each
 * resume reloads the thread from the database and registers as a MsgObserver so onMsgUpdate
 * reloads it again, and each pause unregisters it. onStart and onStop call MsgManager's enter and
 * exit methods around the visible period, onDestroy releases the helper, and a successful send
 * asks MsgManager to pull messages instead of adding the text to the list here.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityConversation extends ActivityBase implements
		View.OnClickListener,MsgObserver {
	public static final String TAG = "ActivityConversation";
	private String mUserName;
	private SocialHelperAware mSocialHelperAware;
	private EditText mEtContent;
	private ImageView mIvPost;

	/**
	 * user_id and user_name are the only extras onCreate reads; without user_id the thread query
	 * matches on null.
	 */
	public static void jumpTo(Context context, String userID, String userName) {
		Intent intent = new Intent(context, ActivityConversation.class);
		intent.putExtra("user_id", userID);
		intent.putExtra("user_name", userName);
		context.startActivity(intent);
	}

	/**
	 * Filled only by refresh and read by the adapter for counts, rows and view types.
	 */
	private ArrayList<OrmMsg> mMsgList = new ArrayList<OrmMsg>();
	private ListView mConversationView;
	private ConversationAdapter mConversationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		mUserID = getIntent().getStringExtra("user_id");
		mUserName = getIntent().getStringExtra("user_name");
		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.user_name)).setText(mUserName);
		mConversationAdapter = new ConversationAdapter();
		mConversationView = (ListView) findViewById(R.id.listview);
		mConversationView.setAdapter(mConversationAdapter);
		mEtContent = (EditText) findViewById(R.id.content);
		mIvPost = (ImageView) findViewById(R.id.post);
		mIvPost.setOnClickListener(this);
		// Created before markAllAsRead, which needs it, and released in onDestroy.
		mSocialHelperAware = new SocialHelperAware(mContext, MRadar.Login.UID);
		markAllAsRead();
	}
	@Override
	protected void onStart() {
		super.onStart();
		MsgManager.entryChatActivity(mContext);
	}
	@Override
	protected void onStop() {
		super.onStop();
		MsgManager.exitChatActivity();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The thread is reloaded before registering, so updates that arrive while paused show up
		// on resume, and later ones come through onMsgUpdate.
		refresh();
		MsgManager.registerObserver(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MsgManager.unregisterObserver(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSocialHelperAware.release();
	}

	/**
	 * Selects every stored message whose obj_uid equals mUserID, sent and received, in the order
	 * the DAO returns them. On SQLException the list and the screen keep their old content.
	 */
	private void refresh() {
		List<OrmMsg> list = null;
		try {
			list = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg()
					.queryForEq("obj_uid", mUserID);
			mMsgList.clear();
			mMsgList.addAll(list);
			mConversationAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only from onCreate, so messages that arrive while the screen is open are not marked
	 * here. It queries rows with read false and obj_uid equal to mUserID, sets the flag on each in
	 * memory, then persists the list with saveMsgsInBatchTasks. Any exception is printed and
	 * ignored.
	 */
	private void markAllAsRead() {
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("read", false);
				map.put("obj_uid", mUserID);
				List<OrmMsg> list = mSocialHelperAware.getHelper(MRadar.Login.UID)
						.getDaoMsg().queryForFieldValues(map);
				Iterator<OrmMsg> it = list.iterator();
				while (it.hasNext()) {
					OrmMsg msg = it.next();
					msg.setRead(true);
				}
				mSocialHelperAware.getHelper(MRadar.Login.UID).saveMsgsInBatchTasks(
						list);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.post:
			postMsg();
			break;
		}
	}

	/**
	 * With no network it only shows a connection error and sends nothing. Otherwise it posts uid,
	 * obj_uid and the typed text, with the token as a query param.
	 */
	private void postMsg() {
		if (!NetUtil.isNetworkEnable(getApplicationContext())) {
			MRadarUtil.show(getApplicationContext(), R.string.connect_error);
		} else {
			final ProgressDialog dialog = ProgressDialog.show(mContext, "",
					getString(R.string.loading), true, false);
			RequestParams params = new RequestParams();
			params.put("token", MRadar.Login.TOKEN);

			RequestParams postparams = new RequestParams();
			postparams.put("uid", MRadar.Login.UID);
			postparams.put("obj_uid", mUserID + "");
			postparams.put("contents", mEtContent.getEditableText().toString());
			final String url = "https://api.example/apptest/sns/message/send";
			MRadarRestClient.post(url, params, postparams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {//发送成功才会收到返回
							Log.e(TAG, "onSuccess = " + response.toString());
							// optInt without a default gives 0 for a missing status, which takes
							// the login-check branch and shows no message.
							int status = response.optInt("status");
							if (status == 0) {// 有问题
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response.toString());
							} else if (status == 1) {
								mEtContent.setText("");
								MRadarUtil.show(getApplicationContext(),
										R.string.dosuccess);
								// The sent text is not added to mMsgList here; it appears once the
								// pull stores it and the observer triggers refresh.
								MsgManager.reqPullMsg(mContext, 0L);
							} else {
								MRadarUtil.show(getApplicationContext(),
										R.string.dofail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							MRadarUtil.show(getApplicationContext(),
									R.string.dofail);
						}

						// onFinish runs after either success or failure, so the dialog is
						// dismissed once on every path.
						@Override
						public void onFinish() {
							dialog.dismiss();
						}
					});
		}
	}

	private String mUserID = "";

	private Handler mHandler = new Handler();

	/**
	 * Stores the bound row's position in positon and forwards icon taps to onIconClick.
	 */
	class ConversationViewHolder implements View.OnClickListener {
		FloatImageView mIcon;
		TextView mTime;
		TextView mContent;
		int positon;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon:
				onIconClick(this);
				break;
			}
		}

	}

	private void onIconClick(ConversationViewHolder holder) {
	}

	/**
	 * Declares two view types so the ListView recycles sent and received rows apart, and a reused
	 * convertView always has the layout of its own type.
	 */
	class ConversationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The layout follows the message's direction: sent messages use the sent row, all
				// others the received row.
				if (getItemViewType(position) == TYPE_SENT) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_personal_msg_sent, parent, false);
				} else if (getItemViewType(position) == TYPE_RECEIVED) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_personal_msg_received, parent, false);
				}
				ConversationViewHolder holder = new ConversationViewHolder();

				holder.mIcon = (FloatImageView) convertView
						.findViewById(R.id.icon);
				holder.mTime = (TextView) convertView.findViewById(R.id.time);
				holder.mContent = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
				holder.mIcon.setOnClickListener(holder);
			}
			// Runs for new and recycled rows alike, so content, time and icon are reset on every
			// bind.
			ConversationViewHolder holder = (ConversationViewHolder) convertView
					.getTag();
			holder.positon = position;
			OrmMsg msg = mMsgList.get(position);
			holder.mContent.setText(msg.getContent());
			holder.mTime.setText(TopicUtil.Unix2LocalStamp2(mContext,
					msg.getPostTime()));
			// Sent rows show the logged-in user's icon from LoginUtil; received rows use the icon
			// stored on the message.
			if (getItemViewType(position) == TYPE_SENT) {
				AppMRadar.getInstance()
						.getFinalBitmap()
						.display(holder.mIcon,
								MRadarUtil.LoginUtil
										.getIconUrl());

			} else if (getItemViewType(position) == TYPE_RECEIVED) {
				AppMRadar.getInstance().getFinalBitmap()
						.display(holder.mIcon, msg.getUserIcon());
			}

			return convertView;
		}

		private static final int TYPE_SENT = 0;
		private static final int TYPE_RECEIVED = 1;

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// isSendByMe alone chooses the type: true gives TYPE_SENT, false gives TYPE_RECEIVED.
			return mMsgList.get(position).isSendByMe()?TYPE_SENT:TYPE_RECEIVED;
		}
	}

	/**
	 * Called by MsgManager while the screen is registered, between onResume and onPause, and
	 * reloads the whole thread from the database.
	 */
	@Override
	public void onMsgUpdate() {
		refresh();
	}
}

/*
 * Lists one row per conversation partner from the local message table. refresh() queries every
 * message newest first, keeps the first message it meets for each user, and flags that user in
 * mUnread when any of their messages is unread; MessageAdapter draws from these two structures.
 * The list refreshes on resume and, between onResume and onPause, whenever MsgManager reports new
 * messages through onMsgUpdate.
 */
package com.brirebex.musicclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The private conversations, one a user, newest first; a conversation with unread messages is
 * marked. The list follows new messages while it is shown.
 */
public class ActivityMessageList extends ActivityBase implements View.OnClickListener,
		AdapterView.OnItemClickListener, MsgObserver {
	private SocialHelperAware mSocialHelperAware;
	/** The newest message of each conversation. */
	private ArrayList<OrmMsg> mMsgList = new ArrayList<OrmMsg>();
	/** Users whose conversation has unread messages. */
	private HashMap<String, Boolean> mUnread = new HashMap<String, Boolean>();
	private MessageAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		findViewById(R.id.back).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.text_message));
		mAdapter = new MessageAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Released in onDestroy; refresh() uses it in between.
		mSocialHelperAware = new SocialHelperAware(mContext, MRadar.Login.UID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is refreshed before registering, so changes made while another screen was in
		// front show at once.
		refresh();
		MsgManager.registerObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with onResume, so no updates arrive while the screen is hidden.
		MsgManager.unregisterObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSocialHelperAware.release();
	}

	private void refresh() {
		try {
			List<OrmMsg> list = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg().queryBuilder()
					.orderBy("post_time", false).query();
			mMsgList.clear();
			mUnread.clear();
			for (OrmMsg msg : list) {
				// Example: messages from A (read, newest), then B, then A (unread) give rows A and
				// B, with A marked unread even though its shown message is read.
				if (!mUnread.containsKey(msg.getObjUserID())) {
					mMsgList.add(msg);
					mUnread.put(msg.getObjUserID(), false);
				}
				// A single unread message marks the whole conversation.
				if (!msg.isRead()) {
					mUnread.put(msg.getObjUserID(), true);
				}
			}
			mAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrmMsg msg = mMsgList.get(position);
		ActivityConversation.jumpTo(mContext, msg.getObjUserID(), msg.getUserName());
	}

	@Override
	public void onMsgUpdate() {
		refresh();
	}

	class ViewHolder {
		FloatImageView icon;
		TextView name, content, time;
		View unread;
	}

	class MessageAdapter extends BaseAdapter {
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
			// The position doubles as the id, since rows carry no key of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused; the holder saves repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message_list, parent, false);
				holder = new ViewHolder();
				holder.icon = (FloatImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.unread = convertView.findViewById(R.id.msg_new);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			OrmMsg msg = mMsgList.get(position);
			AppMRadar.getInstance().getFinalBitmap().display(holder.icon, msg.getUserIcon());
			holder.name.setText(msg.getUserName());
			holder.content.setText(msg.getContent());
			holder.time.setText(TopicUtil.Unix2LocalStamp2(mContext, msg.getPostTime()));
			// INVISIBLE rather than GONE, so a row keeps the same layout whether or not the dot
			// shows.
			holder.unread.setVisibility(mUnread.get(msg.getObjUserID()) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}

/*
 * Shows the comments on one object, named by a type and an id in the launching intent, and lets
 * the user post a comment or add a point to an existing one. onCreate wires the pull-to-refresh
 * view, the list adapter and the send button, then starts the first load. onRefresh replaces the
 * shared mComments list with the first page from the server, and onLoadMore appends the next page,
 * keyed on the last comment's ID. The adapter and its view holders read mComments directly, and
 * row taps go through the CommentListener set in onCreate to open a profile or call love. Every
 * request sends token and type as query params and uid as a post param.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityComment extends ActivityBase implements View.OnClickListener,
		RefreshableView.PullToRefreshListener {
	public static final String TAG = "ActivityComment";

	/**
	 * Both come from the intent and go into every request; they are null if the screen was started
	 * without those extras.
	 */
	private String type;
	private String obj_id;

	private EditText mEtContent;
	private ImageView mIvSend;
	/**
	 * position and resultCode both default to -1; a result is set only after a successful post,
	 * and only when position was supplied.
	 */
	private int position;
	private int resultCode;

	/**
	 * Puts neither position nor resultCode in the intent, so a screen opened this way finishes
	 * without setting a result.
	 */
	public static void toCommentSong(Context context, String mymd5,
			String mytype) {
		Intent intent = new Intent(context, ActivityComment.class);
		intent.putExtra("tocommenttype", mytype);
		intent.putExtra("tocommentmd5", mymd5);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		type = getIntent().getStringExtra("tocommenttype");
		obj_id = getIntent().getStringExtra("tocommentmd5");
		resultCode = getIntent().getIntExtra("resultCode", -1);
		position = getIntent().getIntExtra("position", -1);
		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		mRefreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		mRefreshableView.setOnRefreshListener(this);
		mRefreshableView.setHasFooter(false);
		mListView = mRefreshableView.getListView();
		mListAdaptor = new CommentListAdaptor(this);
		mListView.setAdapter(mListAdaptor);
		// Row taps reach the activity only through this listener; the adapter does nothing on a
		// tap if none is set.
		mListAdaptor.setListener(new CommentListener() {

			@Override
			public void onUserIconClicked(OrmComment comment) {
				ActivityOthers.toActivity(ActivityComment.this, comment
						.getUserID() + "", comment.getUserName(),
						comment.getIconUrl(), false);
			}

			@Override
			public void onCommentScoreClicked(OrmComment comment) {
				love(comment);
			}
		});
		mEtContent = (EditText) findViewById(R.id.content);
		mIvSend = (ImageView) findViewById(R.id.send);
		mIvSend.setOnClickListener(this);
		// Starts the first load so the list fills without the user having to pull.
		mRefreshableView.Refresh();
	}

	/**
	 * The progress dialog is indeterminate and not cancelable, so the user stays blocked until a
	 * callback dismisses it. The text in the box is sent as typed, empty or not.
	 */
	private void send() {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true, false);
		RequestParams params = new RequestParams();
		params.put("obj_id", obj_id);
		params.put("type", type);
		params.put("token", MRadar.Login.TOKEN);

		RequestParams postparams = new RequestParams();
		postparams.put("uid", MRadar.Login.UID);
		postparams.put("contents", mEtContent.getEditableText().toString());
		final String url = "http://api.example/apptest/sns/comment/add";
		MRadarRestClient.post(url, params, postparams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response);
						dialog.dismiss();
						// optInt falls back to 0, so a reply with no status takes the failure
						// branch and also goes through the login check.
						int status = response.optInt("status", 0);
						// A status other than 0 or 1 only dismisses the dialog, with no message
						// and no finish.
						if (status == 0) {
							MRadarUtil.LoginUtil.checkLogin(mContext, response);
							MRadarUtil.show(getApplicationContext(),
									R.string.dofail);
						} else if (status == 1) {

							MRadarUtil.show(getApplicationContext(),
									R.string.dosuccess);
							// For example, a caller that passed position 3 gets back an intent
							// holding 3 under the caller's resultCode.
							if (position != -1) {
								Intent intent = new Intent();
								intent.putExtra("position", position);
								setResult(resultCode, intent);
							}
							finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + statusCode);
						throwable.printStackTrace();
						MRadarUtil.show(getApplicationContext(),
								R.string.dofail);
						dialog.dismiss();
					}

					// The JSON-error overload forwards to the string overload so both failure
					// paths dismiss the dialog and show the same message; a null errorResponse
					// becomes the text "null".
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	/**
	 * Adds one to the comment's score only after checkLogin accepts the reply. The list is not
	 * reloaded, so the shown score is the local count plus one. Each tap sends a new request.
	 */
	private void love(final OrmComment comment) {
		Logger.e("love", "lvoe");
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true, false);
		RequestParams params = new RequestParams();
		params.put("cid", String.valueOf(comment.getCommentID()));
		params.put("type", type);
		params.put("token", MRadar.Login.TOKEN);

		RequestParams postparams = new RequestParams();
		postparams.put("uid", MRadar.Login.UID);
		final String url = "http://api.example/apptest/sns/comment/love";
		MRadarRestClient.post(url, params, postparams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						dialog.dismiss();
						if (MRadarUtil.LoginUtil.checkLogin(mContext, response)) {
							MRadarUtil.show(getApplicationContext(),
									R.string.dosuccess);
							// Changes the OrmComment held in mComments, so notifyDataSetChanged
							// redraws the row with the new score.
							comment.setScore(comment.getScore() + 1);
							mListAdaptor.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + responseString);
						dialog.dismiss();
						MRadarUtil.show(getApplicationContext(),
								R.string.dofail);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	/*
	 * View监听器
	 */
	@Override
	public void onClick(View v) {
		// Only the send button is routed here; the back button uses onclicklistener from the base
		// class.
		switch (v.getId()) {
		case R.id.send:
			send();
			break;

		default:
			break;
		}
	}

	private CommentListAdaptor mListAdaptor;

	/**
	 * Loads the first page and replaces whatever was shown. A reply that fails checkLogin, or a
	 * network failure, ends the refresh with false and leaves the old list untouched.
	 */
	@Override
	public void onRefresh(RefreshableView view) {
		RequestParams params = new RequestParams();
		params.put("obj_id", obj_id);
		params.put("type", type);
		params.put("token", MRadar.Login.TOKEN);

		RequestParams postparams = new RequestParams();
		postparams.put("uid", MRadar.Login.UID);
		final String url = "http://api.example/apptest/sns/comment/get";
		MRadarRestClient.post(url, params, postparams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response);
						if (MRadarUtil.LoginUtil.checkLogin(mContext, response)) {
							List<OrmComment> list = TopicUtil
									.parseAndSaveCommentJSON(response, type);
							// Clearing before addAll makes a refresh replace the list instead of
							// adding the same comments again.
							mComments.clear();
							mComments.addAll(list);
							mListAdaptor.notifyDataSetChanged();
							// The second argument is true when the page holds fewer than 10
							// comments: 7 gives true, 10 gives false.
							mRefreshableView
									.finishRefreshing(true, list.size() < 10);
						} else {
							mRefreshableView.finishRefreshing(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + responseString);
						mRefreshableView.finishRefreshing(false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	/**
	 * Asks for the page after the last comment shown by sending its comment ID as max_id.
	 * mComments.get(size - 1) needs at least one comment already loaded.
	 */
	@Override
	public void onLoadMore(RefreshableView view) {
		RequestParams params = new RequestParams();
		params.put("obj_id", obj_id);
		params.put("type", type);
		params.put("token", MRadar.Login.TOKEN);
		params.put("max_id",
				String.valueOf(mComments.get(mComments.size() - 1)
						.getCommentID()));

		RequestParams postparams = new RequestParams();
		postparams.put("uid", MRadar.Login.UID);
		final String url = "http://api.example/apptest/sns/comment/get";
		MRadarRestClient.post(url, params, postparams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response);
						if (MRadarUtil.LoginUtil.checkLogin(mContext, response)) {
							List<OrmComment> list = TopicUtil
									.parseAndSaveCommentJSON(response, type);
							// Appends without clearing, so the new page follows the comments
							// already shown; the under-10 check then works as in onRefresh.
							mComments.addAll(list);
							mListAdaptor.notifyDataSetChanged();
							mRefreshableView.finishLoadMore(list.size() < 10);
						} else {
							mRefreshableView.finishLoadMore();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure statusCode = " + responseString);
						mRefreshableView.finishLoadMore();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	/**
	 * Shared by the refresh and load-more callbacks and by the adapter, which reads it for counts,
	 * rows and click targets.
	 */
	private ArrayList<OrmComment> mComments = new ArrayList<OrmComment>();

	private ListView mListView;
	private RefreshableView mRefreshableView;

	/**
	 * Kept only in memory through get/setLastUpdateTime, so it starts at 0 each time the activity
	 * is created.
	 */
	private long mLastRefreshTime;

	/**
	 * Lets the activity handle row taps that need network calls or navigation, while the adapter
	 * only binds views.
	 */
	public interface CommentListener {
		void onUserIconClicked(OrmComment comment);

		void onCommentScoreClicked(OrmComment comment);
	}

	public class CommentListAdaptor extends BaseAdapter {
		private Context mContext;
		private CommentListener mListener;

		public void setListener(CommentListener listener) {
			this.mListener = listener;
		}

		public CommentListAdaptor(Context mContext) {
			this.mContext = mContext;
		}

		/**
		 * Expects a view made by newView, since it casts the tag to ViewHolderComment. It stores
		 * the position on every bind, so a recycled row's clicks act on the comment now shown.
		 */
		public void bindView(View contentView, final int position) {
			OrmComment comment = mComments.get(position);
			ViewHolderComment holder = (ViewHolderComment) contentView.getTag();
			holder.position = position;
			AppMRadar.getInstance().getFinalBitmap()
					.display(holder.mIvUserIcon, comment.getIconUrl());
			holder.mTvUserName.setText(comment.getUserName());
			holder.mTvScore.setText(TopicUtil.num2KString(comment.getScore()));
			holder.mTvContent.setText(comment.getContent());
			holder.mTvPostTime.setText(TopicUtil.Unix2LocalStamp(mContext,
					comment.getPostTime()));
		}

		public View newView(Context context, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view;
			ViewHolderComment holder = new ViewHolderComment();
			// Inflated with a null parent, so the item layout's root layout params are not applied
			// from a parent.
			view = inflater.inflate(R.layout.item_square_comment, null);

			holder.mIvUserIcon = (RoundImageView) view
					.findViewById(R.id.user_icon);
			// The holder is the click listener for both the icon and the score, and it tells them
			// apart by view ID.
			holder.mIvUserIcon.setOnClickListener(holder);
			holder.mTvUserName = (TextView) view.findViewById(R.id.user_name);
			holder.mTvScore = (TextView) view.findViewById(R.id.score);
			holder.mTvScore.setOnClickListener(holder);
			holder.mTvContent = (TextView) view.findViewById(R.id.content);
			holder.mTvPostTime = (TextView) view.findViewById(R.id.time);
			view.setTag(holder);
			return view;
		}

		/**
		 * Holds a row's views and the position of the comment last bound to it, which onClick uses
		 * to look up the comment in mComments.
		 */
		public class ViewHolderComment implements View.OnClickListener {
			RoundImageView mIvUserIcon;
			TextView mTvUserName;
			TextView mTvScore;
			TextView mTvContent;
			TextView mTvPostTime;
			ImageView mIvLove;
			int position;

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.user_icon:
					// tapping one's own icon does nothing
					if (!(mComments.get(position).getUserID() + "")
							.equals(MRadar.Login.UID)) {
						if (mListener != null) {
							mListener.onUserIconClicked(mComments.get(position));
						}
					}
					break;
				case R.id.score:
					if (mListener != null) {
						mListener.onCommentScoreClicked(mComments
								.get(position));
					}
					break;
				default:
					break;
				}
			}
		}

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the list position as the ID, so IDs follow position and not comment identity.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Builds a new row only when there is no view to recycle; binding runs either way.
			if (convertView == null) {
				convertView = newView(mContext, parent);
			}
			bindView(convertView, position);
			return convertView;
		}
	};

	/**
	 * Returns the value the refresh view last stored through setLastUpdateTime, or 0 before any
	 * call.
	 */
	@Override
	public long getLastUpdateTime(RefreshableView view) {
		return mLastRefreshTime;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long lastUpdateTime) {
		mLastRefreshTime = lastUpdateTime;
	}
}

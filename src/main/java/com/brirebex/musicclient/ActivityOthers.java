/*
 * Shows another user's profile: a header with avatar, name, gender, signature and follow, fan and
 * favorite counts, above a list of that user's feed topics that pages in on pull-up, with each
 * topic playable through the shared player. onCreate reads the user's ID, name, icon URL and
 * follow flag from the intent, wires the views and list callbacks, and registers as player
 * listener under key 10. It then starts refresh for the first page and getRelationShip for the
 * follow state, while onResume calls getInfo each time the page is shown. Async handlers change
 * mTopics, mIsFollowed and the header views, and notify the adapter after each list change.
 * mCurPlayingTopicID links clickArtwork, the floating controller and the player callbacks to the
 * topic last started here.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.PullUpRefreshListView.PullToLoadMoreListener;
import com.brirebex.musicclient.widget.TopicListAdaptor;
import com.brirebex.musicclient.widget.TopicListAdaptor.TopicItemClickListener;
import com.brirebex.musicclient.widget.TopicListAdaptor.ViewHolderTopic;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for its own header and toolbar views, and listens to player engine events so the
 * topic rows are redrawn whenever a track starts, pauses, stops, resumes or fails.
 */
public class ActivityOthers extends ActivityBase implements
		OnClickListener, PlayerEngineListener {

	public static final String TAG = "ActivityOthers";

	private String mUserID;
	private String mUserName;
	private String mIconUrl;
	/**
	 * Starts as the caller's guess from the intent; getRelationShip and a successful follow or
	 * unfollow overwrite it, and follow() reads it to choose which endpoint to call.
	 */
	private boolean mIsFollowed;

	private TextView mTvTitle;
	private View mIvReturnTop;
	private PullUpRefreshListView mListView;
	private ImageView mIvFloatingController;
	/**
	 * Topic ID of the last track this page started. Starting empty means player events and the
	 * floating controller only react once something has been played from here.
	 */
	private String mCurPlayingTopicID = "";
	private View mFrame;
	private ImageView mIvFollow;
	private TextView mTvFollow;
	private FloatImageView mIvIcon;
	/**
	 * Same list instance the adapter was built with, so every change (refresh replaces, loadMore
	 * appends, onTrackPrepared edits counts) must be followed by notifyDataSetChanged.
	 */
	private ArrayList<OrmTopic> mTopics = new ArrayList<OrmTopic>();
	private TopicListAdaptor adapter;
	private TextView mTvFollowCount, mTvFanCount, mTvFavCount;
	/**
	 * One cancelable dialog shared by refresh, follow and clickTotalLoved; each request's onFinish
	 * dismisses it.
	 */
	private ProgressDialog progress;
	private TextView tv_idesc, tv_name;
	private String gender;
	private ImageView iv_gender;

	/**
	 * The extra keys written here ("uid", "user_name", "url", "isFollowed") must match the ones
	 * onCreate reads back.
	 */
	public static void toActivity(Context from, String uid, String name,
			String url, boolean isFollowed) {
		Logger.e("userid 111111111", "userid:" + uid);
		Intent intent = new Intent(from, ActivityOthers.class);
		intent.putExtra("uid", uid);
		intent.putExtra("user_name", name);
		intent.putExtra("url", url);
		intent.putExtra("isFollowed", isFollowed);
		from.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Key 10 matches the registration in onCreate; without this removal the player would keep
		// calling back into a destroyed activity.
		PlayerManager.getInstance().removePlayListener(10);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate, so the header counts are
		// reloaded after returning from the follow, fan or favorite lists.
		getInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others);

		// Created before any request starts, because refresh() at the end of onCreate shows it at
		// once.
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(this, R.string.loading));
		progress.setCancelable(true);

		this.mUserID = getIntent().getStringExtra("uid");
		this.mUserName = getIntent().getStringExtra("user_name");
		this.mIconUrl = getIntent().getStringExtra("url");
		this.mIsFollowed = getIntent().getBooleanExtra("isFollowed", false);
		// Registered under key 10; onDestroy removes it with the same key.
		PlayerManager.getInstance().setPlayEngineListener(this, 10);

		mIvFloatingController = (ImageView) findViewById(R.id.floating_controller);
		mIvFloatingController.setOnClickListener(this);
		// Stays hidden until a track from this page starts; clickArtwork and
		// onTrackStart/onTrackResume show it.
		mIvFloatingController.setVisibility(View.INVISIBLE);
		this.mTvTitle = (TextView) findViewById(R.id.title);

		mTvTitle.setText(mUserName);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(mUserName);

		tv_idesc = (TextView) findViewById(R.id.tv_sign);

		findViewById(R.id.back).setOnClickListener(this);
		iv_gender = (ImageView) findViewById(R.id.gender);

		mTvFollowCount = (TextView) findViewById(R.id.followCount);
		mTvFanCount = (TextView) findViewById(R.id.followedCount);
		mTvFavCount = (TextView) findViewById(R.id.favCount);

		this.mIvIcon = (FloatImageView) findViewById(R.id.icon);

		Logger.e("mIconUrl", "mIconUrl=" + mIconUrl);
		AppMRadar.getInstance().getFinalBitmap().display(mIvIcon, mIconUrl);
		// String.valueOf turns a missing uid into the text "null" rather than throwing. The
		// message entry is hidden on one's own profile and only gets a listener for other users,
		// which is why startMsg is reachable only for others.
		if (String.valueOf(mUserID).equals(MRadar.Login.UID)) {
			findViewById(R.id.linear_msg).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.linear_msg).setOnClickListener(this);
		}
		mIvFollow = (ImageView) findViewById(R.id.follow);
		// Shows the intent's follow flag right away; getRelationShip replaces it once the server
		// answers.
		mIvFollow.setImageResource(mIsFollowed ? R.drawable.others_flow
				: R.drawable.others_flow_no);

		findViewById(R.id.linear_flow).setOnClickListener(this);
		mTvFollow = (TextView) findViewById(R.id.tv_follow);
		mTvFollow
				.setText(mIsFollowed ? R.string.others_follow_yes
						: R.string.others_follow_no);

		findViewById(R.id.personal_follow).setOnClickListener(this);
		findViewById(R.id.personal_fan).setOnClickListener(this);
		findViewById(R.id.personal_favorite).setOnClickListener(this);

		this.mFrame = findViewById(R.id.frame);
		this.mIvReturnTop = findViewById(R.id.return_top);
		mIvReturnTop.setOnClickListener(this);

		this.mListView = (PullUpRefreshListView) findViewById(R.id.listview);
		// setEmptyView only toggles visibility, so the empty view must be attached to the list's
		// parent by hand before it can appear.
		View emptyview = LayoutInflater.from(this).inflate(
				R.layout.noinfo_emptyview_personal, null);
		emptyview.setVisibility(View.GONE);
		((ViewGroup) mListView.getParent()).addView(emptyview);
		mListView.setEmptyView(emptyview);
		View header1 = LayoutInflater.from(mContext).inflate(
				R.layout.header_personal_news1, this.mListView, false);
		View header2 = LayoutInflater.from(mContext).inflate(
				R.layout.header_personal_news2, this.mListView, false);
		// Headers are added before setAdapter, since older ListView versions reject addHeaderView
		// after an adapter is set.
		mListView.addHeaderView(header1);
		mListView.addHeaderView(header2);

		mListView.setExternalOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The return-to-top button is shown as soon as the first visible position is past
				// the first header.
				if (firstVisibleItem > 0) {
					mIvReturnTop.setVisibility(View.VISIBLE);
				} else {
					mIvReturnTop.setVisibility(View.INVISIBLE);
				}
				// While the first header is on screen, the frame follows it: a child top of -40 px
				// scrolls mFrame to y = 40, so the frame moves up in step with the list. Once the
				// header leaves the screen, the frame is held at personal_frame_height.
				if (firstVisibleItem == 0) {
					View child = view.getChildAt(0);
					if (child != null) {
						int top = child.getTop();
						mFrame.scrollTo(0, -top);
					}
				} else {
					int distance = getResources().getDimensionPixelSize(
							R.dimen.personal_frame_height);
					mFrame.scrollTo(0, distance);
				}
			}
		});
		mListView.setOnLoadMoreListener(new PullToLoadMoreListener() {

			@Override
			public void onLoadMore(PullUpRefreshListView listView) {
				// Fired on pull-up; loadMore must call finishLoadMore on every path so the list
				// leaves its loading state.
				loadMore();
			}
		});
		adapter = new TopicListAdaptor(mContext, mTopics, 1);
		mListView.setAdapter(adapter);
		adapter.setClickListener(new TopicItemClickListener() {
			@Override
			public void onOriginalClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
			}

			@Override
			public void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
				// Builds a bare track from the topic. If it is the topic last played from this
				// page, the single-song page is opened from the service so it attaches to the
				// current playback; otherwise it opens fresh.
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				if (mCurPlayingTopicID.equals(topic.getTopicID())) {
					ActivitySingle_CH.toActivitySingleFromService(
							ActivityOthers.this,
							MRadarUtil.getDoresoMusicTrack(track));

				} else {
					ActivitySingle_CH.toActivitySingle(ActivityOthers.this,
							MRadarUtil.getDoresoMusicTrack(track));
				}

			}

			@Override
			public void onTotalSharedClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				// The forward screen gets the topic's music ID as the md5, along with both the
				// original and the current topic IDs.
				DoresoMusicTrack doresoMusicTrack = new DoresoMusicTrack();
				doresoMusicTrack.setMd5(topic.getMusicID());
				doresoMusicTrack.setName(topic.getTitle());
				doresoMusicTrack.setArtist(topic.getArtist());
				ActivityFoward.toActivity(ActivityOthers.this,
						doresoMusicTrack, topic.getOriginalTopicID(),
						topic.getTopicID());
			}

			@Override
			public void onTotalLovedClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				clickTotalLoved(topic);
			}

			@Override
			public void onTotalCommentsClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				clickTotalComments(topic);

			}

			@Override
			public void onIconClicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
			}

			@Override
			public void onFollowClicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
			}

			@Override
			public void onArtworkClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				// 点击时若该首歌正在播放则暂停，否则播放该首歌曲
				clickArtwork(topic);
			}

			@Override
			public void onIcon1Clicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
			}
		});
		refresh();
		getRelationShip();

	}

	// 获取用户基本信息
	private void getInfo() {
		// Fetches the display info with obj_uid in the query and fills the header. optString
		// returns an empty string for missing keys, so a missing count shows as blank text.
		String url = "http://api.example/apptest/sns/user/get_display_info?obj_uid="
				+ mUserID;
		MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("responseString", response.toString());
				try {
					gender = response.optString("sex");
					// Sex "0" gives the male icon and any other non-empty value the female one; an
					// empty value leaves the icon as it was.
					if (!TextUtils.isEmpty(gender)) {
						if (gender.equals("0")) {
							iv_gender
									.setBackgroundResource(R.drawable.personal_male);
						} else {
							iv_gender
									.setBackgroundResource(R.drawable.personal_female);
						}
					}
					tv_name.setText(response.optString("nickname"));
					mTvTitle.setText(response.optString("nickname"));
					// An empty signature falls back to the app's default sign text.
					if (TextUtils.isEmpty(response.optString("idesc"))) {
						tv_idesc.setText(MRadarUtil.getString(
								getApplicationContext(), R.string.app_sign));
					} else {
						tv_idesc.setText(response.optString("idesc"));
					}
					mTvFollowCount.setText(response.optString("following_cnt"));
					mTvFanCount
							.setText(response.optString("followed_by_cnt"));
					mTvFavCount.setText(response.optString("collect_cnt"));

				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Logger.e("responseString", responseString);
			}
		});

	}

	/**
	 * Sends the token as a URL parameter and both user IDs in the POST body; the reply is a bare
	 * integer in text form.
	 */
	private void getRelationShip() {
		RequestParams urlRequestParams = new RequestParams();
		urlRequestParams.add("token", MRadar.Login.TOKEN);
		RequestParams postParams = new RequestParams();
		postParams.add("obj_uid", String.valueOf(mUserID));
		postParams.add("uid", MRadar.Login.UID);
		MRadarRestClient.post(
				"http://api.example/apptest/sns/user/get_relationship",
				urlRequestParams, postParams, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						try {
							// 0 or 3 means not followed and 1 or 4 means followed. Any other
							// number keeps the current flag but still redraws it; a non-numeric
							// body throws NumberFormatException, which is swallowed, so the views
							// stay unchanged.
							switch (Integer.parseInt(responseString)) {
							case 0:
							case 3:// 未关注
								mIsFollowed = false;
								break;
							case 1:
							case 4:// 已关注
								mIsFollowed = true;
								break;
							default:
								break;
							}

							mIvFollow.setImageResource(mIsFollowed ? R.drawable.others_flow
									: R.drawable.others_flow_no);
							mTvFollow
									.setText(mIsFollowed ? R.string.others_follow_yes
											: R.string.others_follow_no);

						} catch (Exception e) {
						}
					}
				});
	}

	// 喜欢或取消喜欢
	private void clickTotalLoved(final OrmTopic topic) {
		// Chooses uncollect or collect from topic.isLoved(). Only a status of 1 changes the local
		// topic: with 5 loves and loved = true, success gives 4 and false. A status of 0 goes to
		// the login check, and any other status shows a failure toast.
		progress.show();
		Log.e(TAG, "onTotalLovedClicked fid = " + topic.getTopicID());
		RequestParams urlParam = new RequestParams();
		urlParam.put("token", MRadar.Login.TOKEN);
		urlParam.put("type", "feed");
		urlParam.put("obj_id", String.valueOf(topic.getTopicID()));
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		if (topic.isLoved()) {
			MRadarRestClient.post(
					"http://api.example/apptest/sns/user/uncollect",
					urlParam, postParams, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(
										ActivityOthers.this, response);
							} else if (status == 1) {
								// Edits the shared OrmTopic object in place, which is why
								// notifying the adapter is enough to redraw the row.
								topic.setTotalLoved(topic.getTotalLoved() - 1);
								topic.setLoved(false);
								adapter.notifyDataSetChanged();
								MRadarUtil.show(getApplicationContext(),
										R.string.dosuccess);
							} else {
								MRadarUtil.show(getApplicationContext(),
										R.string.dofail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil
									.show(ActivityOthers.this, R.string.dofail);
							progress.dismiss();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		} else {
			MRadarRestClient.post(
					"http://api.example/apptest/sns/user/collect",
					urlParam, postParams, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(
										ActivityOthers.this, response);
							} else if (status == 1) {
								topic.setTotalLoved(topic.getTotalLoved() + 1);
								topic.setLoved(true);
								adapter.notifyDataSetChanged();
								MRadarUtil.show(getApplicationContext(),
										R.string.dosuccess);
							} else {
								MRadarUtil.show(getApplicationContext(),
										R.string.dofail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil
									.show(ActivityOthers.this, R.string.dofail);
							progress.dismiss();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		}
	}

	// 刷新话题
	private void refresh() {
		// Loads the first page of 10 topics for obj_uid and replaces the whole list. A JSON object
		// reply is only logged, and all three failure shapes show the same failure toast.
		progress.show();
		RequestParams urlParam = new RequestParams();
		urlParam.put("token", MRadar.Login.TOKEN);
		urlParam.put("obj_uid", String.valueOf(mUserID));
		urlParam.put("count", "10");
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		MRadarRestClient.post(
				"http://api.example/apptest/sns/feed/get_someone_feeds",
				urlParam, postParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						List<OrmTopic> list = TopicUtil
								.parseAndSaveTopicJSON(response,
										OrmTopic.class);
						// Cleared and refilled rather than reassigned, because the adapter keeps a
						// reference to this same list.
						mTopics.clear();
						mTopics.addAll(list);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure1 statusCode = " + statusCode);
						MRadarUtil.show(getApplicationContext(),
								R.string.dofail);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.e(TAG, "onFailure2 statusCode = " + statusCode);
						MRadarUtil.show(getApplicationContext(),
								R.string.dofail);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						Log.e(TAG, "onFailure3 statusCode = " + statusCode);
						MRadarUtil.show(getApplicationContext(),
								R.string.dofail);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progress.dismiss();
					}
				});
	}

	// 加载更多
	private void loadMore() {
		// Needs at least one loaded topic, because the last topic's ID is sent as max_id to ask
		// for the next 10 after it.
		RequestParams params = new RequestParams();
		params.put("token", MRadar.Login.TOKEN);
		params.put("obj_uid", String.valueOf(mUserID));
		params.put("max_id", String.valueOf(mTopics.get(mTopics.size() - 1)
				.getTopicID()));
		params.put("count", "10");
		RequestParams postRequestParams = new RequestParams();
		postRequestParams.put("uid", MRadar.Login.UID);
		MRadarRestClient.post(
				"http://api.example/apptest/sns/feed/get_someone_feeds",
				params, postRequestParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						// An object reply in place of an array is read as a status message; status
						// 0 is passed to the login check.
						int status = response.optInt("status");
						if (status == 0) {
							MRadarUtil.LoginUtil.checkLogin(mContext, response);
						}
						mListView.finishLoadMore();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						Log.e(TAG, "onSuccess = " + response.toString());
						List<OrmTopic> list = TopicUtil
								.parseAndSaveTopicJSON(response,
										OrmTopic.class);
						// An empty page leaves the list untouched, so no redraw is needed.
						if (list.size() > 0) {
							mTopics.addAll(list);
							adapter.notifyDataSetChanged();
						}
						// Passes true when the page came back short: 7 of 10 gives true, a full 10
						// gives false and allows another pull.
						mListView.finishLoadMore(list.size() < 10 ? true
								: false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure1 statusCode = " + statusCode);
						mListView.finishLoadMore();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.e(TAG, "onFailure2 statusCode = " + statusCode);
						mListView.finishLoadMore();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						Log.e(TAG, "onFailure3 statusCode = " + statusCode);
						mListView.finishLoadMore();
					}
				});
	}

	// 跳转到评论界面
	private void clickTotalComments(OrmTopic topic) {
		// Opens comments for this topic with type "feed", the same type used when loving a topic.
		ActivityComment.toCommentSong(this, String.valueOf(topic.getTopicID()),
				"feed");
	}

	/**
	 * 点击判断该首歌是否正在播放，是，暂停播放； 否，播放该首歌曲
	 */
	private void clickArtwork(OrmTopic topic) {
		// Shows the floating controller unless isCH is true. If the player is playing the clicked
		// topic, it pauses. Otherwise it records the topic, puts a one-track playlist in the
		// player and plays it. A paused track is therefore restarted from a new playlist, not
		// resumed.
		if (!MRadarUtil.isCH(getApplicationContext())) {
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		try {
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				MusicTrack curTrack = AppMRadar.getInstance()
						.getIPlayerService().getPlaylist().getSelectedTrack();
				// Compares topic IDs, not music IDs, so the same song posted in two topics counts
				// as different tracks.
				if (curTrack.getTopicID().equals(topic.getTopicID())) {
					AppMRadar.getInstance().getIPlayerService().pause();
				} else {
					// remember last topic id
					mCurPlayingTopicID = topic.getTopicID();
					MusicTrack track = new MusicTrack();
					track.setMusicID(topic.getMusicID());
					track.setTopicID(topic.getTopicID());
					track.setTitle(topic.getTitle());
					track.setArtist(topic.getArtist());
					Playlist playlist = new Playlist();
					playlist.addTrack(track);
					PlayerManager.getInstance().setPlaylist(playlist);
					AppMRadar.getInstance().getIPlayerService().play();
				}
			} else {
				// remember last topic id
				mCurPlayingTopicID = topic.getTopicID();
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				Playlist playlist = new Playlist();
				playlist.addTrack(track);
				PlayerManager.getInstance().setPlaylist(playlist);
				AppMRadar.getInstance().getIPlayerService().play();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.floating_controller:
			try {
				// Pauses only when the current track is the one this page started, so the
				// controller never stops playback begun elsewhere.
				if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
					MusicTrack curTrack = AppMRadar.getInstance()
							.getIPlayerService().getPlaylist()
							.getSelectedTrack();
					if (curTrack.getTopicID().equals(mCurPlayingTopicID)) {
						AppMRadar.getInstance().getIPlayerService().pause();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.return_top:
			// toggling stack-from-bottom jumps the list back to its top
			if (!mListView.isStackFromBottom()) {
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			break;
		case R.id.linear_msg:
			startMsg();
			break;
		case R.id.linear_flow:
			follow();
			break;
		case R.id.personal_follow:
			// The follow, fan and favorite lists all get the viewed user's ID, not the logged-in
			// user's.
			ActivityFollowList.toActivity(this, String.valueOf(mUserID), mUserName);
			break;
		case R.id.personal_fan:
			ActivityFanList.toActivity(this, String.valueOf(mUserID), mUserName);
			break;
		case R.id.personal_favorite:
			ActivityFavShare.toActivityFavShare(this, String.valueOf(mUserID));
			break;
		default:
			break;
		}
	}

	// 关注或取消关注
	private void follow() {
		// Follows or unfollows depending on mIsFollowed, sending uid and obj_uid in the body. Only
		// a status of 1 flips the flag and redraws the button and label, and the dialog is closed
		// in onFinish on every path.
		progress.show();
		RequestParams urlParam = new RequestParams();
		urlParam.put("token", MRadar.Login.TOKEN);
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		postParams.put("obj_uid", String.valueOf(mUserID));
		if (mIsFollowed) {
			MRadarRestClient.post(
					"http://api.example/apptest/sns/user/unfollow",
					urlParam, postParams, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response);
							} else if (status == 1) {
								mIsFollowed = false;
								mIvFollow
										.setImageResource(mIsFollowed ? R.drawable.others_flow
												: R.drawable.others_flow_no);
								mTvFollow
										.setText(mIsFollowed ? R.string.others_follow_yes
												: R.string.others_follow_no);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							MRadarUtil.show(getApplicationContext(),
									R.string.dofail);
							Log.e(TAG, "onFailure statusCode = " + statusCode);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		} else {
			MRadarRestClient.post(
					"http://api.example/apptest/sns/user/follow",
					urlParam, postParams, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response);
							} else if (status == 1) {
								mIsFollowed = true;
								mIvFollow
										.setImageResource(mIsFollowed ? R.drawable.others_flow
												: R.drawable.others_flow_no);
								mTvFollow
										.setText(mIsFollowed ? R.string.others_follow_yes
												: R.string.others_follow_no);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil.show(getApplicationContext(),
									R.string.dofail);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		}
	}

	private void startMsg() {
		// Opens a conversation with the viewed user, passing the ID and name taken from the
		// intent.
		ActivityConversation.jumpTo(mContext, mUserID, mUserName);
	}

	@Override
	public void onTrackStart(MusicTrack track) {
		// The controller reacts only to the topic started here, but the adapter is notified for
		// every track event, whatever its source.
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			if (!MRadarUtil.isCH(getApplicationContext())) {
				mIvFloatingController.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackPause(MusicTrack track) {
		// Pausing the tracked topic hides the controller again; a later resume shows it.
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			mIvFloatingController.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackStop(MusicTrack track) {
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			mIvFloatingController.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackResume(MusicTrack track) {
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			if (!MRadarUtil.isCH(getApplicationContext())) {
				mIvFloatingController.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackBuffering(int percent) {

	}

	@Override
	public void onTrackProgress(long miliSeconds) {

	}

	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		// The adapter is redrawn on any player error, without checking which track failed.
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {

	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		// 发送count
		MRadarUtil.CountUtil.sendCountUpdata("listen", String.valueOf(track.getTopicID()) );
		Iterator<OrmTopic> iter = mTopics.iterator();
		while (iter.hasNext()) {
			OrmTopic toppic = iter.next();
			if (toppic.getTopicID().equals(mCurPlayingTopicID)) {
				toppic.setTotalListened(toppic.getTotalListened() + 1);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackCached(MusicTrack track) {

	}

}

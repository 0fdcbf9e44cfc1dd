/*
 * Shows two swipeable topic feeds, an all-users square and a followed-users feed, each held in an
 * in-memory list, cached in a per-user local database and shown by its own TopicListAdaptor. On
 * creation both lists are filled from the cache. Pull-to-refresh replaces a list and its table
 * from the server, and load-more appends older pages. Row clicks start playback through the player
 * service, toggle love or follow state through POST requests, or open share and comment screens
 * whose results bump counters in onActivityResult. Player callbacks come back through
 * PlayerEngineListener and redraw the lists and the floating controller.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFollow;
import com.brirebex.musicclient.orm.social.OrmTopicSquare;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.CirclePageIndicator;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.RefreshableView.PullToRefreshListener;
import com.brirebex.musicclient.widget.TopicListAdaptor;
import com.brirebex.musicclient.widget.TopicListAdaptor.TopicItemClickListener;
import com.brirebex.musicclient.widget.TopicListAdaptor.ViewHolderTopic;
import com.brirebex.musicclient.widget.TopicUtil;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广场
 * 
 */
public class FragmentPlaza extends Fragment implements OnClickListener,
		OnPageChangeListener, PlayerEngineListener,
		PullToRefreshListener, ActivityMain.OnMainListener{

	public static final String TAG = "FragmentPlaza";
	private TextView mTvTitle;
	private View mIvReturnTop;
	private ImageView mIvFloatingController;
	private ViewPager mViewPager;
	private ArrayList<View> mPages;
	/**
	 * Owned by mSquareAdaptor as its backing list, so it is only ever cleared or appended in
	 * place, never reassigned; the adaptor would keep showing a replaced list.
	 */
	private ArrayList<OrmTopic> mSquareTopics = new ArrayList<OrmTopic>();
	/**
	 * Backing list of mFollowAdaptor, kept in place for the same reason as mSquareTopics.
	 */
	private ArrayList<OrmTopic> mFollowTopics = new ArrayList<OrmTopic>();
	private RefreshableView mSquareView;
	private ListView mSquareListView;
	private TopicListAdaptor mSquareAdaptor;
	private RefreshableView mFollowView;
	private ListView mFollowListView;
	private TopicListAdaptor mFollowAdaptor;
	private PlazaViewPagerAdapter mPlazaViewPagerAdapter;
	private CirclePageIndicator mPageIndicator;
	private ProgressDialog progress;
	/**
	 * Topic ID of the track last started from this fragment; empty until the first play, and
	 * compared against player callbacks to tell this fragment's playback apart from others.
	 */
	private String mCurPlayingTopicID = "";
	/**
	 * Records which feed started the current playback (true for follow), so onTrackStart and
	 * onTrackPrepared touch only that list.
	 */
	private boolean isFollow;
	private SocialHelperAware mSocialHelperAware;
	/**
	 * True between onPause and onResume; onTrackStart uses it to avoid showing the float window
	 * while the fragment is not in front.
	 */
	private boolean isPause;
	/**
	 * Tags passed to clickTotalLoved and clickFollow to pick the matching DAO, adaptor and ORM
	 * subclass cast.
	 */
	private static final int TYPE_SQUARE = 0;
	private static final int TYPE_FOLLOW = 1;
	/**
	 * Kept across view re-creation so the pages, adaptors and scroll state survive when the
	 * fragment is detached and re-attached.
	 */
	private View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSocialHelperAware = new SocialHelperAware(getActivity(),MRadar.Login.UID);
		try {
			mSquareTopics.addAll(mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicSquare()
					.queryForAll()); // 获取所有广场消息
			mFollowTopics.addAll(mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicFollow()
					.queryForAll()); // 获取所有关注消息
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlayerManager.getInstance().removePlayListener(8);
		mSocialHelperAware.release();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Builds the view tree only once; later calls reuse mRootView and its already wired pages
		// and adaptors.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_plaza, container, false);
			progress = new ProgressDialog(getActivity());
			progress.setMessage(MRadarUtil.getString(getActivity(), R.string.loading));
			progress.setCancelable(true);
			mTvTitle = (TextView) mRootView.findViewById(R.id.title);
			mIvReturnTop = mRootView.findViewById(R.id.return_top);
			mIvReturnTop.setOnClickListener(this);
			mIvFloatingController = (ImageView) mRootView.findViewById(R.id.floating_controller);
			mIvFloatingController.setOnClickListener(this);
			mIvFloatingController.setVisibility(View.INVISIBLE);
			mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
			// Inflated with the pager as parent only for layout params; attachToRoot is false
			// because PlazaViewPagerAdapter adds the pages itself.
			mSquareView = (RefreshableView) inflater.inflate(R.layout.tabview_plaza_all, mViewPager, false);// 创建广场和关注
			mFollowView = (RefreshableView) inflater.inflate(R.layout.tabview_plaza_follow, mViewPager, false);
			mPages = new ArrayList<View>(2);
			mPages.add(mSquareView);
			mPages.add(mFollowView);
			mPlazaViewPagerAdapter = new PlazaViewPagerAdapter(mPages);
			mViewPager.setAdapter(mPlazaViewPagerAdapter);
			mPageIndicator = (CirclePageIndicator) mRootView.findViewById(R.id.indicator);
			mPageIndicator.setViewPager(mViewPager, 0);
			// This fragment is registered on the indicator rather than directly on the pager.
			mPageIndicator.setOnPageChangeListener(this);
			// init views
			initSquareView();
			initFollowView();

		} else {
			// A reused root view may still be attached to its previous container; Android throws
			// IllegalStateException when a view that already has a parent is added again, so it is
			// detached first.
			ViewGroup parent = (ViewGroup) mRootView.getParent();
			if (parent != null) {
				parent.removeView(mRootView);
			}
		}
		// The square is refreshed on every view creation when its stored refresh time is judged
		// stale or when the cache gave no rows; the follow feed waits until its tab is selected.
		if (MRadarUtil.isRefresh(getActivity(), "plaza_square_lasttime") || mSquareTopics.size() == 0) {
			mSquareView.Refresh();
		}
		
		// Registers for calls from the main activity, such as refreshAgain.
		ActivityMain.getInstance().setListener(this);
		
		return mRootView;
	}

	private void initSquareView() {
		mSquareView.setOnRefreshListener(this);
		mSquareListView = mSquareView.getListView();
		// Both pages share one return-to-top button, so each scroll listener only changes it while
		// its own page is the pager's current item.
		mSquareView.setScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mViewPager.getCurrentItem() == 0) {
					if (firstVisibleItem > 0) {
						mIvReturnTop.setVisibility(View.VISIBLE);
					} else {
						mIvReturnTop.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
		// Bound to mSquareTopics itself, so edits to that list followed by notifyDataSetChanged
		// are what redraw the rows.
		mSquareAdaptor = new TopicListAdaptor(getActivity(), mSquareTopics,
				0);
		mSquareAdaptor.setClickListener(new TopicItemClickListener() {

			@Override
			public void onTotalSharedClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				// 1001 is echoed back as the result code and tells onActivityResult to bump the
				// share count of a square row.
				clickTotalShared(topic, holder.mPosition,1001);
			}

			@Override
			public void onTotalLovedClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				clickTotalLoved(TYPE_SQUARE, topic);
			}

			@Override
			public void onTotalCommentsClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				// 1003 makes onActivityResult bump the comment count of the square row at
				// holder.mPosition.
				clickTotalComments(topic,holder.mPosition,1003);
			}

			@Override
			public void onIconClicked(OrmTopic topic, ViewHolderTopic holder, int position) {
				ActivityOthers.toActivity(getActivity(),topic.getUserID(), topic.getUserName(), topic.getIconUrl(), topic.isFollowed());
			}

			@Override
			public void onIcon1Clicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
				ActivityOthers.toActivity(getActivity(),topic.getC1UserID(), topic.getC1UserName(), topic.getC1IconUrl(), false);
			}

			@Override
			public void onOriginalClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				ActivityOthers.toActivity(getActivity(),topic.getOriginalUserID(), topic.getOriginalUserName(), topic.getOriginalIconUrl(), false);
			}

			@Override
			public void onArtworkClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				MobclickAgent.onEvent(getActivity(), "square_play");
				// Set before clickArtwork so the player callbacks that follow know the square list
				// started this playback.
				isFollow = false;
				clickArtwork(topic);
			}

			@Override
			public void onFollowClicked(OrmTopic topic, ViewHolderTopic holder, int position) {
				clickFollow(TYPE_SQUARE ,topic);
			}

			@Override
			public void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
				// Builds a lightweight track from the row; only music ID, topic ID, title and
				// artist are carried to the single-song screen.
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				// If this row is the track last started here, the single-song screen is opened in
				// its service-backed form instead of starting fresh.
				if(mCurPlayingTopicID.equals(topic.getTopicID())){
					ActivitySingle_CH.toActivitySingleFromService(getActivity(),
							MRadarUtil.getDoresoMusicTrack(track));
				}else{
					ActivitySingle_CH.toActivitySingle(getActivity(),
							MRadarUtil.getDoresoMusicTrack(track));
				}
			}
		});
		
		mSquareListView.setAdapter(mSquareAdaptor);
	}

	private void initFollowView() {
		mFollowListView = mFollowView.getListView();
		mFollowView.setScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mViewPager.getCurrentItem() == 1) {
					if (firstVisibleItem > 0) {
						mIvReturnTop.setVisibility(View.VISIBLE);
					} else {
						mIvReturnTop.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
		
		// Both pages share this fragment as refresh listener; onRefresh and onLoadMore tell them
		// apart by comparing the view reference.
		mFollowView.setOnRefreshListener(this);
		mFollowAdaptor = new TopicListAdaptor(getActivity(), mFollowTopics,
				0);
		mFollowAdaptor.setClickListener(new TopicItemClickListener() {

			@Override
			public void onTotalSharedClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				 // 1002 marks a follow-feed share for onActivityResult.
				 clickTotalShared(topic,holder.mPosition,1002);
			}

			@Override
			public void onTotalLovedClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				clickTotalLoved(TYPE_FOLLOW,topic);
			}

			@Override
			public void onTotalCommentsClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				// 1004 marks a follow-feed comment for onActivityResult.
				clickTotalComments(topic,position,1004);
			}

			@Override
			public void onIconClicked(OrmTopic topic, ViewHolderTopic holder, int position) {
				ActivityOthers.toActivity(getActivity(),topic.getUserID(), topic.getUserName(), topic.getIconUrl(), topic.isFollowed());
			}

			@Override
			public void onIcon1Clicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
				ActivityOthers.toActivity(getActivity(),topic.getC1UserID(), topic.getC1UserName(), topic.getC1IconUrl(), false);
			}

			@Override
			public void onOriginalClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				ActivityOthers.toActivity(getActivity(),topic.getOriginalUserID(), topic.getOriginalUserName(), topic.getOriginalIconUrl(), false);
			}

			@Override
			public void onArtworkClicked(OrmTopic topic,
					ViewHolderTopic holder, int position) {
				MobclickAgent.onEvent(getActivity(), "follow_play");
				// Marks the follow list as the source of playback for the callbacks that follow.
				isFollow = true;
				clickArtwork(topic);
			}

			@Override
			public void onFollowClicked(OrmTopic topic, ViewHolderTopic holder, int position) {
				clickFollow(TYPE_FOLLOW,topic);
			}
			@Override
			public void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder,
					int position) {
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				if(mCurPlayingTopicID.equals(topic.getTopicID())){
					ActivitySingle_CH.toActivitySingleFromService(getActivity(),
							MRadarUtil.getDoresoMusicTrack(track));
				}else{
					ActivitySingle_CH.toActivitySingle(getActivity(),
							MRadarUtil.getDoresoMusicTrack(track));
				}
				
			}
		});
		
		mFollowListView.setAdapter(mFollowAdaptor);
	}

	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
		// Registers for player events under slot 8 on every resume; onDestroy removes the same
		// slot.
		PlayerManager.getInstance().setPlayEngineListener(this, 8);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
	}
	/**
	 * 分享
	 * 
	 * @param topic
	 */
	private void clickTotalShared(OrmTopic topic, int position , int type) {

		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5(topic.getMusicID());
		track.setName(topic.getTitle());
		track.setArtist(topic.getArtist());
		toActivityResult(track, topic.getOriginalTopicID(), topic.getTopicID() , 1000 ,position,type);
	}
	private void toActivityResult(DoresoMusicTrack track, String ffid, String pfid,int requestCode,int position, int type) {
		// An original topic ID of "0" means the row is not a repost, so the topic's own ID is sent
		// as both IDs; for example ffid "0" and pfid "57" send "57" twice.
		Logger.e("ffidpfid", "ffid:" + ffid + "\npfid:" + pfid);if(ffid.equals("0")){ffid=pfid;};
		Intent intent = new Intent(getActivity(), ActivityFoward.class);
		intent.putExtra("toshare", track);
		intent.putExtra("toshareffid", ffid);
		intent.putExtra("tosharepfid", pfid);
		intent.putExtra("position", position);
		intent.putExtra("type", type);
		// onActivityResult only acts if the returned intent carries the "position" extra back.
		startActivityForResult(intent, requestCode);
	}
	private void clickTotalComments(OrmTopic topic, final int position , int resultCode) {
		// The topic ID goes out as "tocommentmd5" with object type "feed".
		toCommentSong(String.valueOf(topic.getTopicID()),"feed",resultCode,position);

	}
	/**
	 * Request code is always 1000, like sharing; the feed-specific code 1003 or 1004 goes in the
	 * "resultCode" extra for the comment screen to return.
	 */
	private void toCommentSong(String obj_id, String type, int resultCode, int position) {
		
		Intent intent = new Intent(getActivity(), ActivityComment.class);
		intent.putExtra("tocommenttype", type);
		intent.putExtra("tocommentmd5", obj_id);
		intent.putExtra("resultCode", resultCode);
		intent.putExtra("position", position);
		startActivityForResult(intent, 1000);
	}
	/**
	 * 喜欢广播
	 * 
	 * @param type
	 * @param topic
	 */
	private void clickTotalLoved(final int type, final OrmTopic topic) {
	
		// Shown before the request; each response path dismisses it, and onFinish dismisses it
		// again so it closes whatever the outcome.
		progress.show();
		Log.e(TAG, "onTotalLovedClicked fid = " + topic.getTopicID());
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		urlParams.put("type", "feed");
		urlParams.put("obj_id", String.valueOf(topic.getTopicID()));
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		String url = "";
		if (topic.isLoved()) {
			url = "http://server.example/apptest/sns/user/uncollect";
			MRadarRestClient.post(url, urlParams, postParams,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							// Response status 0 is passed to the login check, 1 means the server
							// accepted the change, and any other value only shows a failure toast.
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(getActivity(),
										response);
							} else if (status == 1) {
								// The count is changed locally instead of reloaded, for example 5
								// loves becomes 4, then written back to the cache table of the
								// feed the row came from.
								topic.setTotalLoved(topic.getTotalLoved() - 1);
								topic.setLoved(false);
								try {
									// The cast to OrmTopicSquare or OrmTopicFollow relies on type
									// matching the list the topic came from, since each list holds
									// only its own subclass.
									if(type==TYPE_SQUARE){
									mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicSquare()
											.update((OrmTopicSquare) topic);
									}else if(type==TYPE_FOLLOW){
										mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicFollow()
										.update((OrmTopicFollow) topic);
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
								if(type==TYPE_SQUARE){
									mSquareAdaptor.notifyDataSetChanged();
								}else if(type==TYPE_FOLLOW){
									mFollowAdaptor.notifyDataSetChanged();
								}
							
								MRadarUtil.show(getActivity(),
										R.string.dosuccess);
							} else {
								MRadarUtil.show(getActivity(),
										R.string.dofail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil.show(getActivity(), R.string.dofail);
							progress.dismiss();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		} else {
			url = "http://server.example/apptest/sns/user/collect";
			MRadarRestClient.post(url, urlParams, postParams,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(getActivity(),
										response);
							} else if (status == 1) {
								// Mirror of the uncollect path: the count goes up by one, say 4 to
								// 5, and the loved flag is set before the row is saved.
								topic.setTotalLoved(topic.getTotalLoved() + 1);
								topic.setLoved(true);
								try {
									if(type==TYPE_SQUARE){
										mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicSquare()
												.update((OrmTopicSquare) topic);
										}else if(type==TYPE_FOLLOW){
											mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicFollow()
											.update((OrmTopicFollow) topic);
										}
								} catch (SQLException e) {
									e.printStackTrace();
								}
								if(type==TYPE_SQUARE){
									mSquareAdaptor.notifyDataSetChanged();
								}else if(type==TYPE_FOLLOW){
									mFollowAdaptor.notifyDataSetChanged();
								}
								
								MRadarUtil.show(getActivity(),
										R.string.dosuccess);
							} else {
								MRadarUtil.show(getActivity(),
										R.string.dofail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil.show(getActivity(), R.string.dofail);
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
	/**
	 * 点击操作：播放
	 * 
	 * @param topic
	 */
	private void clickArtwork(final OrmTopic topic) {
		// The floating controller is made visible only when isCH is false.
		if (MRadarUtil.isCH(getActivity())) {
		} else if (MRadarUtil.isCH(getActivity())) {

		} else {
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		try {
			// Clicking the artwork of the track that is playing pauses it; any other case,
			// including the same track while paused, builds a fresh one-track playlist and plays
			// it from the start.
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				MusicTrack curTrack = AppMRadar.getInstance()
						.getIPlayerService().getPlaylist().getSelectedTrack();
				if (curTrack.getTopicID().equals(topic.getTopicID())) { // 点击正在播放的歌曲，暂停
					AppMRadar.getInstance().getIPlayerService().pause();
				} else {
					// Stored before play so that the onTrackStart callback, which compares topic
					// IDs, recognises this track.
					mCurPlayingTopicID = topic.getTopicID();
					final MusicTrack track = new MusicTrack();
					track.setMusicID(topic.getMusicID());
					track.setTopicID(topic.getTopicID());
					track.setTitle(topic.getTitle());
					track.setArtist(topic.getArtist());
					// A single-track playlist replaces whatever the player held, so playback stops
					// after this topic.
					final Playlist playlist = new Playlist();
					playlist.addTrack(track);
					PlayerManager.getInstance().setPlaylist(playlist);
					AppMRadar.getInstance().getIPlayerService().play();
				}
			} else {
				mCurPlayingTopicID = topic.getTopicID();
				final MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				final Playlist playlist = new Playlist();
				playlist.addTrack(track);
				PlayerManager.getInstance().setPlaylist(playlist);
				AppMRadar.getInstance().getIPlayerService().play();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点击关注操作
	 * @param type
	 * @param topic
	 */
	private void clickFollow(final int type , final OrmTopic topic) {
		progress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		postParams.put("obj_uid", String.valueOf(topic.getUserID()));
		if (topic.isFollowed()) {
			String url = "http://server.example/apptest/sns/user/unfollow";
			MRadarRestClient.post(url, urlParams, postParams,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(getActivity(),
										response);
							} else if (status == 1) {
								if (type == TYPE_SQUARE) {
									updateSquareFollowed(false,
											topic.getUserID());
								} else if (type == TYPE_FOLLOW) {
									updateFollowFollowed(false,
											topic.getUserID());
								}
								
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil.show(getActivity(), R.string.dofail);
							progress.dismiss();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		} else {
			String url = "http://server.example/apptest/sns/user/follow";
			MRadarRestClient.post(url, urlParams, postParams,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(getActivity(),
										response);
							} else if (status == 1) {
								if (type == TYPE_SQUARE) {
									updateSquareFollowed(true, topic.getUserID());
								} else if (type == TYPE_FOLLOW) {
									updateFollowFollowed(true, topic.getUserID());
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil.show(getActivity(), R.string.dofail);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Pauses only when the playing track is the one started from this fragment;
		// TextUtils.equals also copes with a null topic ID.
		case R.id.floating_controller:
			try {
				if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
					MusicTrack curTrack = AppMRadar.getInstance()
							.getIPlayerService().getPlaylist().getSelectedTrack();
					if (TextUtils.equals(curTrack.getTopicID(), mCurPlayingTopicID)) { // 点击正在播放的歌曲，暂停
						AppMRadar.getInstance().getIPlayerService().pause();
					}
				} 
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			break;
		case R.id.return_top:
			if (mViewPager.getCurrentItem() == 0) {
				// Turning stackFromBottom on and then off makes the list lay out again from its
				// top, which is how the button jumps the current page back to the first row.
				if (!mSquareListView.isStackFromBottom()) {
					mSquareListView.setStackFromBottom(true);
				}
					mSquareListView.setStackFromBottom(false);
			} else {
				if (!mFollowListView.isStackFromBottom()) {
					mFollowListView.setStackFromBottom(true);
				}
					mFollowListView.setStackFromBottom(false);
			}

			break;
		}
	}

	/**
	 * Follow state belongs to a user, not a topic, so every row by obj_uid is changed and each one
	 * is saved to the square table on its own.
	 */
	private void updateSquareFollowed(boolean isFollowed, String obj_uid) {
		Iterator<OrmTopic> iterator = mSquareTopics.iterator();
		while (iterator.hasNext()) {
			// Rows in mSquareTopics are always OrmTopicSquare, since both the cache query and the
			// parser produce that subclass.
			final OrmTopicSquare topic = (OrmTopicSquare) iterator.next();
			if (topic.getUserID().equals(obj_uid)) {
				topic.setFollowed(isFollowed);
				try {
					mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicSquare()
							.update(topic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		mSquareAdaptor.notifyDataSetChanged();
		
	
	}

	private void updateFollowFollowed(boolean isFollowed, String obj_uid) {
		// Same as updateSquareFollowed, for the follow list and its table.
		Iterator<OrmTopic> iterator = mFollowTopics.iterator();
		while (iterator.hasNext()) {
			OrmTopicFollow topic = (OrmTopicFollow) iterator.next();
			if (topic.getUserID().equals(obj_uid)) {
				topic.setFollowed(isFollowed);
				try {
					mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoTopicFollow()
							.update(topic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		mFollowAdaptor.notifyDataSetChanged();
		
	
	}
	

	public int getBarHeight() {
		// 38 is returned unchanged if any reflective step fails.
		int statusHeight = 38;
		Class<?> dimenClass = null;
		Object dimens = null;
		Field field = null;
		int resId = 0;
		try {
			// Reads the resource ID of status_bar_height from the platform's internal dimen class
			// by reflection, then asks the resources for its size in pixels.
			dimenClass = Class.forName("com.android.internal.R$dimen");
			dimens = dimenClass.newInstance();
			field = dimenClass.getField("status_bar_height");
			resId = Integer.parseInt(field.get(dimens).toString());
			statusHeight = getResources().getDimensionPixelSize(resId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusHeight;

	}

	public static int dip2px(Context con, float dpValue)

	{

		// Scales by the screen density and rounds half up; for example 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.0, returned as 5.
		final float scale = con.getResources().getDisplayMetrics().density;

		return (int) (dpValue * scale + 0.5f);

	}

	/**
	 * Pager adapter over a fixed list of pre-built page views; each view is also the key object
	 * the pager tracks.
	 */
	class PlazaViewPagerAdapter extends PagerAdapter {

		private List<View> mPages;

		public PlazaViewPagerAdapter(List<View> pages) {
			mPages = pages;
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only taken off the pager; it stays in mPages and the same instance is
			// added back later, so list state and adaptors survive.
			container.removeView(mPages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPages.get(position));
			return mPages.get(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Page 0 is the square and page 1 is the follow feed, matching the order views were added
		// to mPages.
		if (position == 0) {
			mTvTitle.setText(R.string.plaza_tab_plaza);
		} else if (position == 1) {
			mTvTitle.setText(R.string.plaza_tab_follow);
			// The follow feed is fetched on first selection or when its stored time is judged
			// stale, not in onCreateView.
			if (MRadarUtil.isRefresh(getActivity(), "plaza_follow_lasttime")) {
				mFollowView.Refresh();
			}
		}
	}

	@Override
	public void onTrackStart(final MusicTrack track) {
		// Posted to the UI thread because views and adaptors are touched here.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Reacts only to the track this fragment started: outside isCH it shows the
				// floating controller, under isCH it shows the app's float window unless the
				// fragment is paused.
				if (TextUtils.equals(track.getTopicID(), mCurPlayingTopicID)) {
					if (!MRadarUtil.isCH(getActivity())) {
						mIvFloatingController.setVisibility(View.VISIBLE);
					} else if(!isPause){
						
						AppMRadar.getInstance().showFloatWindow(MRadarUtil.getDoresoMusicTrack(track));
					}
				}
				// Only the list that started playback is redrawn, chosen by isFollow.
				if (isFollow) {
					mFollowAdaptor.notifyDataSetChanged();
				} else {
				
					mSquareAdaptor.notifyDataSetChanged();
				}
			

			}
		});
	}

	@Override
	public void onTrackPause(final MusicTrack track) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Hides the controller only for this fragment's track; both lists are redrawn
				// because either may show that track's state.
				if (track.getTopicID().equals(mCurPlayingTopicID)) {
					mIvFloatingController.setVisibility(View.INVISIBLE);
				}
				mFollowAdaptor.notifyDataSetChanged();
				mSquareAdaptor.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onTrackStop(final MusicTrack track) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same handling as a pause.
				if (track.getTopicID().equals(mCurPlayingTopicID)) {
					mIvFloatingController.setVisibility(View.INVISIBLE);
				}
				mFollowAdaptor.notifyDataSetChanged();
				mSquareAdaptor.notifyDataSetChanged();

			}
		});
	}


	@Override
	public void onTrackResume(final MusicTrack track) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shows the controller again, only when isCH is false, for this fragment's track.
				if (track.getTopicID().equals(mCurPlayingTopicID)) {
					if (MRadarUtil.isCH(getActivity())) {

					} else if (MRadarUtil.isCH(getActivity())) {

					} else {
						mIvFloatingController.setVisibility(View.VISIBLE);
					}
				}
				mFollowAdaptor.notifyDataSetChanged();
				mSquareAdaptor.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onTrackBuffering(int percent) {

	}

	@Override
	public void onTrackProgress(long miliSeconds) {
	}

	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		// Any error hides the controller and shows a load failure toast, without checking which
		// track failed; the method always returns true.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mFollowAdaptor.notifyDataSetChanged();
				mSquareAdaptor.notifyDataSetChanged();
				mIvFloatingController.setVisibility(View.INVISIBLE);
				MRadarUtil.show(getActivity(), R.string.loadfail);
			}
		});
		
		return true;
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {

	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		// Sends a "listen" count for the prepared track, then adds one listen to the first row of
		// the source list whose topic ID is mCurPlayingTopicID; the new count is kept only in
		// memory, not saved to the cache.
		MRadarUtil.CountUtil.sendCountUpdata("listen", track.getTopicID()+"");
		if (isFollow) {
			Iterator<OrmTopic> iter = mFollowTopics.iterator();
			while (iter.hasNext()) {
				OrmTopic toppic = iter.next();
				if (toppic.getTopicID().equals(mCurPlayingTopicID)) {
					toppic.setTotalListened(toppic.getTotalListened() + 1);
					break;
				}
			}
			mFollowAdaptor.notifyDataSetChanged();

		} else {
			Iterator<OrmTopic> iter = mSquareTopics.iterator();
			while (iter.hasNext()) {
				OrmTopic toppic = iter.next();
				if (toppic.getTopicID().equals(mCurPlayingTopicID)) {
					toppic.setTotalListened(toppic.getTotalListened() + 1);
					break;
				}
			}
			mSquareAdaptor.notifyDataSetChanged();
		}

	}

	@Override
	public void onTrackCached(MusicTrack track) {

	}

	/**
	 * 刷新监听
	 */
	@Override
	public void onRefresh(RefreshableView view) {
		// Offline refreshes end at once with a failed finish and a toast, so no request is sent.
		if (!NetUtil.isNetworkEnable(getActivity())) {
			MRadarUtil.show(getActivity(), R.string.connect_error);
			view.finishRefreshing(false);
		} else {
			// Square refresh asks for the newest 10 topics. A JSON object reply carries an error
			// status, while a JSON array reply carries the topics.
			if (view == mSquareView) {
				RequestParams urlParams = new RequestParams();
				urlParams.put("token", MRadar.Login.TOKEN);
				urlParams.put("count", "10");
				RequestParams postParams = new RequestParams();
				postParams.put("uid", MRadar.Login.UID);
				String url = "http://server.example/apptest/sns/square/getlist";
				MRadarRestClient.post(url, urlParams, postParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								Log.e(TAG, "onSuccess = " + response.toString());
								int status = response.optInt("status");
								if (status == 0) {
									MRadarUtil.LoginUtil.checkLogin(getActivity(),
											response);
								}
								mSquareView.finishRefreshing(false);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONArray response) {
								Log.e(TAG, "onSuccess = " + response.toString());
								List<OrmTopicSquare> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopicSquare.class);
								// The list is cleared and refilled in place so the adaptor keeps
								// the same backing list.
								mSquareTopics.clear();
								mSquareTopics.addAll(list);
								try {
									// The square table is emptied before the new page is saved, so
									// the cache holds only the latest fetch and does not keep
									// stale rows.
									mSocialHelperAware.getHelper(MRadar.Login.UID).clearTable(
											OrmTopicSquare.class);
									mSocialHelperAware.getHelper(MRadar.Login.UID).saveSquareTopicsInBatchTasks(list);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								try {
									// The list was just replaced, so a track started from it is
									// stopped; the empty-ID check keeps playback that was never
									// started here running.
									if (!TextUtils.isEmpty(mCurPlayingTopicID)
											&& AppMRadar.getInstance()
													.getIPlayerService().isPlaying()) {
										AppMRadar.getInstance()
												.getIPlayerService().stop();
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								mSquareAdaptor.notifyDataSetChanged();
								mSquareView.finishRefreshing(true,false);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								Log.e(TAG, "onFailure statusCode = " + statusCode);
								mSquareView.finishRefreshing(false);
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.loadfail),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Log.e(TAG, "onFailure statusCode = " + statusCode);
								mSquareView.finishRefreshing(false);
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.loadfail),
										Toast.LENGTH_SHORT).show();
							}

						});
			} else if (view == mFollowView) {
				// Follow refresh uses the feed endpoint with type my_following and the same page
				// size of 10.
				RequestParams urlParams = new RequestParams();
				urlParams.put("token", MRadar.Login.TOKEN);
				urlParams.put("count", "10");
				urlParams.put("type", "my_following");
				RequestParams postParams = new RequestParams();
				postParams.put("uid", MRadar.Login.UID);
				String url = "http://server.example/apptest/sns/feed/get_feeds";
				MRadarRestClient.post(url, urlParams, postParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								Log.e(TAG, "onSuccess = " + response.toString());
								int status = response.optInt("status");
								if (status == 0) {
									MRadarUtil.LoginUtil.checkLogin(getActivity(),
											response);
								}
								mFollowView.finishRefreshing(false);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONArray response) {
								Log.e(TAG, "onSuccess = " + response.toString());
								List<OrmTopicFollow> list = TopicUtil
										.parseAndSaveTopicJSON(response, OrmTopicFollow.class);
								mFollowTopics.clear();
								// An empty reply clears the in-memory list and shows a no-info
								// message but leaves the follow table as it was, and playback is
								// not stopped.
								if (list.size() > 0) {
									
									mFollowTopics.addAll(list);
									
									try {
										mSocialHelperAware.getHelper(MRadar.Login.UID).clearTable(OrmTopicFollow.class);
										mSocialHelperAware.getHelper(MRadar.Login.UID).saveFollowTopicsInBatchTasks(list);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									
									try {
										if (!TextUtils.isEmpty(mCurPlayingTopicID)
												&& AppMRadar.getInstance()
														.getIPlayerService().isPlaying()) {
											AppMRadar.getInstance()
													.getIPlayerService().stop();
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									mFollowAdaptor.notifyDataSetChanged();
								} else {
									MRadarUtil.show(getActivity(), R.string.noinfo);
								}
								mFollowView.finishRefreshing(true,false);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								Log.e(TAG, "onFailure statusCode = " + statusCode);
								mFollowView.finishRefreshing(false);
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.loadfail),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Log.e(TAG, "onFailure statusCode = " + statusCode);
								mFollowView.finishRefreshing(false);
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.loadfail),
										Toast.LENGTH_SHORT).show();
							}

						});
			}
		}
	}

	/**
	 * Fetches the next older page, using the last row's topic ID as max_id, so it expects the list
	 * to hold at least one topic; an empty list would make get(-1) throw.
	 */
	@Override
	public void onLoadMore(RefreshableView view) {
		if (view == mSquareView) {
			RequestParams urlParams = new RequestParams();
			urlParams.put("token", MRadar.Login.TOKEN);
			urlParams.put("count", "10");
			urlParams.put("max_id", String.valueOf(
					mSquareTopics.get(mSquareTopics.size() - 1).getTopicID()));
			RequestParams postParams = new RequestParams();
			postParams.put("uid", MRadar.Login.UID);
			String url = "http://server.example/apptest/sns/square/getlist";
			MRadarRestClient.post(url, urlParams, postParams,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONArray response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							List<OrmTopicSquare> list = TopicUtil
									.parseAndSaveTopicJSON(response, OrmTopicSquare.class);
							if (list.size() > 0) {
								mSquareTopics.addAll(list);
								try {
									mSocialHelperAware.getHelper(MRadar.Login.UID).saveSquareTopicsInBatchTasks(list);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								mSquareAdaptor.notifyDataSetChanged();
							} else {
								MRadarUtil.show(getActivity(), R.string.noinfo);
							}
							// A page shorter than the requested 10 is taken as the end; for
							// example 7 rows pass true and 10 rows pass false.
							mSquareView.finishLoadMore(list.size()<10);
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							// Failures end loading without the end-of-list flag, so another
							// attempt can be made.
							mSquareView.finishLoadMore();;
							Toast.makeText(getActivity(),
									getActivity().getString(R.string.loadfail),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							mSquareView.finishLoadMore();;
							Toast.makeText(getActivity(),
									getActivity().getString(R.string.loadfail),
									Toast.LENGTH_SHORT).show();
						}

					});
		} else if (view == mFollowView) {
			RequestParams urlParams = new RequestParams();
			urlParams.put("token", MRadar.Login.TOKEN);
			urlParams.put("count", "10");
			urlParams.put("max_id", String.valueOf(
					mFollowTopics.get(mFollowTopics.size() - 1).getTopicID()));
			urlParams.put("type", "my_following");
			RequestParams postParams = new RequestParams();
			postParams.put("uid", MRadar.Login.UID);
			String url = "http://server.example/apptest/sns/feed/get_feeds";
			MRadarRestClient.post(url, urlParams, postParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(getActivity(),
										response);
							}
							// A JSON object reply means an error status, so loading ends without
							// appending anything.
							mFollowView.finishLoadMore();
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONArray response) {
							Log.e(TAG, "onSuccess = " + response.toString());
							List<OrmTopicFollow> list = TopicUtil
									.parseAndSaveTopicJSON(response, OrmTopicFollow.class);
							if (list.size() > 0) {
								mFollowTopics.addAll(list);
								try {
									mSocialHelperAware.getHelper(MRadar.Login.UID).saveFollowTopicsInBatchTasks(list);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								mFollowAdaptor.notifyDataSetChanged();
							} else {
								MRadarUtil.show(getActivity(), R.string.noinfo);
							}
							mFollowView.finishLoadMore(list.size()<10);
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							mFollowView.finishLoadMore();
							Toast.makeText(getActivity(),
									getActivity().getString(R.string.loadfail),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							Log.e(TAG, "onFailure statusCode = " + statusCode);
							mFollowView.finishLoadMore();
							Toast.makeText(getActivity(),
									getActivity().getString(R.string.loadfail),
									Toast.LENGTH_SHORT).show();
						}

					});
		}
	}
	

	@Override
	public long getLastUpdateTime(RefreshableView view) {
		// Each feed keeps its own stored refresh time under a separate key; an unknown view gets
		// 0.
		long lasttime = 0;
		if (view == mSquareView) {
			lasttime = MRadarUtil.getRefreshLastTime(getActivity(),
					"plaza_square_lasttime");
		} else if (view == mFollowView) {
			lasttime = MRadarUtil.getRefreshLastTime(getActivity(),
					"plaza_follow_lasttime");
		}
		return lasttime;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long time) {
		if (view == mSquareView) {
			MRadarUtil.saveRefreshLastTime(getActivity(), time,
					"plaza_square_lasttime");
		} else if (view == mFollowView) {
			// The follow feed's time is saved only when it has rows; otherwise it is reset to 0.
			if (mFollowTopics.size() > 0) {
				MRadarUtil.saveRefreshLastTime(getActivity(), time,
						"plaza_follow_lasttime");
			} else {
				MRadarUtil.saveRefreshLastTime(getActivity(), 0,
						"plaza_follow_lasttime");
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the share and comment screens are started with request code 1000; resultCode
		// selects the feed and counter, and the returned position selects the row.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.e(TAG, "requestCode:" + requestCode+"///resultCode"+resultCode);
		if (data != null) {
		
				if (requestCode == 1000) {
					int position = data.getIntExtra("position", -1) ;
					// Missing position data, read as -1, is ignored; for example result 1004 with
					// position 3 adds one comment to mFollowTopics.get(3).
					if(position!=-1){
						switch (resultCode) {
						case 1001:
							mSquareTopics.get(position).setTotalShared(mSquareTopics.get(position).getTotalShared()+1);
							mSquareAdaptor.notifyDataSetChanged();
							break;
						case 1002:
							mFollowTopics.get(position).setTotalShared(mFollowTopics.get(position).getTotalShared()+1);
							mFollowAdaptor.notifyDataSetChanged();
							break;
						case 1003:
							Logger.e("position", position+"//////");
							mSquareTopics.get(position).setTotalComments(mSquareTopics.get(position).getTotalComments()+1);
							mSquareAdaptor.notifyDataSetChanged();
							break;
						case 1004:
							mFollowTopics.get(position).setTotalComments(mFollowTopics.get(position).getTotalComments()+1);;
							mFollowAdaptor.notifyDataSetChanged();
							break;
						default:
							break;
						}
					}
				}
			
		}
		
	}

	@Override
	public boolean onBackListener() {
		return false;
	}
	
	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void refreshAgain() {
		// Refreshes only the visible page, and only when that view reports
		// STATUS_REFRESH_FINISHED, so a refresh is never started while one is already running.
		switch (mViewPager.getCurrentItem()) {
		case 0:
			if(mSquareView.getStatus()==RefreshableView.STATUS_REFRESH_FINISHED){
				mSquareView.Refresh();
			}
			break;
		case 1:
			if(mFollowView.getStatus()==RefreshableView.STATUS_REFRESH_FINISHED){
				mFollowView.Refresh();
			}
			break;
		default:
			break;
		}
		
	}

}

/*
 * Shows a list of favourited feed topics for the user in the "obj_uid" extra, and lets the viewer
 * like, follow, forward, comment on and play them. The list is filled first from the local
 * favourite-topic table, then replaced by a network fetch on pull-to-refresh and extended page by
 * page on load-more. Every row action goes through the same mFavTopics list, and the adapter is
 * notified after each change. Player callbacks registered in onCreate keep the floating
 * controller's visibility and listen counts in step with whichever topic this screen last started
 * playing.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFav;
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
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.RefreshableView.PullToRefreshListener;
import com.brirebex.musicclient.widget.TopicListAdaptor;
import com.brirebex.musicclient.widget.TopicListAdaptor.TopicItemClickListener;
import com.brirebex.musicclient.widget.TopicListAdaptor.ViewHolderTopic;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我喜欢的 activity
 * */
public class ActivityFavShare extends ActivityBase implements OnClickListener, PlayerEngineListener, PullToRefreshListener{


	/**
	 * List view owned by mRefreshableView; it is fetched from that widget rather than inflated
	 * separately, so the pull-to-refresh gestures apply to it.
	 */
	private ListView listview;

	private RefreshableView mRefreshableView;
	/**
	 * Shared by the like and follow requests: shown before each request and dismissed in every
	 * completion path.
	 */
	private ProgressDialog progress;
	/**
	 * Backing list shared with the adapter, so it is changed in place and never reassigned. The
	 * casts in the like and follow handlers rely on every element being an OrmTopicFav.
	 */
	private ArrayList<OrmTopic> mFavTopics = new ArrayList<OrmTopic>();

	/**
	 * Entry point for other screens. When no user is logged in it sends the user to login and
	 * shows a hint instead of opening this screen.
	 */
	public static void toActivityFavShare(Context context,String obj_uid){
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			ActivityLogin.toActivity(context);
			MRadarUtil.show(context, R.string.login_login);
		} else {
			Intent intent = new Intent(context, ActivityFavShare.class);
			intent.putExtra("obj_uid", obj_uid);
			context.startActivity(intent);
		}
	}
	private ImageView mIvFloatingController;
	private TopicListAdaptor adapter;
	/**
	 * Topic ID of the track this screen last asked the player to start. The player callbacks
	 * compare against it so they only react to that track; it stays empty until something is
	 * played here.
	 */
	private String mCurPlayingTopicID = "";
	private SocialHelperAware mSocialHelperAware;
	/**
	 * Owner of the favourites being shown. The local database helper, the server query and whether
	 * refresh times are saved all depend on it.
	 */
	private String obj_uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favshare);
		initview();
		// Registers under key 9; onDestroy removes the listener with the same key, so the two
		// numbers must stay equal.
		PlayerManager.getInstance().setPlayEngineListener(this,9);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlayerManager.getInstance().removePlayListener(9);
		// Releases the helper created in initview, so onCreate must have run before this.
		mSocialHelperAware.release();
	}

	private void initview(){
		// Read before the helper is built and before the refresh decision below, since both depend
		// on it.
		obj_uid = getIntent().getStringExtra("obj_uid");
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(this, R.string.loading));
		progress.setCancelable(true);
		
		mSocialHelperAware = new SocialHelperAware(this,obj_uid);
		// Shows cached favourites at once; a database error only leaves the list empty, which then
		// forces a network refresh for the own user.
		try {
			mFavTopics.addAll(mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().queryForAll());
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
		mIvFloatingController = (ImageView)findViewById(R.id.floating_controller);
		mIvFloatingController.setOnClickListener(this);
		// Hidden until a track from this screen starts or prepares.
		mIvFloatingController.setVisibility(View.INVISIBLE);

		mRefreshableView = (RefreshableView) findViewById(R.id.refreshableView);
		listview = mRefreshableView.getListView();
		adapter = new TopicListAdaptor(this, mFavTopics,0);
		listview.setAdapter(adapter);
		mRefreshableView.setOnRefreshListener(this);

		adapter.setClickListener(new TopicItemClickListener() {

			@Override
			public void onTotalSharedClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				clickTotalShared(toppic);
			}

			@Override
			public void onTotalLovedClicked(final OrmTopic toppic, final ViewHolderTopic viewholder,int position) {
				clickTotalLoved(toppic);
			}
			
			@Override
			public void onTotalCommentsClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				clickTotalComments(toppic);
			}

			@Override
			public void onArtworkClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				clickArtwork(toppic);
				
			}

			@Override
			public void onFollowClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				clickFollow(toppic);
			}

			@Override
			public void onIconClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				ActivityOthers.toActivity(ActivityFavShare.this, toppic.getUserID(),toppic.getUserName(),toppic.getIconUrl(),toppic.isFollowed());
			}

			@Override
			public void onIcon1Clicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				ActivityOthers.toActivity(ActivityFavShare.this, toppic.getC1UserID(),toppic.getC1UserName(),toppic.getC1IconUrl(),false);
			}

			@Override
			public void onOriginalClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				ActivityOthers.toActivity(ActivityFavShare.this, toppic.getOriginalUserID(),toppic.getOriginalUserName(),toppic.getOriginalIconUrl(),toppic.isFollowed());
			}

			@Override
			public void onAlbumClicked(OrmTopic toppic, ViewHolderTopic viewholder,int position) {
				MusicTrack track = new MusicTrack();
				track.setMusicID(toppic.getMusicID());
				track.setTopicID(toppic.getTopicID());
				track.setTitle(toppic.getTitle());
				track.setArtist(toppic.getArtist());
				// Compares with the topic this screen started: the same topic opens the song page
				// attached to the running player service, any other topic opens it as a fresh
				// page.
				if(toppic.getTopicID().equals(mCurPlayingTopicID)){//同一首			
					ActivitySingle_CH.toActivitySingleFromService(ActivityFavShare.this, MRadarUtil.getDoresoMusicTrack(track));
				}else{
					ActivitySingle_CH.toActivitySingle(ActivityFavShare.this, MRadarUtil.getDoresoMusicTrack(track));
				}		
			}
		});
		// For the logged-in user's own list, the cache is reused unless the saved refresh time is
		// stale or nothing was cached. Another user's list is always fetched, since
		// setLastUpdateTime stores no time for it.
		if(obj_uid.equals(MRadar.Login.UID)){
			if (MRadarUtil.isRefresh(getApplicationContext(), "favshare_lasttime") || mFavTopics.size() == 0) {
				mRefreshableView.Refresh();
			}
		}else{
			mRefreshableView.Refresh();
		}
	}
	
	/**
	 * Forwards the topic by building a DoresoMusicTrack whose md5 carries the topic's music ID,
	 * passing both the original topic ID and this topic's ID.
	 */
	private void clickTotalShared(OrmTopic toppic){
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5(toppic.getMusicID());
		track.setName(toppic.getTitle());
		track.setArtist(toppic.getArtist());
		ActivityFoward.toActivity(this, track,toppic.getOriginalTopicID(),toppic.getTopicID());
	}
	
	/**
	 * Toggles the like on a topic: already liked posts to uncollect, otherwise to collect. Both
	 * branches send the token, type "feed" and the topic ID as params, with the caller's uid as
	 * data.
	 */
	private void clickTotalLoved(final OrmTopic toppic){
		progress.show();
		Log.e(TAG, "onTotalLovedClicked fid = "+toppic.getTopicID());
		RequestParams params = new RequestParams();
		params.put("token", MRadar.Login.TOKEN);
		params.put("type", "feed");
		params.put("obj_id", String.valueOf(toppic.getTopicID()));
		RequestParams data = new RequestParams();
		data.put("uid", MRadar.Login.UID);
		
		if(toppic.isLoved()){
			MRadarRestClient.post("https://sns.example/apptest/sns/user/uncollect", params, data, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.e(TAG, "onSuccess = "+response.toString());
					progress.dismiss();
					// A missing status reads as 0 through optInt. 0 is passed to the login check,
					// 1 means success, and any other value shows the failure message.
					int status = response.optInt("status");
					if(status == 0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					}else if(status == 1){
						// Only after the server confirms is the local count lowered, the flag
						// cleared and the row saved. A liked topic with 5 likes becomes 4 and
						// unliked.
						toppic.setTotalLoved(toppic.getTotalLoved() - 1);
						toppic.setLoved(false);
						try {
							// Persists the change in the favourites table so the cached list shown
							// on the next launch matches.
							mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().update((OrmTopicFav) toppic);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						MRadarUtil.show(ActivityFavShare.this, R.string.dosuccess);
					}else{
						MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(TAG, "onFailure statusCode = "+statusCode);
					MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
					progress.dismiss();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish also dismisses the dialog, so it closes even on paths that skip the
					// success and failure dismissals; dismissing twice is harmless.
					progress.dismiss();
				}
				
			});
		}else{
			MRadarRestClient.post("https://sns.example/apptest/sns/user/collect", params, data, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.e(TAG, "onSuccess = "+response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if(status == 0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					}else if(status == 1){
						// Mirror of the uncollect branch: 5 likes become 6 and the flag is set.
						toppic.setTotalLoved(toppic.getTotalLoved() + 1);
						toppic.setLoved(true);
						try {
							mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().update((OrmTopicFav) toppic);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						MRadarUtil.show(ActivityFavShare.this, R.string.dosuccess);
					}else{
						MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(TAG, "onFailure statusCode = "+statusCode);
					MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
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
	
	private void clickTotalComments(OrmTopic toppic){		
		// Opens comments keyed by the topic ID as a string with type "feed".
		ActivityComment.toCommentSong(this, String.valueOf(toppic.getTopicID()),"feed");
	}
	
	/**
	 * Play and pause toggle for a row. If the player is already playing this topic it pauses;
	 * otherwise it builds a one-track playlist for the topic, makes it current and plays. The
	 * controller is shown right away, before any player callback arrives.
	 */
	private void clickArtwork(OrmTopic toppic){
		mIvFloatingController.setVisibility(View.VISIBLE);
		try {
			if(AppMRadar.getInstance().getIPlayerService().isPlaying()){
				MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
				// Compares with the player's selected track instead of mCurPlayingTopicID, so a
				// track started elsewhere with the same topic ID is also paused here.
				if(curTrack.getTopicID().equals(toppic.getTopicID())){
					AppMRadar.getInstance().getIPlayerService().pause();
				}else{
					// Set before play so the player callbacks, which compare against this ID,
					// recognise the new track.
					mCurPlayingTopicID = toppic.getTopicID();
					MusicTrack track = new MusicTrack();
					track.setMusicID(toppic.getMusicID());
					track.setTopicID(toppic.getTopicID());					
					Playlist pl = new Playlist();
					pl.addTrack(track);
					// Replaces the whole playlist, so only this one topic is queued.
					PlayerManager.getInstance().setPlaylist(pl);
					
					AppMRadar.getInstance().getIPlayerService().play();
				}
			}else{
				mCurPlayingTopicID = toppic.getTopicID();
				MusicTrack track = new MusicTrack();
				track.setMusicID(toppic.getMusicID());				
				track.setTopicID(toppic.getTopicID());
				Playlist pl = new Playlist();
				pl.addTrack(track);
				PlayerManager.getInstance().setPlaylist(pl);
				AppMRadar.getInstance().getIPlayerService().play();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toggles following the topic's author through unfollow or follow. The target user goes in
	 * data as obj_uid; the status handling matches the like requests.
	 */
	private void clickFollow(final OrmTopic toppic){
		progress.show();
		RequestParams params = new RequestParams();
		params.put("token", MRadar.Login.TOKEN);
		RequestParams data = new RequestParams();
		data.put("uid", MRadar.Login.UID);
		data.put("obj_uid", String.valueOf(toppic.getUserID()));
		if(toppic.isFollowed()){
			MRadarRestClient.post("https://sns.example/apptest/sns/user/unfollow", params, data, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.e(TAG, "onSuccess = "+response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if(status == 0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					}else if(status == 1){
						// Passes the author's ID so every row by that author is updated, not just
						// the tapped one.
						updateSquareFollowed(false,toppic.getUserID());
					}else{
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(TAG, "onFailure statusCode = "+statusCode);
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
					progress.dismiss();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				}
				
			});
		}else{
			MRadarRestClient.post("https://sns.example/apptest/sns/user/follow", params, data, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.e(TAG, "onSuccess = "+response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if(status == 0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					}else if(status == 1){
						updateSquareFollowed(true,toppic.getUserID());
					}else{
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(TAG, "onFailure statusCode = "+statusCode);
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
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
	 * Sets the followed flag on every topic whose author matches UserID and saves each changed
	 * row. With three rows by the same author, all three change and are saved, then the list
	 * redraws once.
	 */
	private void updateSquareFollowed(boolean followed,String UserID){
		Iterator<OrmTopic> iterator = mFavTopics.iterator();
		while(iterator.hasNext()){
			OrmTopicFav topic = (OrmTopicFav) iterator.next();
			if(topic.getUserID().equals(UserID)){
				topic.setFollowed(followed);
				try {
					mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().update(topic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	// 获取网络数据
	private void getDataFromNet() {
		// Fetches the first page: no timeline param is sent, while loadMore sends one to ask for
		// older items.
		RequestParams params = new RequestParams();
		params.add("token", MRadar.Login.TOKEN);
		params.add("type", "feed");
		RequestParams data = new RequestParams();
		data.add("uid", MRadar.Login.UID);
		data.add("obj_uid", obj_uid);
		MRadarRestClient.post("https://sns.example/apptest/sns/user/get_collect_list", params, data, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
				// An array response is only logged and leaves the list untouched.
				super.onSuccess(statusCode, headers, response);
				Logger.e("response","response:"+response.toString());

			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,final JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Nothing is replaced unless the login check accepts the response.
				if(MRadarUtil.LoginUtil.checkLogin(getApplicationContext(), response)){
					Logger.e("response","response:"+response.toString());
					List<OrmTopicFav> mTopics = TopicUtil.parseAndSaveTopicJSON(response,OrmTopicFav.class);
					// Replaces the in-memory list and the whole favourites table with this page,
					// so favourites dropped on the server vanish locally as well.
					mFavTopics.clear();
					mFavTopics.addAll(mTopics);
					try {
						// The table is cleared before the batch save; if the save then fails the
						// table stays empty until the next refresh.
						mSocialHelperAware.getHelper(obj_uid).clearTable(OrmTopicFav.class);
						mSocialHelperAware.getHelper(obj_uid).saveFavTopicsInBatchTasks(mTopics);
					} catch (Exception e) {
						e.printStackTrace();
					}				
					mRefreshableView.finishRefreshing(true);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Logger.e("onFailure",responseString+"////");
				mRefreshableView.finishRefreshing(false);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after success and failure alike, so the refresh indicator is
				// always closed even when the login check rejected the response.
				mRefreshableView.finishRefreshing(false);
			}
		});
	}

	// 加载更多数据
	private void loadMore() {

		RequestParams params = new RequestParams();
		params.add("token", MRadar.Login.TOKEN);
		params.add("type", "feed");
		// Paging cursor is the fav_time of the last loaded item, so the server returns items after
		// it. This reads the last element, so load-more needs at least one item already loaded.
		params.add("timeline", String.valueOf(mFavTopics.get(mFavTopics.size() - 1).getFav_time()));
		RequestParams data = new RequestParams();
		data.add("uid", MRadar.Login.UID);
		data.add("obj_uid", obj_uid);
		MRadarRestClient.post("https://sns.example/apptest/sns/user/get_collect_list", params, data, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,final JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.e(TAG, "onSuccess = "+response.toString());
				List<OrmTopicFav> mTopics = TopicUtil.parseAndSaveTopicJSON(response,OrmTopicFav.class);
				// An empty page adds nothing, but finishLoadMore is still called below so the
				// loading state ends.
				if (mTopics.size() > 0) {
					mFavTopics.addAll(mTopics);
					try {
						// Appended rows are saved without clearing the table, so the cache grows
						// with every page.
						mSocialHelperAware.getHelper(obj_uid).saveFavTopicsInBatchTasks(mTopics);
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
				// The flag is true when fewer than 10 items arrived: 7 items give true, 10 give
				// false.
				mRefreshableView.finishLoadMore(mTopics.size() < 10);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
				Log.e(TAG, "onSuccess = "+response.toString());
			}
			

			// Both failure forms, raw text and JSON error, end the load state and show the same
			// load-failure message.
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				Log.e(TAG, "onFailure statusCode = "+statusCode);
				mRefreshableView.finishLoadMore();
				MRadarUtil.show(getApplicationContext(), R.string.loadfail);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Log.e(TAG, "onFailure statusCode = "+statusCode);
				mRefreshableView.finishLoadMore();
				MRadarUtil.show(getApplicationContext(), R.string.loadfail);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.floating_controller:
			try {
				// Pauses only if the playing track is the one this screen started; otherwise the
				// tap does nothing.
				if(AppMRadar.getInstance().getIPlayerService().isPlaying()){
					MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
					if(curTrack.getTopicID().equals(mCurPlayingTopicID)){
						AppMRadar.getInstance().getIPlayerService().pause();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}


	@Override
	public void onTrackStart(MusicTrack track) {
		// Each player callback below changes the controller only for the track this screen
		// started, but redraws the list every time so row play states follow the player.
		if(track.getTopicID().equals(mCurPlayingTopicID)){
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onTrackPause(MusicTrack track) {
		if(track.getTopicID().equals(mCurPlayingTopicID)){
			mIvFloatingController.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onTrackStop(MusicTrack track) {
		if(track.getTopicID().equals(mCurPlayingTopicID)){
			mIvFloatingController.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onTrackPreparing(MusicTrack track) {
		
	}


	@Override
	public void onTrackPrepared(MusicTrack track) {
		// Once preparation finishes for this screen's track, it sends a "listen" count for the
		// topic and adds one to the listen total of every matching row. The increment is kept in
		// memory only and not written to the table.
		if(track.getTopicID().equals(mCurPlayingTopicID)){
			mIvFloatingController.setVisibility(View.VISIBLE);
			MRadarUtil.CountUtil.sendCountUpdata("listen", track.getTopicID());
			Iterator<OrmTopic> iter = mFavTopics.iterator();
			while(iter.hasNext()){
				OrmTopic toppic = iter.next();
				if(toppic.getTopicID().equals(mCurPlayingTopicID)){
					toppic.setTotalListened(toppic.getTotalListened() + 1);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}



	@Override
	public void onTrackBuffering(int bufferProgress) {
		
	}



	@Override
	public void onTrackProgress(long miliSeconds) {
		
	}


	@Override
	public void onTrackCached(MusicTrack track) {
		
	}


	@Override
	public void onTrackResume(MusicTrack track) {
		if(track.getTopicID().equals(mCurPlayingTopicID)){
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}



	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onRefresh(RefreshableView view) {
		getDataFromNet();
	}

	@Override
	public void onLoadMore(RefreshableView view) {
		loadMore();
	}
	@Override
	public long getLastUpdateTime(RefreshableView view) {
		// Read for whichever user is shown, but written only for the own list below, so another
		// user's list shows the own list's last time.
		return MRadarUtil.getRefreshLastTime(getApplicationContext(),"favshare_lasttime");
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long time) {
		// Saves the refresh time only for the logged-in user's own favourites, which keeps the
		// staleness check in initview about the own cache only.
		if(obj_uid.equals(MRadar.Login.UID)){
			MRadarUtil.saveRefreshLastTime(getApplicationContext(), time, "favshare_lasttime");
		}
	}
}

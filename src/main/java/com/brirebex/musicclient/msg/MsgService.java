/*
 * Runs one message pull per start intent carrying ACTION. It reads the newest stored post time,
 * posts it in seconds with the login token and uid, and saves the parsed messages through the
 * per-user helper. It then hands control to MsgManager.endPullMsg, which sets the alarm for the
 * next start. The helper is created in onCreate and released in onDestroy, and the service stays
 * listed in ActivityBase.sAllService for that lifetime.
 */
package com.brirebex.musicclient.msg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.ActivityBase;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 定时拉取消息的服务
 *
 */
public class MsgService extends Service {
	public static final String TAG = "MsgService";
	
	public static final String ACTION = "pullmsg";
	private SocialHelperAware mSocialHelperAware;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; that case and foreign actions are skipped, so
		// only alarm intents start a pull.
		if (intent != null && ACTION.equals(intent.getAction())) { // 是本service发送的intent
			final long time = MsgManager.getTimeLine(mSocialHelperAware.getHelper(MRadar.Login.UID));
			Logger.e("onStartCommand", "onStartCommand");
			
			// Integer division truncates milliseconds to seconds, e.g. 12345678 becomes "12345";
			// an empty store sends "0".
			final String timeline = String.valueOf(time / 1000);
			
			// Set before the request, so a reqPullMsg arriving during the network call does not
			// set another alarm.
			MsgManager.beginPullMsg();
			
			RequestParams params = new RequestParams();
			params.put("timeline", timeline);
			params.put("token", MRadar.Login.TOKEN);
			
			RequestParams postParams = new RequestParams();
			postParams.put("uid", MRadar.Login.UID);
			
			MRadarRestClient.post("https://music.service.example/apptest/sns/message/getlist", params, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.e(TAG, "onSuccess response = " + response.toString());
					
					// The second argument is true only when the local store had no message before
					// this pull.
					List<OrmMsg> list = TopicUtil.parseAndSaveMsgListJSON(response, time == 0);
					
					Log.e(TAG, "List<OrmMsg> size = " + list.size());
					
					if (list.size()>0) {
						try {
							// Save errors are printed and swallowed, so the pull still ends as a
							// success and observers are notified.
							mSocialHelperAware.getHelper(MRadar.Login.UID).saveMsgsInBatchTasks(list);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					
					MsgManager.endPullMsg(getApplicationContext(), true);
				}
				
				// Both failure overloads end the pull with false, so the chain re-arms without
				// notifying observers.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(TAG, "onFailure statusCode = " + statusCode);
					
					MsgManager.endPullMsg(getApplicationContext(), false);
				}

				/** What the library calls when nothing answered. */
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					MsgManager.endPullMsg(getApplicationContext(), false);
				}
			});
		}
		
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSocialHelperAware = new SocialHelperAware(this, MRadar.Login.UID);
		
		ActivityBase.sAllService.add(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mSocialHelperAware.release();
		
		ActivityBase.sAllService.remove(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

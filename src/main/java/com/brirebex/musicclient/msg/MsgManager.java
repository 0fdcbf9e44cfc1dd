/*
 * Schedules message pulls by setting an RTC alarm that starts MsgService, and picks the next delay
 * from two static counters: open chat screens and app foreground entries. The service calls
 * beginPullMsg before its request and endPullMsg when it ends. endPullMsg notifies registered
 * observers on success and always re-arms the alarm, so pulls repeat as a chain. reqPullMsg skips
 * scheduling while a pull is in flight. All state is static, shared across callers, and has no
 * locking.
 */
package com.brirebex.musicclient.msg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.stmt.PreparedQuery;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelper;

import java.util.ArrayList;

/**
 * 控制服务拉取消息
 *
 */
public class MsgManager {
	public static final String TAG = "MsgManager";
	private static boolean isPullingMsg = false;
	
	// 所有消息观察者
	private static ArrayList<MsgObserver> sObservers = new ArrayList<MsgObserver>();
	
	private static int sIntervalActivityForegroundCount = 0; // 处于前台的对话activity个数
	private static int sIntervalAppForegroundCount = 0; // app处于前台的计数
	
	public static void entryChatActivity(Context context) {
		sIntervalActivityForegroundCount ++;
		
		// Only the 0-to-1 transition pulls at once; later entries just raise the count, which
		// getNextDelay reads when the chain re-arms.
		if (sIntervalActivityForegroundCount == 1) {
			pullDelay(context, 0);
		}
	}

	public static void exitChatActivity() {
		sIntervalActivityForegroundCount--;
	}

	public static void entryChatApp(Context context) {
		sIntervalAppForegroundCount++;
		
		Log.e(TAG, "sIntervalAppForegroundCount = " + sIntervalAppForegroundCount);
		
		if (sIntervalAppForegroundCount == 1) {
			pullDelay(context, 0);
		}
	}
	
	public static void exitChatApp() {
		sIntervalAppForegroundCount--;
		
		Log.e(TAG, "sIntervalAppForegroundCount = " + sIntervalAppForegroundCount);
	}
	
	/**
	 * Orders by post_time descending and takes the first row, giving the newest stored post time;
	 * returns 0 when the table is empty or the query throws.
	 */
	public static long getTimeLine(SocialHelper helper) {
    	try {
    		PreparedQuery<OrmMsg> pq = helper.getDaoMsg().queryBuilder().orderBy("post_time", false).prepare();
    		OrmMsg lastMsg = helper.getDaoMsg().queryForFirst(pq);
    		if (lastMsg != null) {
    			return lastMsg.getPostTime();
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return 0;
    }
	
	public static void beginPullMsg() {
		isPullingMsg = true;
	}
	
	public static void endPullMsg(Context context, boolean isSuccess) {
		isPullingMsg = false;
		if (isSuccess) {
			for (MsgObserver observer : sObservers) {
				observer.onMsgUpdate();
			}
		}
		// Re-arms after both success and failure, so a failed request is retried after the current
		// interval.
		pullDelay(context, getNextDelay());
	}
	
	/**
	 * 请求拉取，正在拉取时忽略本次请求
	 * @param context app上下文Context
	 * @param delay 延时时间，单位毫秒
	 */
	public static void reqPullMsg(Context context, long delay) {
		Log.e(TAG, "reqPullMsg delay = " + delay);
		
		if (!isPullingMsg) {
			pullDelay(context, delay);
		}
	}
	
	private static void pullDelay(Context context, long delay) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, MsgService.class);
		intent.setAction(MsgService.ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time, so
		// each new alarm replaces any pending one instead of adding a second.
		PendingIntent msgIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtMillis = System.currentTimeMillis() + delay;
		// RTC does not wake a sleeping device; with delay 0 the alarm is due immediately.
		alarm.set(AlarmManager.RTC, triggerAtMillis, msgIntent);
		Log.e(TAG, "set alarm after " + delay + " ms");
	}
	
	private static long getNextDelay() {
		long delay;
		// An open chat screen wins over the app counter, e.g. chat count 1 and app count 1 gives
		// 5000 ms.
		if (sIntervalActivityForegroundCount > 0) {
			delay = 5000L; // 5秒
		}
		else if (sIntervalAppForegroundCount > 0) {
			delay = 1800000L; // 30分钟
		}
		else {
			delay = 3600000L; // 1小时
		}
		return delay;
	}
	
	public static void registerObserver(MsgObserver ob) {
		sObservers.add(ob);
	}
	
	public static void unregisterObserver(MsgObserver ob) {
		sObservers.remove(ob);
	}
}

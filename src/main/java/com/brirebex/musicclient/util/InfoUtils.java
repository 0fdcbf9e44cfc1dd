/*
 * Counts in SharedPreferences how often one-time hints were shown, so each appears a limited
 * number of times. getSingleTips reports which of two hints is still pending and saveSingleTips
 * marks one as done. The other methods show a toast and bump their counter in a single call.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.brirebex.musicclient.R;

public class InfoUtils {
	
	public static final String SINGLE_KEY_CLICK = "single_key_click";
	
	public static final String SINGLE_KEY_SCROLL = "single_key_scroll";
	
	public static final String SINGLE_TIP_KEY = "single_tip_key";
	
	
	
	public static final String SINGLE_KEY_COPY_TIP = "single_key_copy_tip";

	
	public static final String PERSONAL_TIP_KEY = "personal_tip_key";
	
	public static final String PERSONAL_NUM_KEY = "personal_num_key";
	
	public static final String LOGININFO_TIP_KEY = "logininfo_tip_key";
	
	public static final String LOGININFO_NUM_KEY = "logininfo_num_key";
	
	/**
	 * Click is reported before scroll; once both keys hold 1 the result is empty and no hint
	 * remains.
	 */
	public static String getSingleTips(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SINGLE_TIP_KEY, Context.MODE_PRIVATE);
		
		int singleClick = sp.getInt(SINGLE_KEY_CLICK, 0);
		if (singleClick < 1) {
			return SINGLE_KEY_CLICK;
		}
		
		int singleScroll = sp.getInt(SINGLE_KEY_SCROLL, 0);
		if (singleScroll < 1) {
			return SINGLE_KEY_SCROLL;
		}
		
		return "";
	}
	
	public static void saveSingleTips(Context context, String type) {
		SharedPreferences sp = context.getSharedPreferences(SINGLE_TIP_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Any key may be passed, but getSingleTips reads back only the click and scroll keys.
		editor.putInt(type, 1);
		editor.commit();
	}
	
	public static void savePersonalTips(Context context) {
		// Without a logged-in uid nothing is shown or counted.
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			return;
		}
		
		SharedPreferences sp = context.getSharedPreferences(PERSONAL_TIP_KEY, Context.MODE_PRIVATE);
		int count = sp.getInt(PERSONAL_NUM_KEY, 0);
		// Shown once: the counter goes from 0 to 1, and after that the check fails.
		if (count < 1) {
			MRadarUtil.show(context, R.string.personal_tips);
			
			Editor editor = sp.edit();
			editor.putInt(PERSONAL_NUM_KEY, count + 1);
			editor.commit();
		}
	}
	
	public static void saveSingleCopyTips(Context context) {
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			return;
		}
		
		// Shares the preferences file used by the click and scroll hints.
		SharedPreferences sp = context.getSharedPreferences(SINGLE_TIP_KEY, Context.MODE_PRIVATE);
		int count = sp.getInt(SINGLE_KEY_COPY_TIP, 0);
		// Counts 0, 1 and 2 show the hint, so it appears three times and then stops.
		if (count < 3) {
			MRadarUtil.show(context, R.string.single_text_copy_loginfirst);
			
			Editor editor = sp.edit();
			editor.putInt(SINGLE_KEY_COPY_TIP, count + 1);
			editor.commit();
		}
	}
	
	public static void saveLoginInfoTips(Context context) {
		// Unlike the other two counters, this one does not need a logged-in user.
		SharedPreferences sp = context.getSharedPreferences(LOGININFO_TIP_KEY, Context.MODE_PRIVATE);
		int count = sp.getInt(LOGININFO_NUM_KEY, 0);
		if (count < 3) {
			MRadarUtil.show(context, R.string.logininfo_tips);
			
			Editor editor = sp.edit();
			editor.putInt(LOGININFO_NUM_KEY, count + 1);
			editor.commit();
		}
	}
}

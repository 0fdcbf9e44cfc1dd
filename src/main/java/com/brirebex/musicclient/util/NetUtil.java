/*
 * Asks ConnectivityManager whether a network is connected and, if so, reports a coarse kind:
 * Wi-Fi, slow mobile or faster mobile.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtil {

	public static boolean isNetworkEnable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 3000 Wi-Fi, 3001 2G, 3002 3G or faster, -1 no connection or another kind.
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return -1;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			// Wi-Fi is tested first; any other non-mobile kind, such as Ethernet, falls to -1.
			return 3000;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return -1;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 3001;
		// Every subtype not listed, including LTE and unknown ones, counts as 3002.
		default:
			return 3002;
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no default network; both callers check for that.
		return cm.getActiveNetworkInfo();
	}
}

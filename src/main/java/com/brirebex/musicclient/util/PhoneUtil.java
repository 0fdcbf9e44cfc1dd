/*
 * Returns the device identifier reported by the telephony service, or null if the lookup throws.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtil {

	public static String getUserid(Context mcontext) {
		// Stays null when the lookup throws, since the catch only logs.
		String obtaindDeid = null;
		try {
			TelephonyManager telephonemanagent = (TelephonyManager) mcontext
					.getSystemService(Context.TELEPHONY_SERVICE);
			obtaindDeid = telephonemanagent.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obtaindDeid;
	}
}

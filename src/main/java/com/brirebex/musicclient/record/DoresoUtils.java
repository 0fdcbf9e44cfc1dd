/*
 * Builds the options string for the recognition client's init, and measures the loudness of a PCM
 * buffer for volume callbacks.
 */
package com.brirebex.musicclient.record;

import android.content.Context;

import com.brirebex.musicclient.util.PhoneUtil;

public class DoresoUtils {

	/**
	 * Options handed to the recognition client's init: this device's id and the app's package.
	 */
	public static String GetOptions(Context context) {
		return "uuid=" + PhoneUtil.getUserid(context) + "&package=" + context.getPackageName();
	}

	/**
	 * Volume of 16-bit little-endian PCM in dB (10 * log10 of the mean square sample), 0 for silence.
	 */
	public static double computeDb(byte[] pcm, int len) {
		int samples = len / 2;
		if (samples == 0) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < samples; i++) {
			// The low byte is masked to 0..255 and the high byte is sign-extended by the shift,
			// then the value is cast to short. Bytes 0x00 and 0x80 give -32768.
			short v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += v * v;
		}
		double mean = sum / samples;
		// An odd trailing byte is dropped by len / 2. A mean below 1 returns 0, so log10 never
		// sees 0. If every sample is ±100, the mean is 10000 and the result is 40.
		return mean < 1 ? 0 : 10 * Math.log10(mean);
	}
}

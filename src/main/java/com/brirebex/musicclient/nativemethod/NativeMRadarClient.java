/*
 * Java bindings for a native speech recognition client in the MRadarClient library, plus the
 * integer status codes it reports.
 */
package com.brirebex.musicclient.nativemethod;

public class NativeMRadarClient {

	static {
		// Loaded once at class initialization; a missing library raises UnsatisfiedLinkError.
		System.loadLibrary("MRadarClient");
	}
	// return value1 for int
	public static final int ASRCLIENT_OK = 0;

	public static final int ASRCLIENT_NO_RESULT = 1;
	// return value2 ,less then zero
	public static final int ASRCLIENT_ERROR = -1 ;
	public static final int ASRCLIENT_COMMUNICATION_ERROR = -2;
	public static final int ASRCLIENT_COMPRESS_ERROR = -3;
	/**
	 * Positive, so a below-zero error check misses it.
	 */
	public static final int ASRCLIENT_VAD_TIMEOUT = 3;
	//函数 init 初始化语音识别。

	public native int init(String verOfCapInUseStr,String voicRecAppIdStr,
			short sample_rate_khz, byte recogtype, String voicePCMRegion);

	public native int start();

	public native int recognize(byte[] sound_buf, int sound_length);

	public native int stop();

	public native int cancel();

	public native String getResult();

	public native void release();
}

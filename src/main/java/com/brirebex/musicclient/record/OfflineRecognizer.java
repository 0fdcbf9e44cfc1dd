/*
 * Runs file-based recognition on its own thread. It checks the network, reads the file in 1 KB
 * chunks and pushes each chunk to the native client, reporting volume per chunk. It then ends the
 * record phase, stops the client, fetches its JSON result and maps the service's code to a
 * listener callback. reqStop and reqCancel set flags the loop checks between chunks, and a cancel
 * also drops the listener. The native client is set up only once a first chunk has been read.
 */
package com.brirebex.musicclient.record;

import android.content.Context;

import com.brirebex.musicclient.nativemethod.NativeMRadarClient;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.NetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds a recorded 8000Hz 16-bit mono file to the native client and reports through the listener
 * as OnlineRecognizer does for the microphone. DoresoManager starts it as a thread of its own.
 */
public class OfflineRecognizer extends Thread {
	// The service OnlineRecognizer uses, with its Wi-Fi settings.
	private static final String HOST = "service.audio-recognition.example";

	private String mKey;
	private Context mContext;
	private File mRecogFile;
	private DoresoListener mListener;
	/**
	 * The byte limit derived from duration. For example, 5000 ms gives 80000 bytes, reached on the
	 * 79th chunk of 1024, which overshoots by 896.
	 */
	private long mMaxByte;
	private boolean mStop;
	private boolean mCancel;
	private NativeMRadarClient nmclient;
	private String mErrorMsg = "";

	protected OfflineRecognizer(Context context, String key, long duration, File recogFile, DoresoListener listener) {
		this.mContext = context;
		this.mKey = key;
		// 8000Hz, 16-bit mono: 16 bytes a millisecond; 0 reads the whole file.
		this.mMaxByte = 16L * duration;
		this.mRecogFile = recogFile;
		this.mListener = listener;
		nmclient = new NativeMRadarClient();
	}

	public NativeMRadarClient getNmclient() {
		return nmclient;
	}

	protected void reqStop() {
		mStop = true;
	}

	protected void reqCancel() {
		mCancel = true;
		// With the listener cleared, no further callback is made.
		mListener = null;
	}

	@Override
	public void run() {
		// With no network the file is never opened and no onRecordEnd is sent; error 4001 is the
		// only callback.
		if (!NetUtil.isNetworkEnable(mContext)) {
			if (mListener != null) {
				mListener.onError(4001, "NETWORK_UNAVAILABLE");
			}
			return;
		}

		// started records whether init ran, so stop and release are paired with it. failed keeps a
		// read error from reaching getResult.
		boolean started = false, failed = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mRecogFile);
			byte[] buf = new byte[1024];
			long byteCount = 0;
			int len;
			// The flags are checked before each read, so a stop takes effect within one chunk.
			while (!mStop && !mCancel && (len = fis.read(buf)) > 0) {
				if (!started) {
					// Init and start happen on the first chunk read. An empty file therefore
					// leaves started false, and neither stop nor release is called.
					nmclient.init(mKey, HOST, (short) 80, (byte) 10, MRadar.Record.OPTIONS);
					nmclient.start();
					started = true;
				}
				int result = nmclient.recognize(buf, len);
				if (mListener != null) {
					// Volume is computed from the chunk just fed, giving one onVolumeChanged per
					// chunk.
					mListener.onVolumeChanged(DoresoUtils.computeDb(buf, len));
				}
				byteCount += len;
				// Any nonzero result ends the feeding, as in OnlineRecognizer.
				if (result != NativeMRadarClient.ASRCLIENT_OK || (mMaxByte != 0 && byteCount >= mMaxByte)) {
					break;
				}
			}
			if (mListener != null) {
				// Sent after a stop request or a nonzero result as well, but not when reading
				// throws. It always comes before the result callback.
				mListener.onRecordEnd();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The file stands for the microphone, so an unreadable one is reported like a failed
			// recorder.
			if (mListener != null) {
				mListener.onError(4004, "RECOG_FILE_FAIL");
			}
			failed = true;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (started) {
			nmclient.stop();
		}
		// A cancelled run reports nothing further. A read failure has already reported 4004.
		if (!mCancel && !failed) {
			String jsonResult = nmclient.getResult();
			// [{"errorcode":10005,"error":"x"}] maps to 4013 with message x. [{}] gives code 0 and
			// onFinish. Text that is not an array gives -1, which falls to 4012.
			int code = checkResult(jsonResult);
			if (mListener != null) {
				// The same mapping of the service's codes as OnlineRecognizer.run.
				if (code == 0) {
					// The same array is parsed again into tracks, so [{}] gives one track whose
					// fields are all "".
					mListener.onFinish(DoresoJSON.GetJSONString(jsonResult), jsonResult);
				} else if (code == 10001) {
					mListener.onError(4011, mErrorMsg);
				} else if ((code >= 10003 && code <= 10006) || code == 20001) {
					mListener.onError(4013, mErrorMsg);
				} else if (code == 10007) {
					mListener.onError(4017, mErrorMsg);
				} else if (code == 10008) {
					mListener.onError(4018, mErrorMsg);
				} else {
					mListener.onError(4012, mErrorMsg);
				}
			}
		}
		if (started) {
			// Released only after getResult has been read, and only if init ran.
			nmclient.release();
		}
	}

	/**
	 * As OnlineRecognizer.checkResult: -1 unless result is an array whose first element is an object;
	 * otherwise its errorcode, or 0 (success) if it has none.
	 */
	private int checkResult(String result) {
		try {
			// An empty array also throws here, so "[]" gives -1.
			JSONObject obj = new JSONArray(result).getJSONObject(0);
			// Set as a side effect, and "" when there is no error key. Only the error branches in
			// run read it.
			mErrorMsg = obj.optString("error");
			return obj.optInt("errorcode", 0);
		} catch (JSONException e) {
			return -1;
		}
	}
}

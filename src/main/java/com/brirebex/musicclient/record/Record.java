/*
 * Captures microphone PCM to a file on a pool thread. It builds an AudioRecord at the minimum
 * buffer size, then writes each 1 KB read to the file and reports its volume. It keeps going until
 * stopped, cancelled or past the byte limit. Afterwards it stops and releases the recorder, and
 * sends onRecordEnd only if the file was written through.
 */
package com.brirebex.musicclient.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 8000Hz 16-bit mono audio from the microphone into a file, without recognizing it.
 * DoresoManager submits it to its pool.
 */
public class Record implements Runnable {
	private static final int SAMPLE_RATE = 8000;

	private File mSaveFile;
	private DoresoListener mListener;
	private long mMaxByte;
	private boolean mStop;
	private boolean mCancel;

	protected Record(File saveFile, long duration, DoresoListener listener) {
		this.mSaveFile = saveFile;
		// 8000Hz, 16-bit mono: 16 bytes a millisecond; 0 records until stopped.
		this.mMaxByte = 16L * duration;
		this.mListener = listener;
	}

	protected void reqStop() {
		mStop = true;
	}

	protected void reqCancel() {
		mCancel = true;
		// As in OnlineRecognizer, a cancelled recording makes no further callback.
		mListener = null;
	}

	@Override
	public void run() {
		// The smallest buffer the platform allows for this format. Reads below use their own
		// 1024-byte array.
		int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf);
		// As in OnlineRecognizer, an init failure is only reported as 4004.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			if (mListener != null) {
				mListener.onError(4004, "RECORD_INIT_FAIL");
			}
			recorder.release();
			return;
		}

		boolean saved = false;
		FileOutputStream fos = null;
		try {
			File parent = mSaveFile.getParentFile();
			// Missing parent directories are created. If that fails, the FileOutputStream below
			// throws and the failure is reported as 4004.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(mSaveFile);
			byte[] buf = new byte[1024];
			long byteCount = 0;
			recorder.startRecording();
			while (!mStop && !mCancel) {
				int len = recorder.read(buf, 0, buf.length);
				// A zero or negative read is skipped and the loop reads again, so only a stop or a
				// cancel ends the loop.
				if (len > 0) {
					fos.write(buf, 0, len);
					if (mListener != null) {
						mListener.onVolumeChanged(DoresoUtils.computeDb(buf, len));
					}
					byteCount += len;
					if (mMaxByte != 0 && byteCount >= mMaxByte) {
						// The loop ends at its next check. The chunk that crossed the limit is
						// already written, so the file can exceed mMaxByte by up to 1023 bytes.
						reqStop();
					}
				}
			}
			// Also reached after a cancel, so a cancelled recording keeps its file; only the
			// callback is dropped.
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
			// Without its file the recording is lost.
			if (mListener != null) {
				mListener.onError(4004, "RECORD_FILE_FAIL");
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// startRecording has not run if the file could not be opened, hence the state check before
		// stop.
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			recorder.stop();
		}
		recorder.release();
		// Reported once the file is complete.
		if (saved && mListener != null) {
			mListener.onRecordEnd();
		}
	}
}

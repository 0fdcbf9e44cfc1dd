/*
 * Runs one song download as a Runnable on the executor it is given, resuming a partial file across
 * pauses. start() marks the entry waiting, tells the listener and submits the job. run() claims it
 * under the object lock unless pause() or cancel() already took it off the queue, then download()
 * streams bytes into the partial file from its current length. run() turns the outcome into
 * exactly one closing listener call: cancel, exception, pause, or a rename to the finished path
 * and end. mQueued and mRunning change only under the object lock, while the volatile mPause and
 * mCancel are polled by the read loop between chunks.
 */
package com.brirebex.musicclient.download;

import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.player.HttpUtils;
import com.brirebex.musicclient.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Downloads one song into the downloading path and renames it to the downloaded path when every
 * byte has arrived. A paused job keeps its partial file and goes on from its end (a Range request)
 * when started again. Entry states: 0 paused, 1 downloaded, 2 downloading, 3 waiting.
 */
public class DownloadJob implements Runnable {
	public static final String TAG = "DownloadJob";

	/**
	 * Each accepted start() submits this same Runnable once more, so a job can be run many times
	 * over its life.
	 */
	private ExecutorService mExecutor;
	private OrmDownloadEntry mEntry;
	/**
	 * Handed back unchanged by getStartId; the job itself never reads it.
	 */
	private int mStartId;
	private DownloadJobListener mListener;

	/**
	 * mQueued is true from start() until run() claims the job or pause()/cancel() drops it, and
	 * mRunning is true while run() is downloading; the code never lets both be true at once.
	 */
	private boolean mQueued;
	private boolean mRunning;
	private volatile boolean mPause;
	private volatile boolean mCancel;
	/**
	 * Starts at the partial file's length, grows by each chunk written, and is read from other
	 * threads through getDownloadedSize.
	 */
	private long mDownloadedSize;

	public DownloadJob(ExecutorService executor, OrmDownloadEntry entry, int startId) {
		mExecutor = executor;
		mEntry = entry;
		mStartId = startId;
	}

	public void setListener(DownloadJobListener listener) {
		mListener = listener;
	}

	public OrmDownloadEntry getDownloadEntry() {
		return mEntry;
	}

	public int getStartId() {
		return mStartId;
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	/**
	 * Queues the job; a job already queued or running is left alone.
	 */
	public synchronized void start() {
		if (mQueued || mRunning) {
			return;
		}
		mQueued = true;
		// Flags left from an earlier run are cleared here, or a restarted job would stop at its
		// first chunk.
		mPause = false;
		mCancel = false;
		mEntry.setDownloadState(3);
		mListener.onDownloadWaiting(this);
		// run() cannot get past its synchronized block until this method returns, so
		// onDownloadWaiting always comes before onDownloadStart.
		mExecutor.execute(this);
	}

	/**
	 * A waiting job is paused at once; a running one stops after its current chunk.
	 */
	public synchronized void pause() {
		// The executor still calls run() later, but run() finds mQueued false and returns without
		// touching the entry.
		if (mQueued) {
			mQueued = false;
			mEntry.setDownloadState(0);
			mListener.onDownloadPause(this);
		} else if (mRunning) {
			// The read loop sees this before writing its next chunk, so the partial file ends on
			// the last whole write and can be resumed.
			mPause = true;
		}
	}

	public synchronized void cancel() {
		if (mQueued) {
			mQueued = false;
			// The entry's state is not changed here; what a cancel does to the entry is left to
			// the listener.
			mListener.onDownloadCancel(this);
		} else if (mRunning) {
			mCancel = true;
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			// paused or cancelled while it waited
			if (!mQueued) {
				return;
			}
			mQueued = false;
			mRunning = true;
		}
		mEntry.setDownloadState(2);
		mListener.onDownloadStart(this);

		// The .tdl partial file; its length on disk is where the next Range request starts.
		File file = new File(DownloadManager.getDownloadingPath(mEntry));
		boolean complete = false;
		boolean failed = false;
		try {
			complete = download(file);
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}

		synchronized (this) {
			mRunning = false;
		}
		// Cancel is tested first, so a job cancelled while a read was failing reports a cancel and
		// not an exception.
		if (mCancel) {
			mListener.onDownloadCancel(this);
		} else if (failed) {
			mEntry.setDownloadState(0);
			mListener.onDownloadException(this);
		} else if (!complete) {
			mEntry.setDownloadState(0);
			mListener.onDownloadPause(this);
		} else if (file.renameTo(new File(DownloadManager.getDownloadedPath(mEntry)))) {
			mEntry.setDownloadState(1);
			mListener.onDownloadEnd(this);
		} else {
			mEntry.setDownloadState(0);
			mListener.onDownloadException(this);
		}
	}

	/**
	 * Returns true when the whole file has arrived, false when paused or cancelled; a body cut
	 * short is an error.
	 */
	private boolean download(File file) throws IOException {
		String url = HttpUtils.getStreamUrl(mEntry.getMd5());
		// The mkdirs result is ignored: if the directory cannot be made, opening the
		// RandomAccessFile throws and run() reports an exception.
		file.getParentFile().mkdirs();
		// File.length() is 0 for a missing file, so a new download sends no Range header and
		// starts at byte 0.
		mDownloadedSize = file.length();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream input = null;
		RandomAccessFile output = null;
		try {
			conn.setConnectTimeout(5000);
			if (mDownloadedSize > 0) {
				// A 3000-byte partial file asks for "bytes=3000-", everything from offset 3000 to
				// the end.
				conn.setRequestProperty("Range", "bytes=" + mDownloadedSize + "-");
			}
			// getResponseCode sends the request; only 200 and 206 go on to the body.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// the server sends the whole file: start again
				mDownloadedSize = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// getContentLength is -1 when no length is sent; total then stays -1, no progress is
			// reported and the end-of-body size check is skipped. Resumed at 3000 with 7000 bytes
			// sent gives total 10000.
			int length = conn.getContentLength();
			long total = length < 0 ? -1 : mDownloadedSize + length;
			Logger.e(TAG, "download " + url + " from " + mDownloadedSize + " of " + total);

			output = new RandomAccessFile(file, "rw");
			// After a 200 this truncates the old partial file to 0 so the full body overwrites it;
			// after a 206 it keeps exactly the bytes already counted.
			output.setLength(mDownloadedSize);
			output.seek(mDownloadedSize);
			input = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			int percent = -1;
			while ((len = input.read(buffer)) != -1) {
				// Checked after a read and before its write, so the chunk in hand is dropped and
				// the file holds only whole counted bytes.
				if (mPause || mCancel) {
					return false;
				}
				output.write(buffer, 0, len);
				mDownloadedSize += len;
				// progress is reported only when the percent changes
				if (total > 0 && mDownloadedSize * 100 / total != percent) {
					percent = (int) (mDownloadedSize * 100 / total);
					mEntry.setProgress(percent);
					mListener.onDownloadProgress(this);
				}
			}
			// A stream that ends early without an error still counts as a failure, and the partial
			// file stays for a resume.
			if (total >= 0 && mDownloadedSize != total) {
				throw new IOException("incomplete " + mDownloadedSize + " of " + total);
			}
			return true;
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			conn.disconnect();
		}
	}
}

/*
 * Downloads one job's file on its own thread, streaming it into the .tdl path. It renames the file
 * to the .apk only when the bytes received equal the reported length. Progress is pushed to the
 * job after every chunk. reqCancel sets a volatile flag that the read loop checks, so a cancel
 * from another thread stops the loop at the next chunk.
 */
package com.brirebex.musicclient.downloadapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppDownloadTask extends Thread {

	private AppDownlaodJob mJob;
	private int mCompeleteSize;
	private int mFileSize;
	private File mTempFile;
	private File mFinalFile;
	private volatile boolean mCancel;

	public AppDownloadTask(AppDownlaodJob job) {
		mJob = job;
		// Byte counting starts from the size the job already records.
		mCompeleteSize = mJob.getDownloadSize();
	}

	public void reqCancel() {
		mCancel = true;
	}

	@Override
	public void run() {
		fileinit();
		HttpURLConnection connection = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			// The stored link is first cleaned by rulerString and then resolved through
			// MRadarRestClient.getAbsoluteUrl.
			URL u = new URL(com.brirebex.musicclient.util.MRadarRestClient.getAbsoluteUrl(rulerString(mJob.getAppRecommand().getDownload())));
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			mFileSize = connection.getContentLength();
			mJob.setTotalSize(mFileSize);
			fos = new FileOutputStream(mTempFile);

			is = connection.getInputStream();
			byte[] buffer = new byte[2048];
			int len;
			while ((len = is.read(buffer)) != -1) {
				// Checked after a read, so the chunk just read is dropped; the size check below
				// then normally fails and no rename happens.
				if (mCancel)
					break;
				fos.write(buffer, 0, len);
				mCompeleteSize += len;
				mJob.setDownloadSize(mCompeleteSize);
				mJob.notifyDownloadProgress();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mJob.notifyDownloadFailed();
		} finally {
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// the temp file becomes the final apk only when fully downloaded
		if (mJob.getDownloadSize() == mJob.getTotalSize()) {
			// renameTo returns false rather than throwing, so a failed move is reported as a
			// download failure.
			boolean ok = mTempFile.renameTo(mFinalFile);
			if (ok)
				mJob.notifyDownloadComplete();
			else
				mJob.notifyDownloadFailed();
		}
	}

	private void fileinit() {
		mJob.notifyDownloadStart();
		mTempFile = new File(AppDownloadManager.getAppDownloadingPath(mJob.getAppRecommand()
				.getName()));
		mFinalFile = new File(AppDownloadManager.getAppDownloadedPath(mJob.getAppRecommand()
				.getName()));
		File dir = new File(AppDownloadManager.getAppDownloadDir());
		if (!dir.exists())
			dir.mkdirs();
		// Deletes any earlier .apk first, so isApkDownloaded reports false while the new download
		// runs.
		if (mFinalFile.exists())
			mFinalFile.delete();
	}

	// strips line breaks and escapes spaces in the download url
	public static String rulerString(String url) {
		// For " a b.apk\n" the newline is removed, trim gives "a b.apk", and the result is
		// "a%20b.apk"; trimming first keeps edge spaces from being encoded.
		String playurl = url.replaceAll("\n", "");
		return playurl.trim().replaceAll(" ", "%20");
	}
}

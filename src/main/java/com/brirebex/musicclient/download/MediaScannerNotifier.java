/*
 * Asks the media scanner to index one downloaded file and reports back to DownloadService. The
 * constructor connects; on connection the shared static counter is raised and the path is scanned
 * as audio. On completion the counter falls and the connection closes. When no scans remain, the
 * service is told, so it can stop if no downloads are tracked.
 */
package com.brirebex.musicclient.download;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private String mPath;
    private DownloadService mService;
    private static final AtomicInteger sScannedFilesInProgress = new AtomicInteger();

    public MediaScannerNotifier(DownloadService service, String path
    		) {
        mService = service;
        mPath = path;
        mConnection = new MediaScannerConnection(mService.getApplicationContext(), this);
        mConnection.connect();
    }

    public void onMediaScannerConnected() {
        Log.e("","onMediaScannerConnected");
        if (mConnection.isConnected()) {
            // The count rises only when a scan is actually requested, before its completion can
            // come on another thread.
            sScannedFilesInProgress.incrementAndGet();
            mConnection.scanFile(mPath, "audio/*");
        }
    }

    public void onScanCompleted(String text, Uri uri) {
        Log.e("","onScanCompleted");
        int inProgress = sScannedFilesInProgress.decrementAndGet();
        mConnection.disconnect();
        if (inProgress == 0) {
            mService.notifyScanCompleted();
        }
    }
}

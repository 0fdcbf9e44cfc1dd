package com.brirebex.musicclient.download;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * One instance per file. It connects on construction and scans that file once connected.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private String mPath;
    private DownloadService mService;
    /**
     * Static, so it counts scans in flight across all instances.
     */
    private static int sScannedFilesInProgress = 0;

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
            mConnection.scanFile(mPath, "audio/*");
            // The count rises only when a scan was actually requested.
            sScannedFilesInProgress++;
        }
    }

    public void onScanCompleted(String text, Uri uri) {
        Log.e("","onScanCompleted");
        sScannedFilesInProgress--;
        mConnection.disconnect();
        // Only the scan that brings the count to zero can stop the service.
        if (sScannedFilesInProgress == 0) {
            mService.notifyScanCompleted();
        }
    }
}

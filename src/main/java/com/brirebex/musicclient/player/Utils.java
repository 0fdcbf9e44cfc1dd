/*
 * Resolves where a track's audio is stored on the SD card and builds cache and music file paths
 * from a music ID.
 */
package com.brirebex.musicclient.player;

import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;

import java.io.File;

public class Utils {

	/**
	 * Prefers the downloaded file, located by track title alone, over the .mp3 under the music
	 * directory; returns an empty string if neither exists.
	 */
	public static String getLocalPath(MusicTrack track) {

		OrmDownloadEntry entry = new OrmDownloadEntry();
		entry.setTrackName(track.getTitle());

		String url = "";

		File musicFile = new File(DownloadManager.getDownloadedPath(entry));
		File cacheFile = new File(getMusicPath(track.getMusicID()));

		if (musicFile.exists()) {
			Logger.e("download url", DownloadManager.getDownloadedPath(entry));
			url = DownloadManager.getDownloadedPath(entry);
		} else if (cacheFile.exists()) {
			Logger.e("cache url", getMusicPath(track.getMusicID()));
			url = getMusicPath(track.getMusicID());
		}

		return url;
	}
	
	public static String getCachePath(String musicID) {
	   // Cache files use .dat; getLocalPath checks getMusicPath, not this.
	   return MRadar.SDPath.SDPATH_DORESO_CACHE + musicID + ".dat"; 
	}
	
	public static String getMusicPath(String musicID) {
	   return MRadar.SDPath.SDPATH_DORESO_MUSIC + musicID + ".mp3";
	}
}

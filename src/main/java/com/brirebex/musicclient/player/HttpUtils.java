package com.brirebex.musicclient.player;

import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtils {

	private static final String URL_STREAM = "http://music.api.example/apptest/music/stream?md5=";

	/**
	 * The URL a track's audio streams and downloads from, by its id (the song md5); null when
	 * there is none. The server setting applies.
	 */
	public static String getStreamUrl(String musicID) {
		if (musicID == null) {
			return null;
		}
		try {
			return MRadarRestClient.getAbsoluteUrl(URL_STREAM + URLEncoder.encode(musicID, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}

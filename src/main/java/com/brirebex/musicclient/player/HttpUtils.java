/*
 * Builds the address a track's audio is fetched from. The music id goes through MRadarUtil.encode
 * and is appended to a fixed stream path, and the whole string is then passed to
 * MRadarRestClient.getAbsoluteUrl. A null id returns before any encoding.
 */
package com.brirebex.musicclient.player;

import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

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
		return MRadarRestClient.getAbsoluteUrl(URL_STREAM + MRadarUtil.encode(musicID));
	}
}

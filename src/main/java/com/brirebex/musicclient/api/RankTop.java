/*
 * Parses the recommend service's banner answer into items and exposes each field through getters.
 */
package com.brirebex.musicclient.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner item. type_id 1 opens the track (title, artist, md5), 2 the web page in content
 * titled by description, 4 downloads the app at content named by description.
 */
public class RankTop {
	private int type_id;
	private String pic_url;
	private String title;
	private String artist;
	private String md5;
	private String description;
	private String content;

	/** The banners of the recommend service's answer, a JSON array of objects keyed as these fields. */
	public static ArrayList<RankTop> parseRankTop(String result) {
		ArrayList<RankTop> banners = new ArrayList<RankTop>();
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray jsonarray = new JSONArray(result);
				// A non-object element throws partway: with elements 0 and 1 valid and 2 broken,
				// the list returned holds the first two.
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject json = jsonarray.getJSONObject(i);
					RankTop banner = new RankTop();
					// Missing keys do not fail: optInt gives 0 and optString an empty string, so
					// an item with no type_id has type 0.
					banner.type_id = json.optInt("type_id");
					banner.pic_url = json.optString("pic_url");
					banner.title = json.optString("title");
					banner.artist = json.optString("artist");
					banner.md5 = json.optString("md5");
					banner.description = json.optString("description");
					banner.content = json.optString("content");
					banners.add(banner);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return banners;
	}

	public int getType_id() {
		return type_id;
	}

	public String getPic_url() {
		return pic_url;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getMd5() {
		return md5;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}
}

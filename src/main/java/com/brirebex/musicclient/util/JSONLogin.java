/*
 * Turns server JSON into app state: a login answer with status 1 goes into the shared MRadar.Login
 * session and the login preferences through MRadarUtil.LoginUtil. Video lists, in the app's own
 * array form or as a feed, become MV lists that skip entries without a link.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.text.TextUtils;

import com.brirebex.musicclient.api.MV;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLogin {

	/**
	 * Reads the answer of a login, {"status":1,"uid":..,"token":..,"nickname":..,"idesc":..,
	 * "sex":0|1,"icon_url":..}, into MRadar.Login and keeps it. Any other answer leaves the
	 * session as it was and returns false.
	 */
	public static boolean getLoginJson(Context context, String json) {
		if (!isSuccess(json)) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject(json);
			// Both values are read before either is assigned, so an answer lacking uid or token
			// throws here and leaves the session unchanged.
			String uid = obj.getString("uid");
			String token = obj.getString("token");
			MRadar.Login.UID = uid;
			MRadar.Login.TOKEN = token;
			// Must come after the two assignments: it persists all of MRadar.Login, so the new UID
			// and TOKEN are kept along with the display fields.
			MRadarUtil.LoginUtil.saveLoginInfo(context, json);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A server answer {"status":1,...} is a success.
	 */
	public static boolean isSuccess(String json) {
		try {
			// optInt also reads the string "1" as 1; a missing status gives 0, and text that is
			// not JSON lands in the catch, so both fail.
			return new JSONObject(json).optInt("status") == 1;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * [{"title":..,"thumbnail":..,"url":..}]
	 */
	public static List<MV> getMVList(JSONArray array) {
		List<MV> list = new ArrayList<MV>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			// Entries that are not objects, or whose url is missing or empty, are dropped; the
			// rest keep their order.
			if (obj != null && !TextUtils.isEmpty(obj.optString("url"))) {
				list.add(new MV(obj.optString("title"), obj.optString("thumbnail"), obj.optString("url")));
			}
		}
		return list;
	}

	/**
	 * The video feed (alt=json): feed.entry[] with title.$t, the text/html "alternate" link and
	 * media$group.media$thumbnail[0].url.
	 */
	public static List<MV> getMVListFromYouTube(JSONObject json) {
		List<MV> list = new ArrayList<MV>();
		JSONObject feed = json.optJSONObject("feed");
		JSONArray entries = feed == null ? null : feed.optJSONArray("entry");
		if (entries == null) {
			return list;
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			if (entry == null) {
				continue;
			}
			String url = null;
			JSONArray links = entry.optJSONArray("link");
			// The first link with rel alternate wins, whatever its type; entries without one are
			// skipped below.
			for (int j = 0; links != null && j < links.length(); j++) {
				JSONObject link = links.optJSONObject(j);
				if (link != null && "alternate".equals(link.optString("rel"))) {
					url = link.optString("href");
					break;
				}
			}
			if (TextUtils.isEmpty(url)) {
				continue;
			}
			JSONObject title = entry.optJSONObject("title");
			JSONObject group = entry.optJSONObject("media$group");
			JSONArray thumbs = group == null ? null : group.optJSONArray("media$thumbnail");
			// Only the first thumbnail is read; a missing title or thumbnail gives an empty string
			// rather than skipping the entry.
			JSONObject thumb = thumbs == null ? null : thumbs.optJSONObject(0);
			list.add(new MV(title == null ? "" : title.optString("$t"), thumb == null ? "" : thumb.optString("url"),
					url));
		}
		return list;
	}
}

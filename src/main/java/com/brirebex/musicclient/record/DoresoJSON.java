/*
 * Turns recognition or favourites JSON into arrays of DoresoMusicTrack. Both public entry points
 * reduce their input to a JSONArray of track objects and share getTracks. They differ in how they
 * answer bad input.
 */
package com.brirebex.musicclient.record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses track JSON: an array of objects with md5, name, artist and album.
 */
public class DoresoJSON {

	/**
	 * @return the tracks of the array, or null when json is not an array of objects
	 */
	public static DoresoMusicTrack[] GetJSONString(String json) {
		try {
			// Throws if the text is not an array, or from getTracks if an element is not an
			// object. Both cases land in the catch below.
			return getTracks(new JSONArray(json));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The favourite songs answer, shaped like the favourite topics:
	 * {"contents":[{"time":..,"contents":{track}}, ...]}; without "contents" there are none.
	 */
	public static DoresoMusicTrack[] GetJSONString(JSONObject json) {
		JSONArray items = json.optJSONArray("contents");
		JSONArray array = new JSONArray();
		// Items that are not objects, or that lack an inner contents object, are skipped. So
		// [{"time":1},{"time":2,"contents":{"md5":"a"}}] gives one track.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null && item.optJSONObject("contents") != null) {
				array.put(item.optJSONObject("contents"));
			}
		}
		try {
			return getTracks(array);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns an empty array, not the null of the String form, so callers of this form
			// need no null check.
			return new DoresoMusicTrack[0];
		}
	}

	private static DoresoMusicTrack[] getTracks(JSONArray array) throws JSONException {
		// The result has exactly one slot per array element, and an empty array gives an empty
		// result.
		DoresoMusicTrack[] tracks = new DoresoMusicTrack[array.length()];
		for (int i = 0; i < tracks.length; i++) {
			JSONObject obj = array.getJSONObject(i);
			tracks[i] = new DoresoMusicTrack();
			// optString gives "" for a missing key, so an object without md5 still yields a track,
			// with md5 set to "" rather than null.
			tracks[i].setMd5(obj.optString("md5"));
			tracks[i].setName(obj.optString("name"));
			tracks[i].setArtist(obj.optString("artist"));
			tracks[i].setAlbum(obj.optString("album"));
		}
		return tracks;
	}
}

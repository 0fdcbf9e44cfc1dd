/*
 * Gathers helpers shared by the screens: toasts and view sizing, refresh timestamps in the refresh
 * preferences, favourites kept in the ORM database and synced with the server, and conversions
 * between track types. It also holds the login session kept in MRadar.Login and mirrored in the
 * login preferences, time formatting, and fire-and-forget statistics requests. Requests go through
 * MRadarRestClient, and answers are screened with LoginUtil.checkLogin, which logs the user out
 * when the token has expired.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformDb;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.ActivityLogin;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.Utils;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MRadarUtil {
	/**
	 * Preferences file holding one last-refresh time in ms per key.
	 */
	private static final String PREFS_REFRESH = "refresh";
	private static final String KEY_PERSONAL_LASTTIME = "personal_lasttime";
	/** A list older than this is fetched again. */
	private static final long REFRESH_INTERVAL = 60 * 1000;

	/**
	 * The CH edition is the one of a Chinese-language device.
	 */
	public static boolean isCH(Context context) {
		// Compares only the language code, so every Chinese locale counts, whatever its region.
		return Locale.CHINESE.getLanguage().equals(
				context.getResources().getConfiguration().locale.getLanguage());
	}

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static void sendMessage(Handler handler, int what, Object obj, int arg1) {
		// obtainMessage takes a pooled Message with what and obj already set; arg1 must be set
		// before sending.
		Message msg = handler.obtainMessage(what, obj);
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}

	/**
	 * A width of 0 keeps the view's width.
	 */
	public static void setWH(View view, int width, int height) {
		// The view must already carry layout params; the height is always applied, while a width
		// of 0 is skipped.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (width != 0) {
			lp.width = width;
		}
		lp.height = height;
		view.setLayoutParams(lp);
	}

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static String encode(String s) {
		try {
			// Form encoding: a space becomes + and non-ASCII characters become UTF-8 percent
			// escapes. Every JVM supports UTF-8, so the catch returns s only in theory.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static boolean checkEmail(String email) {
		// The whole string must match the platform's email pattern, not just a part of it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Check code of a device id: the sum of its characters, 0 for none.
	 */
	public static int getXcode(String uuid) {
		// Example: "AB" gives 65 + 66 = 131; null or an empty string gives 0.
		int code = 0;
		if (uuid != null) {
			for (int i = 0; i < uuid.length(); i++) {
				code += uuid.charAt(i);
			}
		}
		return code;
	}

	public static boolean isRefresh(Context context, String key) {
		// A key never saved reads as 0, so it always refreshes. One saved 30 s ago gives 30000 <
		// 60000 and does not refresh.
		return System.currentTimeMillis() - getRefreshLastTime(context, key) >= REFRESH_INTERVAL;
	}

	public static long getRefreshLastTime(Context context, String key) {
		return context.getSharedPreferences(PREFS_REFRESH, Context.MODE_PRIVATE).getLong(key, 0);
	}

	public static void saveRefreshLastTime(Context context, long time, String key) {
		// commit writes synchronously, so the time is on disk before isRefresh next reads it.
		context.getSharedPreferences(PREFS_REFRESH, Context.MODE_PRIVATE).edit().putLong(key, time).commit();
	}

	public static long getPersonalRefreshLastTime(Context context) {
		return getRefreshLastTime(context, KEY_PERSONAL_LASTTIME);
	}

	public static void savePersonalRefreshLastTime(Context context, long time) {
		saveRefreshLastTime(context, time, KEY_PERSONAL_LASTTIME);
	}

	/**
	 * A favourite of type 2 is one the user removed.
	 */
	public static boolean isFav(Dao<OrmFavorite, Integer> dao, String md5) {
		try {
			// SelectArg binds md5 as a query argument; a song counts if any row with its md5 has a
			// type other than 2.
			return dao.queryBuilder().where().eq("md5", new SelectArg(md5)).and().ne("type", 2).countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Keeps the favourite and tells the server: collected while its type is not 2, else
	 * uncollected, and then the removed rows of that song are dropped.
	 */
	public static void addFav(final Context context, PlaylistHelper helper, final OrmFavorite fav) {
		try {
			// Writing first matters: isFav then reads this row back, so collect follows the type
			// just stored. If the write fails, collect follows whatever rows were already there.
			helper.getFavouriteDao().createOrUpdate(fav);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		final boolean collect = isFav(helper.getFavouriteDao(), fav.getMd5());
		RequestParams params = new RequestParams();
		// The token, type and object id go on the query string, the uid in the form body.
		params.add("token", MRadar.Login.TOKEN);
		params.add("type", "song");
		params.add("obj_id", fav.getMd5());
		RequestParams postParams = new RequestParams();
		postParams.add("uid", MRadar.Login.UID);
		String url = collect ? "http://api.app.example/apptest/sns/user/collect"
				: "http://api.app.example/apptest/sns/user/uncollect";
		MRadarRestClient.post(url, params, postParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// checkLogin runs first on every answer, so an expired token logs the user out
				// even here. Removed rows are deleted only after the server confirms an uncollect
				// with status 1.
				if (LoginUtil.checkLogin(context, response) && response.optInt("status") == 1 && !collect) {
					PlaylistHelper helper = PlaylistHelper.getHelper(context);
					try {
						helper.getFavouriteDao().delete(
								helper.getFavouriteDao().queryBuilder().where().eq("md5", new SelectArg(fav.getMd5())).and()
										.eq("type", 2).query());
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// The helper fetched with getHelper inside the callback is closed here, apart
					// from the one the caller passed in.
					helper.close();
				}
			}
		});
	}

	/**
	 * Counts the songs of the song menu with this key and stores the count on it.
	 */
	public static int refushSongMenu(PlaylistHelper helper, String key) {
		int count = 0;
		try {
			// The count is taken first: if an update then fails, the count is still returned, and
			// 0 comes back only when counting itself fails.
			count = (int) helper.getSongMenuSongsDao().queryBuilder().where().eq("key", new SelectArg(key)).countOf();
			// Every menu row with this key gets the count, not only the first one.
			for (OrmSongMenu menu : helper.getSongMenuDao().queryForEq("key", new SelectArg(key))) {
				menu.setNum(count);
				helper.getSongMenuDao().update(menu);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Cover made of the albums of up to four songs.
	 */
	public static String buildMultiPicsToOne(String... md5s) {
		// The md5s are joined with commas and not encoded: ("a", "b") gives ...&md5=a,b.
		return "http://album-art.example/apptest/image/album?size=mid&md5=" + TextUtils.join(",", md5s);
	}

	/**
	 * Saves the bitmap as a PNG in the cache folder; returns its path, or "" when it can't be
	 * written.
	 */
	public static String savaBmp(String name, Bitmap bitmap) {
		File file = new File(MRadar.SDPath.SDPATH_DORESO_CACHE + name + ".png");
		// If the folder cannot be made, opening the stream throws and the method returns an empty
		// string.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored by the encoder.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** A stream's cache file, which the player may have put on the track, is no path of the song. */
	public static DoresoMusicTrack getDoresoMusicTrack(MusicTrack track) {
		DoresoMusicTrack d = new DoresoMusicTrack();
		d.setMd5(track.getMusicID());
		d.setName(track.getTitle());
		d.setArtist(track.getArtist());
		d.setAlbum(track.getAlbum());
		// When the two paths are equal, musicpath is left at its default on the new object.
		if (!Utils.getMusicPath(track.getMusicID()).equals(track.getMusicPath())) {
			d.setMusicpath(track.getMusicPath());
		}
		return d;
	}

	public static DoresoMusicTrack getDoresoMusicTrack(OrmDownloadEntry entry) {
		DoresoMusicTrack d = new DoresoMusicTrack();
		d.setMd5(entry.getMd5());
		d.setName(entry.getTrackName());
		d.setArtist(entry.getArtistName());
		d.setAlbum(entry.getAlbumName());
		d.setMusicpath(DownloadManager.getDownloadedPath(entry));
		return d;
	}

	public static MusicTrack getMusicTrack(OrmFavorite fav) {
		// No path is set, so the track carries only its id and tags.
		MusicTrack track = new MusicTrack();
		track.setMusicID(fav.getMd5());
		track.setTitle(fav.getTitle());
		track.setArtist(fav.getArtist());
		track.setAlbum(fav.getAblum());
		return track;
	}

	/**
	 * Where the edition offers no download: a music search for the track in the store.
	 */
	public static void openSearchPageRequest(Context context, DoresoMusicTrack track) {
		// Example: name "Song A" and artist "Band" encode to q=Song+A+Band.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?c=music&q="
				+ encode(track.getName() + " " + track.getArtist())));
		context.startActivity(intent);
	}

	/** Statistics: the answer is not read. */
	private static void send(String url, RequestParams params) {
		// A GET with empty handlers: success and failure are both ignored.
		MRadarRestClient.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	public static class LoginUtil {
		/**
		 * Preferences file that mirrors MRadar.Login between launches.
		 */
		private static final String PREFS_LOGIN = "login";

		/**
		 * The answer {"status":0,"error":"token_expired"} says the session is no longer valid: it
		 * is cleared and the user is asked to log in again; returns false then, true for any
		 * other answer.
		 */
		public static boolean checkLogin(Context context, JSONObject response) {
			// A missing status counts as 1, so only status 0 together with error token_expired
			// logs the user out; {"status":0,"error":"other"} returns true.
			if (response.optInt("status", 1) != 0 || !"token_expired".equals(response.optString("error"))) {
				return true;
			}
			clearLoginInfo(context);
			show(context, R.string.login_expired);
			Intent intent = new Intent(context, ActivityLogin.class);
			// Lets this start the login screen from any context, including a non-activity one,
			// which Android requires for startActivity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return false;
		}

		public static boolean checkLogin(Context context, String response) {
			try {
				// Text that is not JSON returns true, so only a parsed expiry answer logs the user
				// out.
				return checkLogin(context, new JSONObject(response));
			} catch (JSONException e) {
				return true;
			}
		}

		public static String getIconUrl() {
			return MRadar.Login.ICON;
		}

		/**
		 * The third-party account, until the server's login answer replaces it.
		 */
		public static void saveLoginInfo(Context context, PlatformDb db) {
			MRadar.Login.UID = db.getUserId();
			// TOKEN is not touched here, and keepLoginInfo stores whatever token is already in
			// memory.
			MRadar.Login.SORT = db.getPlatformNname();
			MRadar.Login.NAME = db.getUserName();
			// Any gender but "f", including null, is stored as 0.
			MRadar.Login.GENDER = "f".equals(db.getUserGender()) ? 1 : 0;
			MRadar.Login.ICON = db.getUserIcon();
			keepLoginInfo(context);
		}

		/**
		 * The user's display info {"nickname":..,"idesc":..,"sex":"0"|"1","icon_url":..}.
		 */
		public static void saveLoginInfo(Context context, String json) {
			try {
				// Parsing is the only step that can throw, and it comes before any assignment, so
				// bad JSON changes nothing.
				JSONObject obj = new JSONObject(json);
				MRadar.Login.NAME = obj.optString("nickname");
				MRadar.Login.IDESC = obj.optString("idesc");
				// optInt reads "1" as 1; a missing or unreadable sex gives 0.
				MRadar.Login.GENDER = obj.optInt("sex");
				MRadar.Login.ICON = obj.optString("icon_url");
				keepLoginInfo(context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public static void clearLoginInfo(Context context) {
			MRadar.Login.UID = "";
			MRadar.Login.TOKEN = "";
			MRadar.Login.NAME = "";
			MRadar.Login.IDESC = "";
			MRadar.Login.GENDER = 0;
			MRadar.Login.SORT = "";
			MRadar.Login.ICON = "";
			// clear empties the whole login file, not just the keys that keepLoginInfo writes.
			context.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE).edit().clear().commit();
		}

		private static void keepLoginInfo(Context context) {
			// All seven fields go in one commit, so the file matches memory as of this save.
			context.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE).edit()
					.putString("uid", MRadar.Login.UID).putString("token", MRadar.Login.TOKEN)
					.putString("name", MRadar.Login.NAME).putString("idesc", MRadar.Login.IDESC)
					.putInt("gender", MRadar.Login.GENDER).putString("sort", MRadar.Login.SORT)
					.putString("icon", MRadar.Login.ICON).commit();
		}

		/**
		 * The session kept by the last login, at start.
		 */
		public static void loadLoginInfo(Context context) {
			SharedPreferences sp = context.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE);
			// The defaults match clearLoginInfo, so with nothing saved the app starts logged out.
			MRadar.Login.UID = sp.getString("uid", "");
			MRadar.Login.TOKEN = sp.getString("token", "");
			MRadar.Login.NAME = sp.getString("name", "");
			MRadar.Login.IDESC = sp.getString("idesc", "");
			MRadar.Login.GENDER = sp.getInt("gender", 0);
			MRadar.Login.SORT = sp.getString("sort", "");
			MRadar.Login.ICON = sp.getString("icon", "");
		}
	}

	public static class Time {

		/**
		 * Milliseconds as mm:ss.
		 */
		public static String secondsToString(long milliseconds) {
			long seconds = milliseconds / 1000;
			// Example: 125000 ms gives 125 s, "02:05". Minutes are not capped, so 3725000 ms gives
			// "62:05".
			return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
		}

		/** Now, in seconds. */
		public static int getCurrentTime() {
			return (int) (System.currentTimeMillis() / 1000);
		}

		public static String getDate(long time) {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe; it
			// uses the device time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
		}

		/** Time of a new result, which is recent: without the year. */
		public static String getDateNew(long time) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(time));
		}
	}

	/**
	 * Statistics of what the user does: type 2 a streamed song played, 4 a song opened from the
	 * history, 5 from the candidates, 10 from the artist's songs, 11 a song shared, 12 a post
	 * shared on.
	 */
	public static class Action {
		public static void saveAction(Context context, int type, String md5) {
			RequestParams params = new RequestParams();
			// Each action carries the device id, the user id (empty when logged out), the type and
			// the song.
			params.add("uuid", PhoneUtil.getUserid(context));
			params.add("uid", MRadar.Login.UID);
			params.add("type", String.valueOf(type));
			params.add("md5", md5);
			send("http://api.app.example/statistic/action.php", params);
		}

		/** The device of the user who has just logged in. */
		public static void sendActionUuid(Context context) {
			RequestParams params = new RequestParams();
			params.add("uuid", PhoneUtil.getUserid(context));
			params.add("uid", MRadar.Login.UID);
			send("http://api.app.example/statistic/uuid.php", params);
		}
	}

	/**
	 * Counters the server keeps: a post listened to, a song shared.
	 */
	public static class CountUtil {
		public static void sendCountUpdata(String type, String fid) {
			RequestParams params = new RequestParams();
			params.add("type", type);
			params.add("fid", fid);
			// Both counters hit the same endpoint and are told apart by the fid or md5 parameter.
			send("http://sns.example/apptest/count/update", params);
		}

		public static void sendCountSongUpdata(String type, String md5) {
			RequestParams params = new RequestParams();
			params.add("type", type);
			params.add("md5", md5);
			send("http://sns.example/apptest/count/update", params);
		}
	}
}

/*
 * Keeps one shared playlist for playback and delivers player events to the registered UI
 * listeners. The setPlaylist overloads turn local, favorite or song-menu database rows into
 * MusicTrack entries and install the result on the singleton. PlayerService's engine listener
 * calls the notify methods, which post a Message to the handler. handleMessage then runs each
 * callback over ActivityBase.listener in list order, logs network plays, and stops streamed tracks
 * once progress passes the limit. getMD5 gives local files a stable music ID made from their path.
 */
package com.brirebex.musicclient.player;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brirebex.musicclient.ActivityBase;
import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.api.Listener;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

public class PlayerManager {
	/**
	 * Created lazily by getInstance with no locking. The handler below is built with the instance,
	 * so it is bound to the Looper of the thread that first calls getInstance.
	 */
	private static PlayerManager mInstance = null;
	private Playlist mPlaylist;

	public static PlayerManager getInstance() {
		if (mInstance == null) {
			mInstance = new PlayerManager();
		}
		return mInstance;
	}

	public Playlist getPlaylist() {
		if (mPlaylist == null)
			mPlaylist = new Playlist();
		return mPlaylist;
	}

	/**
	 * Unlike getPlaylist, this always discards the current playlist and returns a new empty one.
	 */
	public Playlist getPlaylist_En() {
		mPlaylist = new Playlist();
		return mPlaylist;
	}

	public void setPlaylist(Playlist playlist) {
		this.mPlaylist = playlist;
	}

	/**
	 * Local files are marked type 1, and their music ID is the MD5 of the file path. A track
	 * without a path therefore gets a null ID, because getMD5 catches the exception and returns
	 * null.
	 */
	public void setPlaylist(List<OrmLocal> tracklist) {
		Playlist playlist = new Playlist();
		for (OrmLocal track : tracklist) {
			MusicTrack musicTrack = new MusicTrack();
			musicTrack.setArtist(track.getSinger());
			musicTrack.setTitle(track.getTitle());
			musicTrack.setDuration(track.getDuration());
			musicTrack.setAlbum(track.getAlbum());
			musicTrack.setMusicID(getMD5(track.getMusic_path()));
			musicTrack.setMusicPath(track.getMusic_path());
			musicTrack.setType(1);
			playlist.addTrack(musicTrack);
		}
		// The result goes to the singleton, not to this reference. The two are the same object
		// only when this instance came from getInstance.
		PlayerManager.getInstance().setPlaylist(playlist);
	}

	/**
	 * Favorites get no path and no type. Their music ID is the stored md5, so the prepared handler
	 * counts them as network streams.
	 */
	public void setFav_Playlist(List<OrmFavorite> tracklist) {
		Playlist playlist = new Playlist();
		for (OrmFavorite track : tracklist) {
			MusicTrack musicTrack = new MusicTrack();
			Logger.e("md5", track.getMd5());
			musicTrack.setArtist(track.getArtist());
			musicTrack.setTitle(track.getTitle());
			musicTrack.setAlbum(track.getAblum());
			musicTrack.setMusicID(track.getMd5());
			playlist.addTrack(musicTrack);
		}
		PlayerManager.getInstance().setPlaylist(playlist);
	}

	public void setSongMenu_Playlist(List<OrmSongMenuSongs> tracklist) {
		Playlist playlist = new Playlist();
		for (OrmSongMenuSongs track : tracklist) {
			MusicTrack musicTrack = new MusicTrack();
			musicTrack.setArtist(track.getSinger());
			musicTrack.setTitle(track.getTitle());
			musicTrack.setAlbum(track.getAlbum());
			// Order matters: a stored md5 is used first, but a non-empty path overwrites it. For
			// example, a row with md5 "x" and path "/a.mp3" ends up with the ID getMD5("/a.mp3")
			// and type 1.
			if (!TextUtils.isEmpty(track.getMd5())) {
				musicTrack.setMusicID(track.getMd5());
			}
			if (!TextUtils.isEmpty(track.getMusic_path())) {
				musicTrack.setMusicID(getMD5(track.getMusic_path()));
				musicTrack.setMusicPath(track.getMusic_path());
				musicTrack.setType(1);
			}
			playlist.addTrack(musicTrack);
		}
		PlayerManager.getInstance().setPlaylist(playlist);
	}

	/**
	 * These are the Message.what codes that the notify methods and handleMessage must agree on.
	 * ONTRACKPREPARE is the code for prepared, not for preparing.
	 */
	private final int ONTRACKSTART = 0;
	private final int ONTRACKPAUSE = 1;
	private final int ONTRACKSTOP = 2;
	private final int ONTRACKRESUME = 3;
	private final int ONTRACKERROR = 4;
	private final int ONTRACKCACHE = 5;
	private final int ONTRACKPREPARE = 6;
	private final int ONTRACKPREPARING = 7;
	private final int ONTRACKBUFFERING = 8;
	private final int ONTRACKPROGRESS = 9;

	/**
	 * Registrations are keyed by index. An existing entry with the same key is removed first, then
	 * a new Listener wrapper is appended to ActivityBase.listener.
	 */
	public void setPlayEngineListener(PlayerEngineListener listener, int index) {
		if (Listener.containsKey(index)) {
			removePlayListener(index);
		}

		Listener playerEngineListerner = new Listener();
		playerEngineListerner.key = index;
		playerEngineListerner.listener = listener;
		ActivityBase.listener.add(playerEngineListerner);
	}

	public void removePlayListener(int key) {
		if (Listener.containsKey(key)) {
			Listener.remove(key);
		}
	}

	/**
	 * Each case takes the track from msg.obj, or the error number or buffer percent from msg.arg1,
	 * and calls every listener in list order on the handler's thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ONTRACKSTART:
				MusicTrack startedTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener.onTrackStart(startedTrack);
				}
				break;
			case ONTRACKPAUSE:
				MusicTrack pausedTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener.onTrackPause(pausedTrack);
				}
				break;
			case ONTRACKSTOP:
				MusicTrack stoppedTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener.onTrackStop(stoppedTrack);
				}
				break;
			case ONTRACKRESUME:
				MusicTrack resumedTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener
							.onTrackResume(resumedTrack);
				}
				break;
			case ONTRACKERROR:
				MusicTrack failedTrack = (MusicTrack) msg.obj;
				int errNo = msg.arg1;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener.onTrackError(errNo,
							failedTrack);
				}
				break;
			case ONTRACKCACHE:
				MusicTrack cachedTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener
							.onTrackCached(cachedTrack);
				}
				break;
			case ONTRACKPREPARE:
				MusicTrack preparedTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener.onTrackPrepared(preparedTrack);
				}
				if(preparedTrack.getType()!=1)
				{
					//统计播放行为 网络流
					MRadarUtil.Action.saveAction(AppMRadar.getInstance(), 2, preparedTrack.getMusicID());
				}
				break;
			case ONTRACKPREPARING:
				MusicTrack preparingTrack = (MusicTrack) msg.obj;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener
							.onTrackPreparing(preparingTrack);
				}
				break;
			case ONTRACKBUFFERING:
				int percentbuffer = msg.arg1;
				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener
							.onTrackBuffering(percentbuffer);
				}
				break;
			case ONTRACKPROGRESS:
				// msg.obj holds the boxed long that notifyTrackProgress stored, and it is read
				// back through its string form.
				long mili = Long.parseLong(msg.obj.toString());

				MusicTrack mus = PlayerManager.getInstance().getPlaylist()
						.getSelectedTrack();
				// outside the CH build, streamed tracks stop after 29 seconds
				if (!MRadarUtil.isCH(AppMRadar.getInstance())) {
					if (mus != null && mus.getType() != 1) {
						if (mili >= 29 * 1000) {
							try {
								AppMRadar.getInstance().getIPlayerService()
										.stop();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}

				for (int i = 0; i < ActivityBase.listener.size(); i++) {
					ActivityBase.listener.get(i).listener
							.onTrackProgress(mili);
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Every notify method only builds and queues a Message. Listener callbacks therefore run later
	 * and in posting order, not on the caller's thread.
	 */
	public void notifyTrackProgress(long mili) {
		Message msg = new Message();
		msg.obj = mili;
		msg.what = ONTRACKPROGRESS;

		handler.sendMessage(msg);
	}

	public void notifyTrackStart(MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKSTART;
		handler.sendMessage(msg);
	}

	public void notifyTrackStop(MusicTrack track) {

		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKSTOP;
		handler.sendMessage(msg);

	}

	public void notifyTrackResume(MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKRESUME;
		handler.sendMessage(msg);

	}

	public void notifyTrackPause(MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKPAUSE;
		handler.sendMessage(msg);

	}

	public void notifyTrackBuffering(int buffering) {
		Message msg = new Message();
		msg.arg1 = buffering;
		msg.what = ONTRACKBUFFERING;

		handler.sendMessage(msg);
	}

	public void notifyTrackPreparing(MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKPREPARING;

		handler.sendMessage(msg);

	}

	public void notifyTrackPrepared(MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKPREPARE;
		handler.sendMessage(msg);

	}

	/**
	 * Always returns false once the message is queued. PlayerService passes this value back to the
	 * engine as the result of onTrackError.
	 */
	public boolean notifyTrackError(int errorNo, MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.arg1 = errorNo;
		msg.what = ONTRACKERROR;
		handler.sendMessage(msg);

		return false;
	}

	public void notifyTrackCached(MusicTrack track) {
		Message msg = new Message();
		msg.obj = track;
		msg.what = ONTRACKCACHE;
		handler.sendMessage(msg);

	}

	/**
	 * The value is hashed as UTF-8 bytes and the 16-byte digest becomes 32 lowercase hex
	 * characters, high nibble first. Any exception, such as a null argument, gives null.
	 */
	public static String getMD5(String val) {
		String md5 = null;
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] bytes = val.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			bytes = md.digest();
			char[] chars = new char[32];
			int j = 0;
			for (int i = 0; i < 16; i++) {
				// Shifting then masking with 0x0F removes the sign extension of a negative byte.
				// For example, byte 0xA3 (-93) gives 'a' and then '3'.
				chars[j++] = hex[(bytes[i] >>> 4) & 0x0F];
				chars[j++] = hex[bytes[i] & 0x0F];
			}
			md5 = new String(chars);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return md5;
	}
}

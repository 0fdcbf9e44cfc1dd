/*
 * The page for a single song, showing title, artist, album art, play state, progress and favourite
 * status, and able to start the song. The track comes in the Intent or, when absent, from the
 * player service's current track. onCreate then builds the views, plays when asked, binds the data
 * and shows a tip. While resumed, the page is PlayerManager's listener in slot 0, so start, pause,
 * stop, error and progress events update the button, the seekbar and even the shown track.
 */
package com.brirebex.musicclient;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowSongMenu;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

/**
 * 
 * 说明:中文版单曲界面
 * 
 */
public class ActivitySingle_CH extends ActivityBase implements View.OnClickListener, View.OnLongClickListener,
		SeekBar.OnSeekBarChangeListener, PlayerEngineListener {
	/**
	 * Opened in onCreate and closed in onDestroy; favourite lookups and the song menu share it.
	 */
	private PlaylistHelper helper;

	private ImageView iv_album;
	private TextView tv_title;
	private TextView tv_artist;
	private TextView tv_current;
	private TextView tv_duration;
	private TextView btn_fav;
	private TextView tv_tips;
	private Button btn_play;
	private SeekBar seekbar;
	private View view_shader;
	private View linear_tips;
	private PopupWindowSongMenu pop_songmenu;
	private IPlayerService mPlayerService;
	/**
	 * Replaced in onTrackStart when the player moves on, so later button actions act on the song
	 * now playing.
	 */
	private DoresoMusicTrack track;
	/** The first-use tip on screen (an InfoUtils key), "" when none. */
	private String tips;

	public static void toActivitySingle(Context context, DoresoMusicTrack track) {
		// Passes play true, so the song starts unless play() finds it already playing.
		toSingle(context, track, true);
	}

	/**
	 * For the track that is already playing: the page attaches to it without restarting it.
	 */
	public static void toActivitySingleFromService(Context context, DoresoMusicTrack track) {
		toSingle(context, track, false);
	}

	private static void toSingle(Context context, DoresoMusicTrack track, boolean play) {
		Intent intent = new Intent(context, ActivitySingle_CH.class);
		// the key of PlayerService's notification, which also opens the playing track
		intent.putExtra("tosingle", track);
		intent.putExtra("toplay", play);
		// Needed because callers such as AppMRadar's float window start the page from a
		// non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_ch);
		helper = PlaylistHelper.getHelper(mContext);
		mPlayerService = AppMRadar.getInstance().getIPlayerService();
		track = getIntent().getParcelableExtra("tosingle");
		try {
			// AppDownloadService's notification names no track: the page shows the playing one
			if (track == null && mPlayerService.getCurTrack() != null) {
				track = MRadarUtil.getDoresoMusicTrack(mPlayerService.getCurTrack());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// With no track from either source there is nothing to show, so the page closes before any
		// view is touched.
		if (track == null) {
			finish();
			return;
		}
		initView();
		// play runs before bindData, so bindData reads the play state after the new playlist was
		// handed over.
		if (getIntent().getBooleanExtra("toplay", false)) {
			play();
		}
		bindData();
		showTips();
		InfoUtils.saveSingleCopyTips(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Slot 0 is held only while this page is in front; onPause frees the same slot.
		PlayerManager.getInstance().setPlayEngineListener(this, 0);
		// Re-read on every resume, so a change to the favourite table made on another screen shows
		// on return.
		setFavText();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlayerManager.getInstance().removePlayListener(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pop_songmenu != null && pop_songmenu.isShow()) {
			pop_songmenu.dismiss();
		}
		// Closed here, so nothing may use helper after onDestroy.
		helper.close();
		helper = null;
		ActivityBase.show();
	}

	private void initView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_songmenu).setOnClickListener(this);
		findViewById(R.id.btn_comment).setOnClickListener(this);
		findViewById(R.id.btn_more).setOnClickListener(this);
		findViewById(R.id.tv_similar).setOnClickListener(this);
		findViewById(R.id.tv_artistsongs).setOnClickListener(this);
		iv_album = (ImageView) findViewById(R.id.iv_album);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnLongClickListener(this);
		tv_artist = (TextView) findViewById(R.id.tv_artist);
		tv_current = (TextView) findViewById(R.id.tv_current);
		tv_duration = (TextView) findViewById(R.id.tv_duration);
		btn_fav = (TextView) findViewById(R.id.btn_fav);
		btn_fav.setOnClickListener(this);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(this);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(this);
		view_shader = findViewById(R.id.view_shader);
		linear_tips = findViewById(R.id.linear_tips);
		linear_tips.setOnClickListener(this);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
	}

	/**
	 * Streams the track by md5 as the feeds do; a local or downloaded file plays from its path.
	 * The track already playing goes on.
	 */
	private void play() {
		try {
			MusicTrack cur = mPlayerService.getCurTrack();
			// Example: when the same md5 is already playing this returns early, so opening the
			// page from the float window does not restart the song; a paused match still rebuilds
			// the playlist.
			if (mPlayerService.isPlaying() && cur != null && track.getMd5() != null
					&& track.getMd5().equals(cur.getMusicID())) {
				return;
			}
			MusicTrack music = new MusicTrack();
			music.setMusicID(track.getMd5());
			music.setTitle(track.getName());
			music.setArtist(track.getArtist());
			music.setAlbum(track.getAlbum());
			// Type 1 marks a track played from its path; otherwise only the md5 is set as the
			// music ID.
			if (!TextUtils.isEmpty(track.getMusicpath())) {
				music.setMusicPath(track.getMusicpath());
				music.setType(1);
			}
			// A new one-song playlist replaces whatever was queued before.
			Playlist playlist = new Playlist();
			playlist.addTrack(music);
			PlayerManager.getInstance().setPlaylist(playlist);
			mPlayerService.play();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void bindData() {
		tv_title.setText(track.getName());
		tv_artist.setText(track.getArtist());
		iv_album.setImageResource(R.drawable.single_album_default);
		// Without an md5 the default cover stays.
		if (!TextUtils.isEmpty(track.getMd5())) {
			AppMRadar.getInstance().getFinalBitmap().display(iv_album,
					"http://album-art.example/apptest/image/album?size=big&md5=" + URLEncoder.encode(track.getMd5()));
		}
		try {
			setPlayImg(mPlayerService.isPlaying());
			setProgress(mPlayerService.getPosition());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		setFavText();
	}

	private void setPlayImg(boolean playing) {
		btn_play.setBackgroundDrawable(AppMRadar.getInstance().getDrawable(mContext,
				playing ? R.drawable.localplay_btn_pause : R.drawable.localplay_btn_play));
	}

	private void setProgress(long miliSeconds) {
		try {
			long duration = mPlayerService.getDuration();
			// The seekbar's max and its progress use the same unit as getDuration and getPosition,
			// so onStopTrackingTouch can pass the progress straight to seekTo.
			seekbar.setMax((int) duration);
			tv_duration.setText(MRadarUtil.Time.secondsToString(duration));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Runs even when the duration call failed, which leaves the old max in place.
		seekbar.setProgress((int) miliSeconds);
		tv_current.setText(MRadarUtil.Time.secondsToString(miliSeconds));
	}

	private void setFavText() {
		// The favourite state is read from the database on every call, so the label follows the
		// stored row rather than a cached flag.
		btn_fav.setText(MRadarUtil.isFav(helper.getFavouriteDao(), track.getMd5()) ? R.string.single_fav_yes
				: R.string.single_fav_no);
	}

	/**
	 * Favourite on and off: the song's row is kept with type 1, or marked 2 when removed, and
	 * addFav tells the server.
	 */
	private void clickFav() {
		Dao<OrmFavorite, Integer> dao = helper.getFavouriteDao();
		// Reusing the existing row keeps one row per md5, which removing and re-adding then
		// update.
		OrmFavorite fav = null;
		try {
			List<OrmFavorite> favs = dao.queryForEq("md5", new SelectArg(track.getMd5()));
			if (favs.size() > 0) {
				fav = favs.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (fav == null) {
			fav = new OrmFavorite();
			fav.setMd5(track.getMd5());
			fav.setTitle(track.getName());
			fav.setArtist(track.getArtist());
			fav.setAblum(track.getAlbum());
		}
		// Decided from the state before the click: a favourite gets 2 (removed) and anything else
		// gets 1 (added).
		fav.setType(MRadarUtil.isFav(dao, track.getMd5()) ? 2 : 1);
		MRadarUtil.addFav(getApplicationContext(), helper, fav);
		setFavText();
	}

	private void showTips() {
		// Each call shows the next unseen tip, the click tip or otherwise the scroll tip, and
		// hides the bar once none is left.
		tips = InfoUtils.getSingleTips(mContext);
		if (TextUtils.isEmpty(tips)) {
			linear_tips.setVisibility(View.GONE);
		} else {
			tv_tips.setText(InfoUtils.SINGLE_KEY_CLICK.equals(tips) ? R.string.single_tips_click
					: R.string.single_tips_scroll);
			linear_tips.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.linear_tips:
			// Marks the tip on screen as seen, then showTips moves on to the next one.
			InfoUtils.saveSingleTips(mContext, tips);
			showTips();
			break;
		case R.id.btn_play:
			try {
				// A playing song is paused; otherwise the page either resumes the same song or
				// builds a new playlist for it.
				if (mPlayerService.isPlaying()) {
					mPlayerService.pause();
				} else {
					MusicTrack cur = mPlayerService.getCurTrack();
					// after a stop, or once another song played, the page's song starts again
					if (cur == null || !TextUtils.equals(cur.getMusicID(), track.getMd5())) {
						play();
					} else {
						mPlayerService.play();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_fav:
			clickFav();
			break;
		case R.id.btn_songmenu:
			view_shader.setVisibility(View.VISIBLE);
			// A new menu is built on each tap; onDestroy dismisses the last one if it is still
			// shown.
			pop_songmenu = new PopupWindowSongMenu(mContext, view_shader, helper);
			pop_songmenu.show(track);
			break;
		case R.id.btn_comment:
			ActivityComment.toCommentSong(mContext, track.getMd5(), "song");
			break;
		case R.id.btn_more: {
			Intent intent = new Intent(mContext, ActivityMore.class);
			intent.putExtra("toactivitymore", track);
			startActivity(intent);
			break;
		}
		case R.id.tv_similar:
			ActivitySimilarSong.toActivity(mContext, track.getMd5());
			break;
		case R.id.tv_artistsongs: {
			Intent intent = new Intent(mContext, ActivityArtistRecommend.class);
			intent.putExtra("toartistrecommand", track);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies "Title - Artist"; returning true consumes the long press.
		clip.setText(track.getName() + " - " + track.getArtist());
		MRadarUtil.show(mContext, R.string.single_copied);
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			// Seeks only when the finger lifts, not while dragging, since onProgressChanged does
			// nothing.
			mPlayerService.seekTo(seekBar.getProgress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以下为播放监听事件回调方法 (PlayerManager calls them on the main thread)
	 */
	@Override
	public void onTrackStart(MusicTrack track) {
		// Converts the player's track so the title, cover, favourite state and buttons follow the
		// song that just started.
		this.track = MRadarUtil.getDoresoMusicTrack(track);
		bindData();
	}

	@Override
	public void onTrackResume(MusicTrack track) {
		setPlayImg(true);
	}

	@Override
	public void onTrackPause(MusicTrack track) {
		setPlayImg(false);
	}

	@Override
	public void onTrackStop(MusicTrack track) {
		setPlayImg(false);
	}

	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		setPlayImg(false);
		return false;
	}

	@Override
	public void onTrackProgress(long miliSeconds) {
		setProgress(miliSeconds);
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {
	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
	}

	@Override
	public void onTrackBuffering(int percent) {
	}

	@Override
	public void onTrackCached(MusicTrack track) {
	}
}

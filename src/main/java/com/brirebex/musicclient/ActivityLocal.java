/*
 * Scans the device media library for MP3 tracks on a background thread and rebuilds the local song
 * table from them, while the screen shows a spinning icon and a running count. The worker reports
 * through handler_data, whose messages run on the main thread and move the shared status through
 * start, loading, cancel, error and complete. onClick reads and writes the same status, so a
 * cancel tap reaches the worker at its next row. Once ONCOMPLETE is handled the button text
 * changes and the next tap closes the screen.
 */
package com.brirebex.musicclient;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.PinyinComparator.PinyinUtils;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.Locale;

public class ActivityLocal extends ActivityBase implements View.OnClickListener {
	private Dao<OrmLocal, Integer> mDao;
	private PlaylistHelper mOrmHelperSong;
	private Animation anim;
	private ImageView iv_loading;
	private Button btn_cancel;
	private TextView tv_num_total;
	private static final int ONSTART = 1;
	private static final int ONLOADING = 2;
	private static final int ONCANCEL = 3;
	private static final int ONCOMPLETE = 4;
	private static final int ONERROR = 5;
	private static final int ONNODATA = 6;
	private String loaded;
	/**
	 * Read by the worker thread and written on the main thread by both the handler and onClick;
	 * volatile so each row check sees the latest tap. It starts at 0, which matches none of the
	 * constants.
	 */
	private volatile int status = 0;
	/**
	 * Created on the main thread with no Looper argument, so it binds to the main looper and every
	 * handleMessage runs there, where touching the views is allowed.
	 */
	private Handler handler_data = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ONSTART:
				status = ONSTART;
				iv_loading.startAnimation(anim);
				break;
			case ONLOADING:
				// A cancel tapped while progress messages were still queued is kept for the worker.
				if (status != ONCANCEL) {
					status = ONLOADING;
				}
				// Each % in the loaded text is replaced by the saved-song count, which the handler
				// reads from msg.arg1.
				tv_num_total.setText(loaded.replace("%", String.valueOf(msg.arg1)));
				break;
			case ONCANCEL:
				status = ONCANCEL;
				break;
			case ONCOMPLETE:
				status = ONCOMPLETE;
				iv_loading.clearAnimation();
				btn_cancel.setText(MRadarUtil.getString(getApplicationContext(), R.string.local_complete));
				break;
			case ONERROR:
				// Only records the error and keeps a cancel already recorded; the ONCOMPLETE the
				// worker sends afterwards stops the animation.
				if (status != ONCANCEL) {
					status = ONERROR;
				}
				break;
			case ONNODATA:
				// Shows a message only; status is left as it was.
				MRadarUtil.show(getApplicationContext(), R.string.local_nodata);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local);
		mOrmHelperSong = PlaylistHelper.getHelper(mContext);
		initviews();
		// loaded is set after initviews has already started the scan, yet before any ONLOADING is
		// handled, because queued messages run only after onCreate returns to the main looper.
		loaded = getResources().getString(R.string.local_loaded);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only this activity's use of the helper; the scan thread closes its own when it
		// ends.
		mOrmHelperSong.close();
		mOrmHelperSong = null;
	}

	private void initviews() {
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		tv_num_total = (TextView) findViewById(R.id.tv_num_total);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rote_local_scan);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		anim.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.anim.linear_interpolator));
		// mDao must be set before scanning() starts the thread that inserts through it.
		mDao = mOrmHelperSong.getDao_local();
		scanning();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_cancel:
			// Taps during ONSTART or ONERROR do nothing; during loading a tap only flags the
			// cancel, and after ONCOMPLETE a tap closes the screen.
			switch (status) {
			case ONLOADING:
				status = ONCANCEL;
				break;
			case ONCOMPLETE:
				finish();
				break;
			}
			break;
		}
	}

	private void scanning() {
		// The scan holds its own use of the helper until it ends, so leaving the screen does not
		// close the database under it.
		final PlaylistHelper helper = PlaylistHelper.getHelper(mContext);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MRadarUtil.sendMessage(handler_data, ONSTART, null, 0);
				// 查询媒体库中时长超过30秒的mp3歌曲，并存入本地数据库
				ContentResolver cr = getApplicationContext().getContentResolver();
				if (cr == null) {
					helper.close();
					return;
				}
				StringBuilder sb = new StringBuilder();
				sb.append(MediaStore.Audio.Media.TITLE + " != ''");
				sb.append(" AND " + MediaStore.Audio.Media.DATA + " LIKE '%.mp3'");
				sb.append(" AND " + MediaStore.Audio.Media.DURATION + " > '30000'");
				String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
				Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, sb.toString(), null, sortOrder);
				if (cursor == null) {
					// A null cursor leaves the local table untouched and goes straight to
					// complete.
					MRadarUtil.sendMessage(handler_data, ONERROR, null, 0);
					MRadarUtil.sendMessage(handler_data, ONCOMPLETE, null, 0);
				}
				else {
					int num = cursor.getCount();
					// The table is emptied before any row is read, so a library with no matches
					// leaves it empty and a cancelled scan leaves only the rows saved so far.
					helper.getWritableDatabase().delete("localdir", null, null);
					if (num == 0) {
						MRadarUtil.sendMessage(handler_data, ONNODATA, null, 0);
						MRadarUtil.sendMessage(handler_data, ONCOMPLETE, null, 0);
						cursor.close();
					}
					else {
						if (cursor.moveToFirst()) {
							do {
								// Checked before each row; the break falls through to the
								// ONCOMPLETE below, so rows already saved stay in the table.
								if (status == ONCANCEL) {
									MRadarUtil.sendMessage(handler_data, ONCANCEL, null, 0);
									break;
								}
								String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
								String singer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
								String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
								long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
								cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
								long albumid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
								String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

								String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
								// A second filter on the display name's last three characters,
								// compared case-insensitively so a name ending in MP3 is kept; any
								// other ending is taken off num and nothing is saved for that row.
								String type = display_name.substring(display_name.length() - 3, display_name.length());
								OrmLocal dir = new OrmLocal();
								if (type.toLowerCase(Locale.getDefault()).equals("mp3")) {
									dir.setTitle(title);
									dir.setSinger(singer);
									dir.setAlbum(album);
									dir.setFirst(PinyinUtils.converterToFirstSpell(dir.getTitle()));
									dir.setSingerfirst(PinyinUtils.converterToFirstSpell(dir.getSinger()));
									dir.setMusic_path(url);
									dir.setAlbumid(albumid);
									dir.setDuration(time);
									try {
										mDao.create(dir);
									} catch (SQLException e) {
										// A failed insert is reported but the loop goes on to the
										// next row.
										MRadarUtil.sendMessage(handler_data, ONERROR, null, 0);
										e.printStackTrace();
									}
									Logger.e("path", url);
								}
								else {
									num--;
								}

								// Position plus one, minus the rows skipped so far, counts the
								// songs saved. Example: count 5, one earlier row skipped so num is
								// 4; at position 3 this gives 3 - (5 - 4) + 1 = 3. A skipped row
								// lowers num first, so the count stays where it was.
								int progress = cursor.getPosition() - (cursor.getCount() - num) + 1;
								// For a skipped row dir was never filled, so its path argument is
								// null.
								MRadarUtil.sendMessage(handler_data, ONLOADING, dir.getMusic_path(), progress);
							} while (cursor.moveToNext());
							MRadarUtil.sendMessage(handler_data, ONCOMPLETE, null, 0);
							cursor.close();
						}
					}
				}
				// Releases the use of the helper taken at the start of scanning().
				helper.close();
			}
		}).start();
	}
}

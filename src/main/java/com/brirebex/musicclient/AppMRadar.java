/*
 * The Application that holds app-wide state. onCreate stores the singleton, loads the saved login,
 * creates the shared image loader, registers the home-key receiver and binds PlayerService, whose
 * binder arrives later through mConnection. Screens reach the player, image loader, audio focus
 * listener, float window and recording buffers through getInstance(). The float window is added to
 * the WindowManager once and then only updated, until the home key or dismissFloatWindow removes
 * it.
 */
package com.brirebex.musicclient;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirebex.musicclient.player.IPlayerService;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;

import net.tsz.afinal.FinalBitmap;

public class AppMRadar extends Application {
	/**
	 * Set in onCreate, which runs before any Activity, so getInstance() is non-null for the app's
	 * screens.
	 */
	private static AppMRadar mInstance;

	private FinalBitmap mFinalBitmap;
	private IPlayerService mIPlayerService;
	/**
	 * Records whether bindService succeeded, so unBindService unbinds only a live binding;
	 * unbinding a connection that is not bound throws.
	 */
	private boolean mBound;
	private AudioManager mAudioManager;
	private View mFloatView;
	private RecordQueue mRecordQueue = new RecordQueue();
	/** Raw audio of the current recognition. */
	private ByteArrayOutputStream mLastRecordStream = new ByteArrayOutputStream();

	public static AppMRadar getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		MRadarUtil.LoginUtil.loadLoginInfo(this);
		mFinalBitmap = FinalBitmap.create(this);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		Intent intent = new Intent(this, PlayerService.class);
		intent.setAction(IPlayerService.class.getName());
		// Binding is asynchronous: mIPlayerService stays null until onServiceConnected runs.
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Start-up work of each splash: the app's folders on the SD card.
	 */
	public void onSplash() {
		new File(MRadar.SDPath.SDPATH_DORESO_RECORD).mkdirs();
		new File(MRadar.SDPath.SDPATH_DORESO_CACHE).mkdirs();
		new File(MRadar.SDPath.SDPATH_DORESO_MUSIC).mkdirs();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIPlayerService = IPlayerService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the service goes away, so callers see null again rather than a dead
			// binder.
			mIPlayerService = null;
		}
	};

	/**
	 * Null until the player service is bound.
	 */
	public IPlayerService getIPlayerService() {
		return mIPlayerService;
	}

	public void unBindService() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		// Cleared even when no binding existed, so getIPlayerService() returns null afterwards.
		mIPlayerService = null;
	}

	public FinalBitmap getFinalBitmap() {
		return mFinalBitmap;
	}

	public Drawable getDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	public AudioManager.OnAudioFocusChangeListener getOnAudioFocusChangeListener() {
		return mOnAudioFocusChangeListener;
	}

	/** Another app takes the sound: the playing track pauses. */
	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only full and transient loss pause playback; other focus changes leave it as it is.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				try {
					if (mIPlayerService != null && mIPlayerService.isPlaying()) {
						mIPlayerService.pause();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public BroadcastReceiver getHomeReceiver() {
		return mHomeReceiver;
	}

	/** The HOME key leaves the app: the now-playing window goes with it. */
	private BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The system broadcast carries a "reason" extra; only "homekey" closes the window, and
			// other dialog closings keep it.
			if ("homekey".equals(intent.getStringExtra("reason"))) {
				dismissFloatWindow();
			}
		}
	};

	/**
	 * The small window over the screens that shows the playing track; a tap opens its page.
	 * Shown only where the user lets the app draw over other apps.
	 */
	public void showFloatWindow(final DoresoMusicTrack track) {
		// Without the overlay permission the call does nothing and mFloatView stays null.
		if (!Settings.canDrawOverlays(this)) {
			return;
		}
		// The view is added only once; later calls reuse it and just change its text and tap
		// target.
		if (mFloatView == null) {
			mFloatView = LayoutInflater.from(this).inflate(R.layout.float_window, null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			// above the tab bar, which is a sixth of the screen width high
			params.y = MRadarUtil.getWidth(this) / 6;
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(mFloatView, params);
		}
		((TextView) mFloatView.findViewById(R.id.float_window_title)).setText(track.getName() + " - "
				+ track.getArtist());
		// Replaced on every call, so a tap always opens the track passed last.
		mFloatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySingle_CH.toActivitySingleFromService(AppMRadar.this, track);
			}
		});
	}

	public void dismissFloatWindow() {
		if (mFloatView != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mFloatView);
			// Reset to null so the next showFloatWindow adds a new view.
			mFloatView = null;
		}
	}

	public RecordQueue getRecordQueue() {
		return mRecordQueue;
	}

	public ByteArrayOutputStream getLastRecordStream() {
		return mLastRecordStream;
	}

	/**
	 * Audio recorded while recognition waits, first in first out; the recorder adds from its
	 * thread.
	 */
	public static class RecordQueue {
		private LinkedList<byte[]> mQueue = new LinkedList<byte[]>();

		public synchronized void addRecord(byte[] data) {
			// All three methods lock the queue, so the recorder thread can add while another
			// thread reads.
			mQueue.add(data);
		}

		public synchronized int getSize() {
			return mQueue.size();
		}

		public synchronized byte[] getHeadRecord() {
			// poll removes the head and returns null when the queue is empty, so callers need no
			// size check first.
			return mQueue.poll();
		}
	}
}

/*
 * The listening screen. startRecord sets the flags, runs the animations and either starts online
 * recognition or, without a network, records to a PCM file. DoresoManager callbacks arrive off the
 * UI thread and are posted to handler. Every path that ends a session (result, error, offline end,
 * back) checks isRecord and calls endRecord, so a callback that arrives after a cancel does
 * nothing. Results go into the history tables through historyHelper and open the matching screen
 * only while the fragment is resumed; ActivityMain drives the tab tap and back key through
 * OnMainListener.
 */
package com.brirebex.musicclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoListener;
import com.brirebex.musicclient.record.DoresoManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.thread.MainStartThread;
import com.brirebex.musicclient.thread.RecoginzeThread;
import com.brirebex.musicclient.thread.RecordViewThread;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.BCircleView;
import com.brirebex.musicclient.widget.RISView;
import com.brirebex.musicclient.widget.ROSView;
import com.brirebex.musicclient.widget.RecordView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The home tab. A tap on the circle, or on the home tab again, listens for up to TIME_RECORD and
 * identifies the song: one track opens the song page, several the candidates, none the no-result
 * page, and each result is saved in the history. Without a network the audio is only recorded and
 * kept as an unidentified history row, which ActivityHistory sends again.
 */
public class FragmentMain extends Fragment implements ActivityMain.OnMainListener, DoresoListener,
		View.OnClickListener {
	// RecoginzeThread gives a recognition 15 s as well.
	private static final int TIME_RECORD = 15 * 1000;
	/**
	 * Delay in milliseconds between rotation steps.
	 */
	private static final int TIME_ROTE = 30;

	private BCircleView bCircleView;
	private RISView risView;
	private ROSView rosView;
	private RecordView recordView;
	private TextView tv_status;
	private List<View> views;
	private MainStartThread mainStartThread;
	private RecordViewThread recordViewThread;

	private DoresoManager mDoresoManager;
	private HistoryHelper historyHelper;
	/**
	 * True from startRecord until endRecord; it guards every finishing path, so each session ends
	 * only once.
	 */
	private boolean isRecord;
	// Only recording to file_record: there was no network when listening began.
	private boolean isOffline;
	private File file_record;
	/**
	 * Grows by 3 on each TIME_ROTE tick, about 100 a second while listening.
	 */
	private float rote;

	// The recognizer calls back from its own thread; the results are handled on the UI thread.
	private Handler handler = new Handler();

	private Runnable runnable_rote = new Runnable() {
		@Override
		public void run() {
			// Reposts itself, so it runs until removeCallbacks stops it in setRecordView or
			// onDestroy.
			rote += 3;
			risView.setRote(rote);
			rosView.setRote(rote);
			handler.postDelayed(this, TIME_ROTE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDoresoManager = new DoresoManager(getActivity().getApplicationContext(), "YOUR_DORESO_APP_KEY");
		mDoresoManager.setDuration(TIME_RECORD);
		mDoresoManager.setListener(this);
		// Closed in onDestroy.
		historyHelper = HistoryHelper.getHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		bCircleView = (BCircleView) view.findViewById(R.id.bcircleview);
		bCircleView.setOnClickListener(this);
		view.findViewById(R.id.btn_history).setOnClickListener(this);
		risView = (RISView) view.findViewById(R.id.risview);
		rosView = (ROSView) view.findViewById(R.id.rosview);
		recordView = (RecordView) view.findViewById(R.id.recordview);
		tv_status = (TextView) view.findViewById(R.id.tv_status);
		views = new ArrayList<View>();
		FrameLayout circles = (FrameLayout) view.findViewById(R.id.main_circles);
		for (int i = 0; i < circles.getChildCount(); i++) {
			views.add(circles.getChildAt(i));
		}
		mainStartThread = new MainStartThread(getActivity(), views);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registered on every resume, so ActivityMain routes tab taps and back presses to this
		// fragment.
		ActivityMain.getInstance().setListener(this);
		if (!isRecord) {
			showCircles();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaving in mid-session cancels the recognition and clears the global flag, so it is not
		// left set.
		if (isRecord) {
			mDoresoManager.cancel();
			MRadar.Record.isStart = false;
		}
		handler.removeCallbacks(runnable_rote);
		historyHelper.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bcircleview:
			// A second tap ends the listening early; what was heard is still identified.
			if (isRecord) {
				mDoresoManager.stop();
			} else {
				startRecord();
			}
			break;
		case R.id.btn_history:
			startActivity(new Intent(getActivity(), ActivityHistory.class));
			break;
		default:
			break;
		}
	}

	private void startRecord() {
		isRecord = true;
		MRadar.Record.isStart = true;
		setRecordView(true);
		// The choice is made once, at the start; onRecordEnd uses it to tell the two modes apart.
		isOffline = !NetUtil.isNetworkEnable(getActivity());
		if (isOffline) {
			// Named after the current time from RecoginzeThread, so each session gets its own
			// file.
			file_record = new File(MRadar.SDPath.SDPATH_DORESO_RECORD + RecoginzeThread.getCurrentTime_hms()
					+ ".pcm");
			mDoresoManager.startRecord(file_record);
		} else {
			mDoresoManager.start(null);
		}
	}

	private void endRecord() {
		// The manager leaves its state only through stop, cancel or flush.
		mDoresoManager.flush();
		isRecord = false;
		MRadar.Record.isStart = false;
		setRecordView(false);
	}

	private void setRecordView(boolean record) {
		bCircleView.setColor(record);
		tv_status.setText(record ? R.string.main_listening : R.string.main_listen);
		risView.setVisibility(record ? View.VISIBLE : View.INVISIBLE);
		rosView.setVisibility(record ? View.VISIBLE : View.INVISIBLE);
		// The bottom bar leaves while listening and comes back after.
		ActivityMain.getInstance().radioStartAnim(
				AnimationUtils.loadAnimation(ActivityMain.getInstance(), record ? R.anim.move_down_out
						: R.anim.move_up_in), record);
		if (record) {
			mainStartThread.startAnimTran(false);
			handler.post(runnable_rote);
			// A new view thread for each session; setRecordView(false) stops it.
			recordViewThread = new RecordViewThread(getActivity(), recordView);
		} else {
			showCircles();
			handler.removeCallbacks(runnable_rote);
			// Reached only from endRecord after a session started, so recordViewThread is already
			// set.
			recordViewThread.setStop(true);
		}
	}

	/**
	 * startAnimTran(false) leaves the circles invisible, so they are shown before they come back.
	 */
	private void showCircles() {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
		mainStartThread.startAnimTran(true);
	}

	/**
	 * Saved as ActivityHistory saves its results. A result that comes while another screen is in
	 * front (type 3) waits in the history's new page instead of opening.
	 */
	private void toResult(DoresoMusicTrack[] tracks, String json) {
		// Back may have cancelled the listening after this result was posted.
		if (!isRecord) {
			return;
		}
		endRecord();
		if (tracks == null || tracks.length == 0) {
			toNoResult(0);
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tracks.length; i++) {
			sb.append(tracks[i].getName()).append("\n");
		}
		OrmHistory ormHistory = new OrmHistory();
		// The current time in milliseconds serves as the row id.
		ormHistory.set_id(System.currentTimeMillis());
		ormHistory.setData(json.getBytes());
		ormHistory.setDate(MRadarUtil.Time.getCurrentTime());
		// Example: a single track stores its name; two tracks A and B store "A\nB\n".
		ormHistory.setDesc(tracks.length == 1 ? tracks[0].getName() : sb.toString());
		ormHistory.setDuration(10);
		ormHistory.setMark(0);
		ormHistory.setMd5(tracks.length == 1 ? tracks[0].getMd5() : null);
		ormHistory.setSuccess(1);
		// Example: one track with the fragment resumed gives type 1, several tracks give 0, and
		// any result while another screen is in front gives 3.
		ormHistory.setType(!isResumed() ? 3 : tracks.length == 1 ? 1 : 0);
		try {
			historyHelper.getHistoryDao().create(ormHistory);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The row is kept either way; only the screen change is skipped.
		if (!isResumed()) {
			return;
		}
		if (tracks.length == 1) {
			ActivitySingle_CH.toActivitySingle(getActivity(), tracks[0]);
		} else {
			ActivityFuzzy.toActivityFuzzy(getActivity(), tracks);
		}
	}

	/**
	 * Status of ActivityNoResult: 0 no song, 1 no network, 2 no server, 3 init failure.
	 */
	private void toNoResult(int status) {
		if (isResumed()) {
			ActivityNoResult.toNoResult(getActivity(), status);
		}
	}

	/**
	 * The recording made without a network, kept for a later retry from ActivityHistory.
	 */
	private void saveUnidentify() {
		if (!isRecord) {
			return;
		}
		endRecord();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Reads the whole PCM file into memory; a read error still goes on to delete the file
			// and store whatever was read.
			FileInputStream fis = new FileInputStream(file_record);
			byte[] buf = new byte[1024];
			int len;
			while ((len = fis.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file_record.delete();
		OrmUnidentify unidentify = new OrmUnidentify();
		unidentify.set_id(System.currentTimeMillis());
		unidentify.setData(baos.toByteArray());
		unidentify.setDate(MRadarUtil.Time.getCurrentTime());
		// 8000Hz, 16-bit mono: 16000 bytes a second
		unidentify.setDuration(baos.size() / 16000);
		unidentify.setMark(0);
		unidentify.setSuccess(0);
		// the type the history's search page lists
		unidentify.setType(0);
		try {
			historyHelper.getUnidentifyDao().create(unidentify);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (isResumed()) {
			MRadarUtil.show(getActivity(), R.string.main_unidentify_saved);
		}
		// Status 1 opens the no-network page after the recording was kept.
		toNoResult(1);
	}

	@Override
	public void onVolumeChanged(double volume) {
		// 16-bit audio is at most about 90 dB; the view thread takes a level of 0 to 10.
		if (recordViewThread != null) {
			// Example: 45 gives 5, and 95 gives 10, the cap; the cast to int happens before the
			// division.
			recordViewThread.setSelection(Math.min(10, (int) volume / 9));
		}
	}

	@Override
	public void onRecordEnd() {
		// In online recognition onFinish or onError follows.
		if (isOffline) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					saveUnidentify();
				}
			});
		}
	}

	@Override
	public void onFinish(final DoresoMusicTrack[] result, final String jsonString) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				toResult(result, jsonString);
			}
		});
	}

	@Override
	public void onError(final int code, String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isRecord) {
					return;
				}
				endRecord();
				switch (code) {
				// 4001 maps to status 1, 4004 to status 3, the four codes below to status 2, and
				// everything else to status 0.
				case 4001:
					toNoResult(1);
					break;
				case 4004:
					toNoResult(3);
					break;
				case 4011:
				case 4013:
				case 4017:
				case 4018:
					toNoResult(2);
					break;
				default:
					// 4012: the service found no song
					toNoResult(0);
					break;
				}
			}
		});
	}

	@Override
	public boolean isRecord() {
		return isRecord;
	}

	/** A tap on the home tab while it is shown listens, as the circle does. */
	@Override
	public void refreshAgain() {
		if (!isRecord) {
			startRecord();
		}
	}

	/** Back while listening cancels it: nothing is identified or kept. */
	@Override
	public boolean onBackListener() {
		if (isRecord) {
			// cancel drops the session, and endRecord then clears isRecord, so any callback posted
			// afterwards returns early.
			mDoresoManager.cancel();
			endRecord();
			return true;
		}
		return false;
	}
}

/*
 * Writes a stored unidentified recording to a timestamped .wav file and passes that file to
 * DoresoManager, reporting back through ThreadListener. run arms a 15 second timeout on handler
 * before doing anything else. onFinish and onError remove that timeout, so the listener gets the
 * result, the error or "time out", whichever comes first.
 */
package com.brirebex.musicclient.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoListener;
import com.brirebex.musicclient.record.DoresoManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecoginzeThread extends Thread implements DoresoListener{
	private DoresoManager mDoresoManager;
	private Context context;
	private ThreadListener listener;
	private OrmUnidentify unidentify ;
	public RecoginzeThread(Context context,ThreadListener listener,OrmUnidentify unidentify) {
		super();
		this.context = context;
		this.listener = listener;
		this.unidentify = unidentify;
	}

	/**
	 * Created with the object, so the timeout runs on the constructing thread's looper rather than
	 * on this thread.
	 */
	Handler handler = new Handler();
	
	@Override
	public void run() {
		super.run();
		handler.postDelayed(runnable, 15*1000l);// time out after 15s
		listener.threadStart();
		byte[] data = unidentify.getData();
		if(data != null){
			mDoresoManager = new DoresoManager(context, "YOUR_DORESO_APP_KEY");
			// This object receives the manager's callbacks below, which cancel the timeout and
			// forward to listener.
			mDoresoManager.setListener(this);
			
			File file = new File(MRadar.SDPath.SDPATH_DORESO_RECORD+getCurrentTime_hms()+".wav");
			File file_record = new File(MRadar.SDPath.SDPATH_DORESO_RECORD);
			// The record directory is created before the file is opened because FileOutputStream
			// fails when the parent directory is missing.
			if (!file_record.exists()) {
				file_record.mkdirs();
			}
			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(file);
				try {
					fileOutputStream.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			mDoresoManager.startRecognize(file);
		}
	}
	
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// a record without audio made no manager
			if (mDoresoManager != null) {
				mDoresoManager.cancel();
			}
			listener.onError("time out");
			Logger.e("time out", "time out");
		}
	};
	public OrmUnidentify getOrmUnidentify() {
		return unidentify;
	}

	@Override
	public void onVolumeChanged(double volumedb) {
	}
	
	@Override
	public void onError(int errorcode, String msg) {
		handler.removeCallbacks(runnable);
		listener.onError(msg);
	}
	
	@Override
	public void onRecordEnd() {
	}
	
	@Override
	public void onFinish(DoresoMusicTrack[] tracks, String jsonString) {
		Logger.e("onFinish", jsonString);
		handler.removeCallbacks(runnable);
		listener.onComplete(jsonString);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime_hms() {
		Date date = new Date();
		// The name has fourteen digits, to the second, so two recordings in the same second share
		// a name and the later write replaces the earlier file.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String recordTime = formatter.format(date);
		return recordTime;
	}
}

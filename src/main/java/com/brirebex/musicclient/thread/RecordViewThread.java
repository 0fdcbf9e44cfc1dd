/*
 * Moves a RecordView's selection toward a target on a background thread. The constructor posts
 * START, so the thread starts itself once the creating thread's looper handles it. run steps
 * current toward selection * 10, or rewinds when selection is -1, until stopped; END then resets
 * the view to 0 on that looper.
 */
package com.brirebex.musicclient.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brirebex.musicclient.widget.RecordView;

public class RecordViewThread extends Thread {
	private int current;
	private int size;
	private volatile boolean stop;
	private Context context;
	private RecordView recordview;
	private int selection;
	private static final int TIME_SLOW = 50;
	private static final int TIME_FAST = 30;
	private int cha;
	private static final int START = 1;
	private static final int END = 2;
	private int time;

	public RecordViewThread(Context context, RecordView recordview) {
		super();
		this.context = context;
		this.recordview = recordview;
		// Field initializers run before this body, so handler already exists here.
		handler.sendEmptyMessage(START);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				RecordViewThread.this.start();
				break;
			case END:
				recordview.setSelection(0);// 回到初始
			default:
				break;
			}
		};
	};

	@Override
	public void run() {
		super.run();
		while(!stop){
			if (selection == -1) {// -1 表示回退到开头
				if (current <= 0) {//到头了
					break;
				}
				time = TIME_FAST;
				current = current -6;
				recordview.setSelection(current);
			}else {
				// Beyond 20 away, current moves 5 every 30 ms; nearer, +2 or -3 every 50 ms. With
				// selection 3 from 0 it goes 5, 10, 12, 14 and so on; a cha of 0 still takes -3,
				// so it keeps stepping around 30.
				size = selection * 10;
				cha = size - current;
				if (Math.abs(cha) > 20) {
					time = TIME_FAST;
					if (cha > 0) {
						current = current + 5;
					} else {
						current = current - 5;
					}
				}else {
					time = TIME_SLOW;
					if (cha > 0) {
						current = current + 2;
					} else {
						current = current - 3;
					}
				}
					recordview.setSelection(current);
			}
			try {
				sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Set here too so isStop reports true after a rewind ends the loop.
		stop = true;
		handler.sendEmptyMessage(END);
	}

	public int getSelection() {
		return selection;
	}

	public void setSelection(int selection) {
		this.selection = selection;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public RecordView getRecordview() {
		return recordview;
	}

	public void setRecordview(RecordView recordview) {
		this.recordview = recordview;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	
}

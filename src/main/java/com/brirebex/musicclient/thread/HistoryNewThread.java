/*
 * Polls the history table once a second from its own thread. It keeps the highest _id seen, so
 * each query returns only rows added since. Results are posted to a Handler on the main looper.
 * setIsStop(true) ends the loop, after which the thread closes its helper and posts END.
 */
package com.brirebex.musicclient.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;

import java.sql.SQLException;
import java.util.List;

/**
 * Watches the history for rows recognized in the background (type 3) and tells the listener, on
 * the UI thread. After one notice it waits for clearNum before giving the next.
 */
public class HistoryNewThread extends Thread {
	private static final int TIME = 1000;
	private static final int NEW = 1;
	private static final int END = 2;

	private Context context;
	private OnHistoryNewListener listener;
	private volatile boolean isStop;
	// New rows not yet taken by the listener.
	private int num;
	/**
	 * Starts at 0, so the first poll picks up every type-3 row already stored, not only new ones.
	 */
	private long lastId;

	public interface OnHistoryNewListener {
		void hasNewData();

		void onEnd();
	}

	public HistoryNewThread(Context context, OnHistoryNewListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW:
				// A notice still queued when isStop is set is dropped, while END is always
				// delivered.
				if (!isStop) {
					listener.hasNewData();
				}
				break;
			case END:
				listener.onEnd();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void run() {
		HistoryHelper helper = HistoryHelper.getHelper(context);
		Dao<OrmHistory, Long> dao = helper.getHistoryDao();
		while (!isStop) {
			try {
				List<OrmHistory> rows = dao.queryBuilder().where().eq("type", 3).and().gt("_id", new SelectArg(lastId)).query();
				for (OrmHistory row : rows) {
					// The maximum is taken rather than the last row's id, since the query sets no
					// order.
					lastId = Math.max(lastId, row.get_id());
				}
				// num is shared with clearNum, which runs on another thread, so the check and the
				// update happen under the same lock.
				synchronized (this) {
					// Only the first new rows after a clearNum give a notice.
					if (rows.size() > 0 && num == 0) {
						handler.sendEmptyMessage(NEW);
					}
					num += rows.size();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				sleep(TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Pairs with the getHelper at the top of run, on the worker thread, before END is posted.
		helper.close();
		handler.sendEmptyMessage(END);
	}

	public synchronized void clearNum() {
		num = 0;
	}

	public void setIsStop(boolean isStop) {
		this.isStop = isStop;
	}
}

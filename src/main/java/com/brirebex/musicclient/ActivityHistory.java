/*
 * Shows two pages of recognition history in a ViewPager. Page 0 lists records that were not
 * identified, followed by stored search results, and page 1 lists newer entries that a
 * HistoryNewThread reports. Both lists are read as cursors from the history database, using where
 * clauses built with ORMLite, and AdapterHistory renders them and tracks which rows are checked
 * for deletion. Tapping an unidentified row sends it again through a RecoginzeThread, and its
 * callbacks run on the UI thread, store the parsed answer as a history row, remove the
 * unidentified row and open the single or fuzzy result screen. The isSending flag allows one send
 * at a time and decides whether those callbacks act on their input.
 */
package com.brirebex.musicclient;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.adapter.AdapterHistory;
import com.brirebex.musicclient.adapter.AdapterHistoryPager;
import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.thread.HistoryNewThread;
import com.brirebex.musicclient.thread.RecoginzeThread;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.CirclePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its three buttons, for recognition callbacks, for page changes and for
 * new-history notices, so all of these land in one instance and share its cursors and adapters.
 */
public class ActivityHistory extends ActivityBase implements View.OnClickListener, ThreadListener,
		ViewPager.OnPageChangeListener, HistoryNewThread.OnHistoryNewListener {
	/**
	 * btn_del enters delete mode on the current page, and btn_sure leaves it and deletes the
	 * checked rows; setVisibility shows exactly one of the two.
	 */
	private Button btn_back, btn_del, btn_sure;
	private ViewPager viewPager;
	private CirclePageIndicator mPageIndicator;
	/**
	 * Holds the two page views inflated in initview: index 0 holds the search list and index 1 the
	 * new list, matching the page numbers used in onClick and onPageSelected.
	 */
	private List<View> list;
	private ListView listview_new, listview_search;
	private TextView tv_new, tv_search;

	private HistoryHelper historyHelper;
	private Dao<OrmHistory, Long> dao_history;
	private Dao<OrmUnidentify, Long> dao_unidentify;

	private AdapterHistory adapter_search, adapter_new;
	private AdapterHistoryPager adapter_pager;
	/**
	 * cursor_unidentify and cursor_search back page 0 and cursor_new backs page 1; each is
	 * replaced by a fresh query when its list is refreshed, and all three are closed in onDestroy.
	 */
	private Cursor cursor_unidentify, cursor_search, cursor_new;

	private RecoginzeThread recoginzeThread;
	private ProgressDialog progress;
	/**
	 * True from the tap that starts a RecoginzeThread until invalidateUnidentityList or onDestroy
	 * clears it; while true, taps on unidentified rows start no new send, and onComplete and
	 * onError treat their input as the answer to that send.
	 */
	private boolean isSending;

	private PlaylistHelper playlistHelper;

	/**
	 * Stopped in onDestroy; clearNum is called on it whenever page 1 is shown or its rows are
	 * deleted or refreshed.
	 */
	private HistoryNewThread thread;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		historyHelper = HistoryHelper.getHelper(mContext);
		playlistHelper = PlaylistHelper.getHelper(mContext);

		initview();

		// The thread is created in every case so that onDestroy and the clearNum calls can use it,
		// but it is started only when MRadar.Record.isStart holds.
		thread = new HistoryNewThread(this, this);
		if (MRadar.Record.isStart) {
			thread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Data is reloaded on every resume so rows added or removed while another screen was on
		// top show up.
		bindData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		thread.setIsStop(true);
		// An answer to a record still being sent is not taken by this closed screen; the record
		// stays in the list to be sent again.
		isSending = false;
		for (Cursor cursor : new Cursor[] { cursor_search, cursor_unidentify, cursor_new }) {
			if (cursor != null) {
				cursor.close();
			}
		}
		historyHelper.close();
		historyHelper = null;
		playlistHelper.close();
		playlistHelper = null;
	}

	private void initview() {
		// The DAOs are taken before any list is built because getData, delData and the click
		// handlers use them.
		dao_history = historyHelper.getHistoryDao();
		dao_unidentify = historyHelper.getUnidentifyDao();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_del = (Button) findViewById(R.id.btn_del);
		btn_del.setOnClickListener(this);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		mPageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		list = new ArrayList<View>();
		// Exactly two pages are built from the same layout, so each page's list view and title are
		// found inside its own inflated view.
		for (int i = 0; i < 2; i++) {
			View view = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.item_history_viewpager, null);
			list.add(view);
		}
		adapter_pager = new AdapterHistoryPager(list);
		viewPager.setAdapter(adapter_pager);
		mPageIndicator.setViewPager(viewPager);
		mPageIndicator.setOnPageChangeListener(this);
		listview_search = (ListView) list.get(0).findViewById(R.id.listview);
		listview_new = (ListView) list.get(1).findViewById(R.id.listview);

		tv_search = (TextView) list.get(0).findViewById(R.id.tv_title);
		tv_new = (TextView) list.get(1).findViewById(R.id.tv_title);
		tv_search.setText(MRadarUtil.getString(getApplicationContext(),
				R.string.history_search));
		tv_new.setText(MRadarUtil.getString(getApplicationContext(),
				R.string.history_new));

		View view_empty1 = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.history_emptyview, null);
		View view_empty2 = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.history_emptyview, null);
		view_empty1.setVisibility(View.GONE);
		view_empty2.setVisibility(View.GONE);
		((ViewGroup) listview_search.getParent()).addView(view_empty1);
		((ViewGroup) listview_new.getParent()).addView(view_empty2);
		listview_search.setEmptyView(view_empty1);
		listview_new.setEmptyView(view_empty2);
		listview_new.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cursor is moved to the tapped row before getHistory reads it; one track
				// opens the single screen, more than one opens the fuzzy list.
				cursor_new.moveToPosition(position);
				DoresoMusicTrack[] ds = AdapterHistory.getHistoryData(adapter_new
						.getHistory(cursor_new));
				if (ds.length == 1) {
					ActivitySingle_CH.toActivitySingle(ActivityHistory.this,
							ds[0]);
				} else {
					ActivityFuzzy.toActivityFuzzy(ActivityHistory.this, ds);
				}
			}
		});
		listview_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Unidentified records are listed before the search history
				int count_unidentify = 0;
				if (cursor_unidentify != null) {
					count_unidentify = cursor_unidentify.getCount();
				}
				// Example: with 3 unidentified rows, positions 0 to 2 send that unidentified
				// record again, and position 4 reads row 1 of cursor_search.
				if (position < count_unidentify) {
					if (NetUtil.isNetworkEnable(getApplicationContext())) {
						if (!isSending) {
							isSending = true;
							// The tapped row's status text switches to the sending string at once,
							// before any callback arrives.
							TextView tv = (TextView) view
									.findViewById(R.id.tv_unidentfy_status);
							tv.setText(MRadarUtil.getString(
									getApplicationContext(),
									R.string.history_unidentify_sending));
							cursor_unidentify.moveToPosition(position);
							recoginzeThread = new RecoginzeThread(
									getApplicationContext(),
									ActivityHistory.this,
									adapter_search
											.getUnidentify(cursor_unidentify));
							recoginzeThread.start();
						}
					} else {
						MRadarUtil.show(getApplicationContext(),
								R.string.connect_error);
					}
				} else {
					cursor_search.moveToPosition(position - count_unidentify);
					DoresoMusicTrack[] ds = AdapterHistory.getHistoryData(adapter_search
							.getHistory(cursor_search));
					if (ds.length == 1) {
						// On this page a single-track result is logged through saveAction with
						// code 4 and its md5 before the screen opens; the new page does not log
						// it.
						MRadarUtil.Action.saveAction(ActivityHistory.this, 4,
								ds[0].getMd5());
						ActivitySingle_CH.toActivitySingle(ActivityHistory.this,
								ds[0]);
					} else {
						ActivityFuzzy.toActivityFuzzy(ActivityHistory.this, ds);
					}
				}
			}
		});
	}

	private void bindData() {

		// If a recognition was still being sent when the activity resumed, this shows the sending
		// dialog again unless it is still on screen.
		threadStart();
		getData();

		// The thread only hands onComplete("") back to the UI thread. An empty result always takes
		// the else branch there, so the search adapter is created on first run or refreshed with
		// the cursors getData just set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				onComplete("");
			}
		}).start();
	}

	private void getData() {
		String query = "";
		try {
			// getStatement yields only the where clause, type = 1 OR type = 0. That clause is used
			// as the raw selection for both the history and the unidentify tables, newest _id
			// first.
			query = dao_history.queryBuilder().where().eq("type", 1).or()
					.eq("type", 0).getStatement();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// If building the clause failed, the cursors keep their previous values, which are null
		// before the first successful call.
		if (!TextUtils.isEmpty(query)) {
			cursor_search = historyHelper.getWritableDatabase().query(
					"history", null, query, null, null,
					null, "_id desc");
			cursor_unidentify = historyHelper.getWritableDatabase().query(
					"unidentify", null, query, null,
					null, null, "_id desc");
		}
	}

	private void setVisibility(boolean delete) {
		if (delete) {
			btn_sure.setVisibility(View.VISIBLE);
			btn_del.setVisibility(View.GONE);
		} else {
			btn_sure.setVisibility(View.GONE);
			btn_del.setVisibility(View.VISIBLE);
		}
	}

	private void delData(AdapterHistory adapter, int type) {
		// Status.type here names the table: 0 deletes from history and 1 from unidentify.
		// Unchecked rows and any other type are left alone, and a failed delete is logged and
		// skipped.
		List<AdapterHistory.Status> list = adapter.getList();
		for (int i = 0; i < list.size(); i++) {
			AdapterHistory.Status s = list.get(i);
			Logger.e("s._id", "" + s._id + "////" + s.type + "///" + s.isCheck);
			if (s.isCheck) {
				if (s.type == 0) {
					try {
						dao_history.deleteById(s._id);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (s.type == 1) {
					try {
						dao_unidentify.deleteById(s._id);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Page 0 is reloaded through bindData, which also refreshes adapter_search on the UI
		// thread, while page 1 only needs its own cursor queried again. Either way delete mode
		// ends and the thread's counter is cleared.
		switch (type) {
		case 0:
			bindData();
			adapter.refushData(cursor_search, cursor_unidentify);
			break;
		case 1:
			refushCursor_new();
			adapter.refushData(cursor_new, null);
			break;

		default:
			break;
		}
		adapter.setDelete(false);
		thread.clearNum();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_del:
			setVisibility(true);
			// Delete mode applies only to the adapter of the visible page; entering it on page 1
			// also clears the thread's counter.
			switch (viewPager.getCurrentItem()) {
			case 0:
				adapter_search.setDelete(true);
				break;
			case 1:
				adapter_new.setDelete(true);
				thread.clearNum();
				break;

			default:
				break;
			}
			break;
		case R.id.btn_sure:
			setVisibility(false);
			switch (viewPager.getCurrentItem()) {
			case 0:
				delData(adapter_search, 0);
				break;
			case 1:
				delData(adapter_new, 1);
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private void doResult() {
		try {
			// The record removed is the one the current RecoginzeThread was sending, whether or
			// not a track was found; onError also calls this.
			dao_unidentify.deleteById(recoginzeThread.getOrmUnidentify().get_id());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		invalidateUnidentityList();
	}

	private void invalidateUnidentityList() {
		getData();
		adapter_search.refushData(cursor_search, cursor_unidentify);
		adapter_search.notifyDataSetChanged();
		// Clearing isSending here is what lets the next unidentified row be sent.
		isSending = false;
	}

	@Override
	public void threadStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check for a dialog already showing keeps a resume during a send from
				// stacking a second dialog.
				if (isSending && (progress == null || !progress.isShowing())) {
					progress = ProgressDialog
							.show(ActivityHistory.this,
									"",
									MRadarUtil
											.getString(
													getApplicationContext(),
													R.string.history_unidentify_sending));
				}
			}
		});
	}

	@Override
	public void onComplete(final String result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Only a non-empty result during a send is treated as an answer. A null parse
				// result stores nothing, but the unidentified row is still deleted. With one track
				// toSingle runs, and with any other count toFuzzy runs.
				if (isSending && !TextUtils.isEmpty(result)) {
					DoresoMusicTrack[] ds = DoresoJSON.GetJSONString(result);
					if (ds != null) {
						switch (ds.length) {
						case 1:
							toSingle(ds[0], result);
							break;
						default:
							toFuzzy(ds, result);
							break;
						}
					}
					doResult();
					if (progress.isShowing()) {
						progress.dismiss();
					}
				} else {
					// Any other call, including the empty result from bindData, builds
					// adapter_search on first use or rebinds it to the current cursors.
					if (adapter_search == null) {
						adapter_search = new AdapterHistory(
								getApplicationContext(), cursor_search,
								cursor_unidentify, playlistHelper);
						listview_search.setAdapter(adapter_search);
					} else {
						adapter_search.refushData(cursor_search, cursor_unidentify);
						adapter_search.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onError(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Outside a send, errors are ignored. During one, the user is told no song was
				// found, and the record is still removed from the unidentified list.
				if (isSending) {
					MRadarUtil.show(getApplicationContext(),
							R.string.noresult_title_nosong1);
					doResult();
					if (progress.isShowing()) {
						progress.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Stores the raw JSON answer as a history row of type 1, keyed by the current time in
	 * milliseconds, with the track name as description and its md5; type 1 falls inside getData's
	 * query, so the row shows on page 0 after doResult.
	 */
	private void toSingle(DoresoMusicTrack d, String result) {
		OrmHistory ormHistory = new OrmHistory();
		ormHistory.set_id(System.currentTimeMillis());
		ormHistory.setData(result.getBytes());
		ormHistory.setDate(MRadarUtil.Time.getCurrentTime());
		ormHistory.setDesc(d.getName());
		ormHistory.setDuration(10);
		ormHistory.setMark(0);
		ormHistory.setMd5(d.getMd5());
		ormHistory.setSuccess(1);
		ormHistory.setType(1);
		try {

			dao_history.create(ormHistory);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		ActivitySingle_CH.toActivitySingle(getApplicationContext(), d);
	}

	/**
	 * Works like toSingle but for several tracks: the description joins every track name, each
	 * followed by a newline, md5 is null and the row type is 0, which also falls inside page 0's
	 * query.
	 */
	private void toFuzzy(DoresoMusicTrack[] ds, String result) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ds.length; i++) {
			sb.append(ds[i].getName()).append("\n");
		}
		OrmHistory ormHistory = new OrmHistory();
		ormHistory.set_id(System.currentTimeMillis());
		ormHistory.setData(result.getBytes());
		ormHistory.setDate(MRadarUtil.Time.getCurrentTime());
		ormHistory.setDesc(sb.toString());
		ormHistory.setDuration(10);
		ormHistory.setMark(0);
		ormHistory.setMd5(null);
		ormHistory.setSuccess(1);
		ormHistory.setType(0);
		try {
			dao_history.create(ormHistory);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		ActivityFuzzy.toActivityFuzzy(this, ds);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		// Maps the scroll offset from page 0 toward page 1 onto the titles' opacity. Example:
		// offset 0.25 gives alpha 127 on the search title; offset 0.75 gives (int)(-127.5) = -127,
		// shifted to 128, so the new title gets 255 - 128 = 127 and the search title is
		// transparent.
		int alpha = (int) (255f * (1 - 2 * positionOffset));
		Logger.e("onPageScrolled", "arg0:" + position + "//arg1:" + positionOffset + "//arg2:"
				+ positionOffsetPixels + "//alpha:" + alpha);
		if (alpha < 0) {
			alpha = 255 + alpha;
			tv_new.setTextColor(Color.argb(255 - alpha, 0, 0, 0));
			tv_search.setTextColor(Color.argb(0, 0, 0, 0));
		} else {
			tv_search.setTextColor(Color.argb(alpha, 0, 0, 0));
			tv_new.setTextColor(Color.argb(0, 0, 0, 0));
		}
		// Once page 1 is the current position its title is forced fully opaque, because the offset
		// is then 0 and the branch above would have left it transparent.
		if (position == 1) {
			tv_new.setTextColor(Color.argb(255, 0, 0, 0));
		}
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			// The delete buttons follow the mode of the page's own adapter; before adapter_search
			// exists they are left as they are.
			if (adapter_search != null) {
				if (adapter_search != null && adapter_search.getDelete()) {
					setVisibility(true);
				} else {
					setVisibility(false);
				}
			}
			break;
		case 1:
			// The new-history adapter is built the first time page 1 is shown; until then
			// hasNewData does nothing.
			if (adapter_new == null) {
				refushCursor_new();
				adapter_new = new AdapterHistory(getApplicationContext(),
						cursor_new, null, playlistHelper);
				listview_new.setAdapter(adapter_new);
			} else {
				adapter_new.notifyDataSetChanged();
			}
			thread.clearNum();
			if (adapter_new.getDelete()) {
				setVisibility(true);
			} else {
				setVisibility(false);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Follows the same pattern as getData but selects history rows of type 2 or 3; cursor_new
	 * keeps its old value if the clause cannot be built.
	 */
	private void refushCursor_new() {
		String query = "";
		try {
			query = dao_history.queryBuilder().where().eq("type", 2).or()
					.eq("type", 3).getStatement();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(query)) {
			cursor_new = historyHelper.getWritableDatabase().query(
					"history", null, query, null, null,
					null, "_id desc");
		}
	}

	@Override
	public void hasNewData() {
		// Notices that arrive before page 1 was first opened are dropped; the build in
		// onPageSelected reads the current rows anyway.
		if (adapter_new != null) {
			try {
				refushCursor_new();
				adapter_new.refushData(cursor_new, null);
				adapter_new.notifyDataSetChanged();
				thread.clearNum();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onEnd() {

	}
}

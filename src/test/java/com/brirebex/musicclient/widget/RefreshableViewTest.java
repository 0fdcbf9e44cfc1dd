/*
 * Drives a RefreshableView directly, with a Recorder listener that counts refresh and load-more
 * callbacks and keeps the update time the view stores. Each test checks that the status leaves 3
 * while work is running and returns to 3 once it is finished. Scrolling is fed by calling the
 * view's scroll-listener methods by hand.
 */
package com.brirebex.musicclient.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FragmentPlaza.refreshAgain starts a refresh only when getStatus() is 3, the idle status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RefreshableViewTest {

	/**
	 * Counts onRefresh and onLoadMore and holds the last update time the view sets; lastTime stays
	 * 0 until the view stores a time.
	 */
	static class Recorder implements RefreshableView.PullToRefreshListener {
		int refreshes;
		int loads;
		long lastTime;

		@Override
		public void onRefresh(RefreshableView view) {
			refreshes++;
		}

		@Override
		public void onLoadMore(RefreshableView view) {
			loads++;
		}

		@Override
		public long getLastUpdateTime(RefreshableView view) {
			return lastTime;
		}

		@Override
		public void setLastUpdateTime(RefreshableView view, long time) {
			lastTime = time;
		}
	}

	@Test
	public void refreshIsBusyUntilFinishedAndOnlySuccessStoresTheTime() {
		// The null AttributeSet builds the view as code would, with no layout XML.
		RefreshableView view = new RefreshableView(RuntimeEnvironment.getApplication(), null);
		Recorder rec = new Recorder();
		view.setOnRefreshListener(rec);
		assertEquals(3, view.getStatus());

		// Refresh must call onRefresh once and leave status 3 until finishRefreshing is called.
		view.Refresh();
		assertEquals(1, rec.refreshes);
		assertNotEquals(3, view.getStatus());
		// A failed refresh returns to idle but stores no update time, so lastTime stays 0.
		view.finishRefreshing(false);
		assertEquals(3, view.getStatus());
		assertEquals(0, rec.lastTime);

		view.Refresh();
		// The two-argument form with true stores the time, which makes lastTime greater than 0.
		view.finishRefreshing(true, false);
		assertEquals(3, view.getStatus());
		assertTrue(rec.lastTime > 0);
	}

	@Test
	public void reachingTheLastRowLoadsMoreUntilTheLastPageCame() {
		RefreshableView view = new RefreshableView(RuntimeEnvironment.getApplication(), null);
		Recorder rec = new Recorder();
		view.setOnRefreshListener(rec);
		ListView list = view.getListView();
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));

		// The list calls the view as its scroll listener; the last of 3 rows is shown and scrolling stops.
		view.onScroll(list, 0, 3, 3);
		view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, rec.loads);
		assertNotEquals(3, view.getStatus());
		// A second stop while the load is still running must not start another one.
		view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, rec.loads);

		// Fewer than a page came back: no further loads.
		view.finishLoadMore(true);
		assertEquals(3, view.getStatus());
		// Same scroll as before, but after finishLoadMore(true) the end of the list no longer
		// triggers onLoadMore.
		view.onScroll(list, 0, 3, 3);
		view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, rec.loads);
	}
}

/*
 * Stacks a header above a ListView and drives both from the list's touch and scroll events. A
 * downward drag that starts with the first row showing pulls the header in by changing its top
 * margin, and releasing past the header's height starts a refresh. Reaching the last row while
 * idle adds a footer and starts a load. The PullToRefreshListener does the loading and ends each
 * load with finishRefreshing or finishLoadMore, which return the view to idle; until then, pulls
 * and loads are ignored.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirebex.musicclient.R;

/**
 * A ListView with a header that is pulled down to refresh and a footer that loads more rows when
 * the last row is reached. getStatus() is STATUS_REFRESH_FINISHED (3) whenever the view is idle.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener, OnScrollListener {
	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	public static final int STATUS_REFRESH_FINISHED = 3;
	private static final int STATUS_LOADING_MORE = 4;

	private int status = STATUS_REFRESH_FINISHED;
	private View header;
	private TextView tv_header;
	private TextView tv_updated;
	private ProgressBar progress;
	/**
	 * The natural header height, used both as the pull threshold and as the negative margin that
	 * hides the header.
	 */
	private int headerHeight;
	private LinearLayout.LayoutParams headerParams;
	private ListView listView;
	private View footer;
	private boolean hasFooter = true;
	/**
	 * Set only by the finish calls; while true, no further loads start.
	 */
	private boolean loadEnd;
	/**
	 * One past the last visible position, counting header and footer views, taken from onScroll.
	 */
	private int lastVisibleItem;
	/**
	 * Raw Y where the pull began; -1 while no pull has started or none is possible.
	 */
	private float downY = -1;
	private PullToRefreshListener mListener;
	private OnScrollListener mScrollListener;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.refreshable_header, this, false);
		tv_header = (TextView) header.findViewById(R.id.refreshable_description);
		tv_updated = (TextView) header.findViewById(R.id.refreshable_updated_at);
		progress = (ProgressBar) header.findViewById(R.id.refreshable_progress);
		// Spec 0 is UNSPECIFIED, so this yields the header's natural height before it is ever laid
		// out.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The header sits above the top edge until it is pulled or a refresh runs.
		headerParams.topMargin = -headerHeight;
		addView(header, headerParams);
		listView = new ListView(context);
		addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Inflated against the list for its layout params but not attached; it is added only while
		// a load runs.
		footer = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_footer, listView, false);
		listView.setOnTouchListener(this);
		listView.setOnScrollListener(this);
	}

	public void setOnRefreshListener(PullToRefreshListener listener) {
		mListener = listener;
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * false turns loading more off: the footer never shows and onLoadMore is never called.
	 */
	public void setHasFooter(boolean hasFooter) {
		this.hasFooter = hasFooter;
	}

	/**
	 * The list's own scroll listener is this view, so outside code listens through here.
	 */
	public void setScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Shows the header as if it had been pulled and released, and asks the listener for new data.
	 */
	public void Refresh() {
		// The status changes first, so touches are ignored and updateHeader shows the refreshing
		// text with the progress bar.
		status = STATUS_REFRESHING;
		setHeaderMargin(0);
		updateHeader();
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	/**
	 * Hides the header. Only a successful refresh is stored as the last update time.
	 */
	public void finishRefreshing(boolean success) {
		status = STATUS_REFRESH_FINISHED;
		setHeaderMargin(-headerHeight);
		// A failed refresh leaves the shown last update time as it was.
		if (success && mListener != null) {
			mListener.setLastUpdateTime(this, System.currentTimeMillis());
		}
	}

	/**
	 * isLoadEnd true means the refresh returned the last rows, so no more are loaded.
	 */
	public void finishRefreshing(boolean success, boolean isLoadEnd) {
		loadEnd = isLoadEnd;
		finishRefreshing(success);
	}

	public void finishLoadMore() {
		listView.removeFooterView(footer);
		// Back to idle, so the next scroll to the end can load again unless loadEnd was set.
		status = STATUS_REFRESH_FINISHED;
	}

	/**
	 * isLoadEnd true stops further loads until a refresh says otherwise.
	 */
	public void finishLoadMore(boolean isLoadEnd) {
		loadEnd = isLoadEnd;
		finishLoadMore();
	}

	private void setHeaderMargin(int margin) {
		headerParams.topMargin = margin;
		header.setLayoutParams(headerParams);
	}

	private void updateHeader() {
		switch (status) {
		case STATUS_PULL_TO_REFRESH:
			tv_header.setText(R.string.refreshable_pull);
			break;
		case STATUS_RELEASE_TO_REFRESH:
			tv_header.setText(R.string.refreshable_release);
			break;
		case STATUS_REFRESHING:
			tv_header.setText(R.string.refreshable_refreshing);
			break;
		}
		progress.setVisibility(status == STATUS_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		// With no listener, or no time stored, the header says it was never updated.
		long time = mListener == null ? 0 : mListener.getLastUpdateTime(this);
		if (time <= 0) {
			tv_updated.setText(R.string.refreshable_never);
		} else {
			tv_updated.setText(getContext().getString(R.string.refreshable_updated_at,
					DateFormat.format("yyyy-MM-dd HH:mm", time)));
		}
	}

	private boolean isListAtTop() {
		View first = listView.getChildAt(0);
		// An empty list counts as at the top; otherwise the first row must be position 0 with its
		// top not scrolled above the list.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A pull only starts from an idle view whose list shows its first row.
		if (status == STATUS_REFRESHING || status == STATUS_LOADING_MORE) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isListAtTop() ? event.getRawY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0) {
				// A move that starts below the top and scrolls up to it begins the pull from
				// there, without the finger being lifted.
				downY = isListAtTop() ? event.getRawY() : -1;
				break;
			}
			int distance = (int) (event.getRawY() - downY);
			// An upward move while idle goes to the list, so it scrolls as usual.
			if (distance <= 0 && status == STATUS_REFRESH_FINISHED) {
				return false;
			}
			// Half the finger distance, so the header follows the finger slower than the finger.
			status = distance / 2 > headerHeight ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			setHeaderMargin(Math.max(distance / 2 - headerHeight, -headerHeight));
			updateHeader();
			// Consuming the move keeps the list from scrolling while the header follows the
			// finger.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			// Releasing past the threshold starts a refresh; releasing short of it hides the
			// header again.
			if (status == STATUS_RELEASE_TO_REFRESH) {
				Refresh();
				return true;
			} else if (status == STATUS_PULL_TO_REFRESH) {
				status = STATUS_REFRESH_FINISHED;
				setHeaderMargin(-headerHeight);
				return true;
			}
			break;
		}
		// Events of an idle view fall through to the list.
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more once the list comes to rest with its last row visible. Empty lists never load,
		// because the listeners read the last row to ask for the rows after it.
		int rows = listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
		// Example: 20 rows with first visible 12 and 8 visible give 20 ≥ getCount 20, so the load
		// starts.
		if (scrollState == SCROLL_STATE_IDLE && hasFooter && !loadEnd && status == STATUS_REFRESH_FINISHED
				&& rows > 0 && lastVisibleItem >= listView.getCount()) {
			status = STATUS_LOADING_MORE;
			// A refresh started during a load may have left the footer in place.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footer);
			}
			if (mListener != null) {
				mListener.onLoadMore(this);
			}
		}
		// Forwarded after this view's own handling, for every scroll state.
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Implemented by the screen that owns the list; the two time methods store and return what the
	 * header shows as its last update.
	 */
	public interface PullToRefreshListener {
		void onRefresh(RefreshableView view);

		void onLoadMore(RefreshableView view);

		/**
		 * Time in ms of the last successful refresh, 0 if none; shown in the header.
		 */
		long getLastUpdateTime(RefreshableView view);

		void setLastUpdateTime(RefreshableView view, long time);
	}
}

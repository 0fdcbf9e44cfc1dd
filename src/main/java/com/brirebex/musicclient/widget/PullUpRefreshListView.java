/*
 * ListView that asks a listener for more rows when a scroll changes state with the end of the list
 * in view. onScroll records where the visible range ends, and onScrollStateChanged compares that
 * with the adapter count. It then shows or re-adds a footer and calls onLoadMore once;
 * finishLoadMore removes the footer, allows the next request and can mark the data as exhausted.
 * An external scroll listener, if set, gets both callbacks afterwards.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.brirebex.musicclient.R;

public class PullUpRefreshListView extends ListView  implements OnScrollListener {
	private View mFooter;
	private Context context;
	private PullToLoadMoreListener mOnLoadMoreListener;
	private int mLastVisibleItem;
	/**
	 * Once true, reaching the end no longer adds the footer or requests more rows.
	 */
	private boolean mLoadEnd;
	private OnScrollListener mExternalOnScrollListener;
	boolean mFooterAdded = true;
	/**
	 * Blocks repeated onLoadMore calls until a finishLoadMore call resets it.
	 */
	private boolean mLoading;

	public PullUpRefreshListView(Context context) {
		super(context);
		init(context);
	}
	public PullUpRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public PullUpRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		this.context = context;
		mLoadEnd = false;
		mFooter = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_footer, this, false);
		addFooterView(mFooter);
		// The view listens to itself, so callers observe scrolling through
		// setExternalOnScrollListener.
		setOnScrollListener(this);
	}
	public void finishLoadMore(){
		removeFooterView(mFooter);
		mFooterAdded = false;
		mLoading=false;
	}
	public void finishLoadMore(boolean isLoadEnd){
		removeFooterView(mFooter);
		mFooterAdded = false;
		this.mLoadEnd = isLoadEnd;
		mLoading = false;
	}

	public void setExternalOnScrollListener(OnScrollListener l) {
		mExternalOnScrollListener = l;
	}
	public void setOnLoadMoreListener(PullToLoadMoreListener listener){
		mOnLoadMoreListener = listener;
	}
	@Override
	public Object getItemAtPosition (int position) {
		return super.getItemAtPosition(position);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This is the index just past the last visible row; rows 10 to 19 visible gives 20.
		mLastVisibleItem = firstVisibleItem + visibleItemCount;
		if(mExternalOnScrollListener != null){
			mExternalOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		try {
			// With a count of 20 and mLastVisibleItem 20 the end has been reached; the count here
			// includes footer rows attached to the list.
			if(getAdapter().getCount()<=mLastVisibleItem && !mLoadEnd){
				if(mFooterAdded){
					mFooter.setVisibility(View.VISIBLE);
				}else{
					addFooterView(mFooter);
					mFooterAdded = true;
				}
				// The count check keeps an empty list from triggering a load.
				if(mOnLoadMoreListener != null && getAdapter().getCount()>0 && !mLoading){
					mOnLoadMoreListener.onLoadMore(this);
					mLoading = true;
				}
			}
		} catch (Exception e) {
			// Errors such as a missing adapter are only logged, and the external listener below is
			// still called.
			e.printStackTrace();
		}
		if(mExternalOnScrollListener != null){
			mExternalOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	/**LoadMore callback*/
	public interface PullToLoadMoreListener {
		public void onLoadMore(PullUpRefreshListView listView);
	}
}

/*
 * Draws a centred row of dots, one per page of the attached pager's adapter. It takes over the
 * pager's page change listener, tracks the selected page in mCurrentPage and redraws, forwarding
 * every event to the listener set on it. The row is measured and drawn from the same radius and
 * gap dimensions.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.R;

/**
 * One dot per page of a ViewPager; the dot of the current page is filled. The indicator becomes
 * the pager's page change listener and passes every event on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mRadius;
	private float mGap;
	private Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = getResources().getDimension(R.dimen.indicator_radius);
		mGap = getResources().getDimension(R.dimen.indicator_gap);
		mPaintFill.setStyle(Style.FILL);
		mPaintFill.setColor(getResources().getColor(R.color.indicator_fill));
		mPaintStroke.setStyle(Style.STROKE);
		// The outline is a third of the radius wide; for example, a radius of 6 px draws a 2 px
		// ring.
		mPaintStroke.setStrokeWidth(mRadius / 3);
		mPaintStroke.setColor(getResources().getColor(R.color.indicator_stroke));
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any listener already on the pager, so code that needs page events must register
		// through setOnPageChangeListener here.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		// The dot count can change the width, so layout is redone, not just the drawing.
		requestLayout();
		invalidate();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		mViewPager.setCurrentItem(initialPosition);
		mCurrentPage = initialPosition;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private int getPageCount() {
		// With no pager or no adapter yet there are 0 dots, and the width is just the padding plus
		// 1.
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Example: 3 pages, radius 4, gap 6, no padding gives 24 + 12 + 1 = 37 px wide and 9 px
		// high; the +1 makes up for the cast rounding down.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(count - 1, 0) * mGap + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		// The row of dots is centred in the view.
		float left = (getWidth() - (count * 2 * mRadius + Math.max(count - 1, 0) * mGap)) / 2 + mRadius;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * (2 * mRadius + mGap);
			canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a selection moves the filled dot; scroll offsets do not animate it.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}

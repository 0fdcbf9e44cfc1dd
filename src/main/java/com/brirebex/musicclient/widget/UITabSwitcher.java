/*
 * Two-tab switcher built from a layout of two text views, each tab showing one of two attached
 * content views. A click on a tab calls select with animation and then the listener; select
 * disables the chosen tab and either fades the content views or sets their visibility at once. The
 * two shared fade animations pick which view to change in their callbacks from mTabIndex, so
 * select sets that field before starting them. attachView must be called before any select or
 * click, since select calls both attached views directly.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirebex.musicclient.R;

public class UITabSwitcher extends LinearLayout implements View.OnClickListener {
	/**
	 * Receives the tab index, 0 for left and 1 for right, after a user click; select called from
	 * code does not notify it.
	 */
	public interface UITabSwitcherListener {
		public void onTabSelect(int index);
	}

	public static final String TAG = "UISwitcher";

	private TextView mTvLeftTag;
	private TextView mTvRightTag;

	private UITabSwitcherListener mListener;

	private AlphaAnimation mHideAnimation;
	private AlphaAnimation mShowAnimation;

	private View mViewLeftAttached;
	private View mViewRightAttached;

	/**
	 * Last index passed to select, 0 until the first call; the animation callbacks read it when
	 * they fire.
	 */
	private int mTabIndex;

	public UITabSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		// read defined attrs: left/right drawable, left/right tag, text color
		TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.uitabswitcher);

		Drawable ld = styleAttrs.getDrawable(R.styleable.uitabswitcher_drawableLeftTab);
		Drawable rd = styleAttrs.getDrawable(R.styleable.uitabswitcher_drawableRightTab);
		String lt = styleAttrs.getString(R.styleable.uitabswitcher_textLeftTab);
		String rt = styleAttrs.getString(R.styleable.uitabswitcher_textRightTab);

		// One color state list serves both tabs, so the enabled state set in select can switch
		// each tab's text color.
		ColorStateList textColor = styleAttrs.getColorStateList(R.styleable.uitabswitcher_textTabColor);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as root and attach set to true adds the layout's views as children
		// of this LinearLayout.
		View view = layoutInflater.inflate(R.layout.uitabswitcher, this, true);

		// SetUI
		mTvLeftTag = (TextView) view.findViewById(R.id.leftTv);
		mTvLeftTag.setBackgroundDrawable(ld);
		mTvLeftTag.setText(lt);
		mTvLeftTag.setTextColor(textColor);
		mTvLeftTag.setOnClickListener(this);

		mTvRightTag = (TextView) view.findViewById(R.id.rightTv);
		mTvRightTag.setBackgroundDrawable(rd);
		mTvRightTag.setText(rt);
		mTvRightTag.setTextColor(textColor);
		mTvRightTag.setOnClickListener(this);

		// The TypedArray is recycled only after every attribute has been read from it.
		styleAttrs.recycle();

		mHideAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(context, R.anim.alpha_hide);
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the fade-out ends, the outgoing view, the one not at mTabIndex, is made
				// INVISIBLE.
				if (mTabIndex == 0) {
					mViewRightAttached.setVisibility(View.INVISIBLE);
				} else if (mTabIndex == 1) {
					mViewLeftAttached.setVisibility(View.INVISIBLE);
				}
			}
		});

		mShowAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(context, R.anim.alpha_show);
		mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The incoming view is made VISIBLE as the fade-in starts, since an invisible view
				// would not draw the fade.
				if (mTabIndex == 0) {
					mViewLeftAttached.setVisibility(View.VISIBLE);
				} else if (mTabIndex == 1) {
					mViewRightAttached.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	public void setListener(UITabSwitcherListener l) {
		mListener = l;
	}

	public void attachView(View leftView, View rightView) {
		mViewLeftAttached = leftView;
		mViewRightAttached = rightView;
	}

	/**
	 * Index 0 or 1 changes the display; any other value is stored in mTabIndex but leaves tabs and
	 * views untouched.
	 */
	public void select(int index, boolean isAnim) {
		Log.e(TAG, "select " + index);
		mTabIndex = index;
		if (index == 0) {
			// The chosen tab is disabled, so a click on the tab already selected does not reach
			// onClick.
			mTvLeftTag.setEnabled(false);
			mTvRightTag.setEnabled(true);
			if (isAnim) {
				mViewLeftAttached.startAnimation(mShowAnimation);
				mViewRightAttached.startAnimation(mHideAnimation);
			} else {
				mViewLeftAttached.setVisibility(VISIBLE);
				mViewRightAttached.setVisibility(INVISIBLE);

			}

		} else if (index == 1) {
			mTvLeftTag.setEnabled(true);
			mTvRightTag.setEnabled(false);
			if (isAnim) {
				mViewLeftAttached.startAnimation(mHideAnimation);
				mViewRightAttached.startAnimation(mShowAnimation);
			} else {
				mViewLeftAttached.setVisibility(INVISIBLE);
				mViewRightAttached.setVisibility(VISIBLE);
			}
		}
	}

	public int getCurrentTabIndex() {
		return mTabIndex;
	}

	@Override
	public void onClick(View v) {
		// Each click reselects with animation before notifying the listener, so getCurrentTabIndex
		// is already updated when the listener runs.
		switch (v.getId()) {
		case R.id.leftTv:
			select(0, true);
			if (mListener != null)
				mListener.onTabSelect(0);
			break;
		case R.id.rightTv:
			select(1, true);
			if (mListener != null)
				mListener.onTabSelect(1);
			break;
		}
	}

}

/*
 * Runs staggered entry, endless pulse and fly-in/out animations over a fixed list of views that
 * are addressed by index. startAnim sends messages 1 to 9, and each message starts the entry
 * animation on two or three views with a start offset of 0 to 6 steps of 250 ms, so the stagger
 * comes from the offsets, not from message timing. When view 4 ends its entry, the listener's
 * onComplete fires once. startAnimTran moves every view in or out together, and after a show,
 * startAnimScale begins pulsing in 200 ms steps. Indices up to 18 are used, so the list needs at
 * least 19 views.
 */
package com.brirebex.musicclient.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.brirebex.musicclient.R;
import com.brirebex.musicclient.image.display.ThreadListener;

import java.util.ArrayList;
import java.util.List;

public class MainStartThread {
	private List<View> views;
	private List<Animation> anims;
	private List<Animation> anims_scales;
	private int num;
	private static final int TIME_SPLASH = 700;
	private static final int TIME_SCALE = 200;
	private static final int TIME = 250;//250ms
	private static final int ONE = 1;
	private static final int TWO = 2;
	private static final int THREE = 3;
	private static final int FOUR = 4;
	private static final int FIVE = 5;
	private static final int SIX = 6;
	private static final int SEVEN = 7;
	private static final int EIGHT = 8;
	private static final int NINE = 9;
	
	/**
	 * Messages run on the looper of the thread that built this object; steps SIX and SEVEN share
	 * offset step 5, and EIGHT and NINE share step 6.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ONE:
				view_anim(FIVE, 0);
				view_anim(0, 0);
				break;
			case TWO:
				view_anim(1, 1);
				view_anim(2, 1);
				view_anim(13, 1);
				break;
			case THREE:
				view_anim(3, 2);
				view_anim(6, 2);
				break;
			case FOUR:
				view_anim(7, 3);
				view_anim(11, 3);
				break;
			case FIVE:
				view_anim(9, 4);
				view_anim(14, 4);
				break;
			case SIX:
				view_anim(8, 5);
				view_anim(10, 5);
				break;
			case SEVEN:
				view_anim(16, 5);
				view_anim(12, 5);
				break;
			case EIGHT:
				view_anim(18, 6);
				view_anim(15, 6);
				break;
			case NINE:
				view_anim(17, 6);
				view_anim(4, 6);
				break;

			default:
				break;
			}
		};
	};
	
	private ThreadListener listener;

	public MainStartThread(Context context, List<View> views) {
		super();
		this.views = views;
		anims = new ArrayList<Animation>();
		for (int i = 0; i < views.size(); i++) {
			Animation load = AnimationUtils.loadAnimation(context, R.anim.scale_fragment_main);
			load.setDuration(TIME_SPLASH);
			anims.add(load);
		}
		
		anims_scales = new ArrayList<Animation>();
		// The counter is 1-based but the list is 0-based, so view index 13 gets i = 14 and thus
		// scale_fragment_main_100.
		for (int i = 1; i <= views.size(); i++) {
			Animation load = null;
			if (i >= 1 && i <= 4 || i == 6) {
				load = AnimationUtils.loadAnimation(context, R.anim.scale_fragment_main_10);
			} else if (i == 5 || i == 7 || i == 12) {
				load = AnimationUtils.loadAnimation(context, R.anim.scale_fragment_main_20);
			} else if (i >= 8 && i <= 11 || i == 13 || i == 16 || i == 18) {
				load = AnimationUtils.loadAnimation(context, R.anim.scale_fragment_main_30);
			} else if (i == 17 || i == 19 || i == 15) {
				load = AnimationUtils.loadAnimation(context, R.anim.scale_fragment_main_50);
			} else if (i == 14) {
				load = AnimationUtils.loadAnimation(context, R.anim.scale_fragment_main_100);
			}
			// REVERSE with INFINITE repeats makes each view grow and shrink back continuously,
			// 1700 ms each way, until another animation replaces it.
			load.setRepeatCount(Animation.INFINITE);
			load.setRepeatMode(Animation.REVERSE);
			load.setDuration(1700);
			anims_scales.add(load);
		}
	}

	public void setListener(ThreadListener listener) {
		this.listener = listener;
	}

	public void startAnim() {
		// Messages 1 through 9 go out back to back; num is reset to 0 afterwards so startAnim can
		// run again.
		while (num < NINE) {
			num++;
			handler.sendEmptyMessage(num);
		}
		num = 0;
	}

	/**
	 * Starts the repeating scale animations on the given views.
	 * @param views
	 */
	public void startAnimScale(List<View> views) {
		// Pairs follow the entry grouping but in 200 ms steps 0 to 8, so the last pair, views 17
		// and 4, begin pulsing 1600 ms after the call.
		this.views = views;
		view_anim_scal(FIVE, 0);
		view_anim_scal(0, 0);

		view_anim_scal(1, 1);
		view_anim_scal(2, 1);
		view_anim_scal(13, 1);

		view_anim_scal(3, 2);
		view_anim_scal(6, 2);

		view_anim_scal(7, 3);
		view_anim_scal(11, 3);

		view_anim_scal(9, 4);
		view_anim_scal(14, 4);

		view_anim_scal(8, 5);
		view_anim_scal(10, 5);

		view_anim_scal(16, 6);
		view_anim_scal(12, 6);

		view_anim_scal(18, 7);
		view_anim_scal(15, 7);

		view_anim_scal(17, 8);
		view_anim_scal(4, 8);
	}

	private void view_anim(final int num, int time) {
		if (views.get(num) != null && anims.get(num) != null) {
			// Step 6 delays a view by 1500 ms, so view 4, in the last group, ends its 700 ms entry
			// about 2200 ms after startAnim.
			anims.get(num).setStartOffset(time * TIME);
			anims.get(num).setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					views.get(num).clearAnimation();
					anims.get(num).cancel();
					anims.get(num).reset();
					// Nulling listener makes onComplete fire at most once per setListener call.
					if (num == FOUR) {
						if (listener != null) {
							listener.onComplete("");
							listener = null;
						}
					}
				}
			});
			views.get(num).startAnimation(anims.get(num));
		}
	}

	private void view_anim_scal(final int num, int time) {
		if (views.get(num) != null && anims_scales.get(num) != null) {
			anims_scales.get(num).setStartOffset(time * TIME_SCALE);
			anims_scales.get(num).setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			views.get(num).startAnimation(anims_scales.get(num));
		}
	}

	private static final int TIME_TRANS = 500;
	private static final float SCALE_END = 0.1f;

	public void startAnimTran(boolean isShow) {
		for (int i = 0; i < views.size(); i++) {
			tranAnim(i, isShow);
		}
	}

	
	private void tranAnim(final int num ,final boolean isShow) {
		final View view = views.get(num);
		// The cast needs the view's parent to be a FrameLayout; its right and top margins set how
		// far the view travels.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		final AnimationSet anim_set = new AnimationSet(true);
		final TranslateAnimation tran;
		final Animation alphaAnimation;
		final ScaleAnimation scale;
		
		if (isShow) {
			// With margins 40 and 30, a shown view starts 40 px right and 30 px up of its place
			// and slides back while growing from 0.1 to full size about its centre.
			tran = new TranslateAnimation(layoutParams.rightMargin, 0, -layoutParams.topMargin, 0);
			alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			scale = new ScaleAnimation(SCALE_END,1.0f,SCALE_END,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		}else {
			tran = new TranslateAnimation(0, layoutParams.rightMargin, 0, -layoutParams.topMargin);
			alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			scale = new ScaleAnimation(1.0f,SCALE_END,1.0f,SCALE_END,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		}
		scale.setDuration(TIME_TRANS);
		alphaAnimation.setDuration(TIME_TRANS);
		tran.setDuration(TIME_TRANS);
		anim_set.addAnimation(scale);
		anim_set.addAnimation(alphaAnimation);
		anim_set.addAnimation(tran);
		// fillAfter keeps the final frame, so a hiding view stays shrunk and transparent until
		// setVisibility runs at its end.
		anim_set.setFillAfter(true);
		anim_set.setInterpolator(new AccelerateInterpolator());
		anim_set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (isShow) {
					// All views start together with equal durations, so the last index ending
					// marks the whole show finishing before pulsing begins.
					if (num == views.size()-1) {
						startAnimScale(views);	// 最后一个显示完毕后开始缩放动画
					}
				}else {
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		view.startAnimation(anim_set);
	}
	
	
}

/*
 * Draws one white circle centred in the view, and its form depends on type. Type 0 gives a filled
 * disc with the radius from fuzzy_view_radius. Type 1 gives a ring with the second radius and the
 * configured stroke width. Any other value draws nothing, and setType switches the form and
 * repaints.
 */
package com.brirebex.musicclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brirebex.musicclient.R;

@SuppressLint("DrawAllocation")
public class FuzzyCircleView extends View {
	/**
	 * Dimension resources are turned into whole pixels when the view is built, so the radii follow
	 * screen density.
	 */
	private int r1 = getResources().getDimensionPixelSize(R.dimen.fuzzy_view_radius);
	private int r2 = getResources().getDimensionPixelSize(R.dimen.fuzzy_view_radius1);
	private int strokewidth = getResources().getDimensionPixelSize(R.dimen.fuzzy_view_stroke);
	private int type;
	private Animation anim_big,anim_small;
	
	public FuzzyCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		anim_big = AnimationUtils.loadAnimation(context, R.anim.fuzzy_view_anim_big);
		// setFillAfter(true) makes each animation keep its final transform when it ends instead of
		// snapping back.
		anim_big.setFillAfter(true);
		anim_small = AnimationUtils.loadAnimation(context, R.anim.fuzzy_view_anim_small);
		anim_small.setFillAfter(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		switch (type) {
		case 0:
			p.setStrokeWidth(1);
			p.setStyle(Style.FILL);
			p.setAntiAlias(true);
			p.setColor(Color.WHITE);
			// The centre uses integer halves of the size, so an odd width or height rounds down by
			// half a pixel.
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, r1, p);
			break;
		case 1:
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(strokewidth);
			p.setAntiAlias(true);
			p.setColor(Color.WHITE);
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, r2, p);
			break;
		default:
			break;
		}
	}
	
	public void setType(int type){
		this.type = type;
		invalidate();
	}
}

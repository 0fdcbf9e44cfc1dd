/*
 * Draws a filled circle with a fixed radius of 100 pixels at the centre of the view. The colour is
 * black, or a translucent red chosen by setColor, and setColor repaints the view after each
 * change. The centre is worked out again from the current size on every draw, so the circle stays
 * centred after a resize.
 */
package com.brirebex.musicclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.R;

public class BCircleView extends View {
	/**
	 * Centre of the view in pixels, set in onDraw before drawcircle reads it.
	 */
	private int x, y;
	private Bitmap bmp = ((BitmapDrawable) AppMRadar.getInstance()
			.getDrawable(R.drawable.main_anim)).getBitmap();
	private int color = Color.BLACK;
	public BCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		x = getWidth() / 2;
		y = getHeight() / 2;
		int bx = bmp.getWidth() / 2;
		int by = bmp.getHeight() / 2;
		drawcircle(canvas, 100, color, true);
		Paint p = new Paint();
	}

	public void setColor(boolean isRecord){
		if(isRecord){
			// Alpha 0x55 is 85 of 255, so the red is about one third opaque and what lies behind
			// shows through.
			color = 0x55ff0000;
		}else{
			color = Color.BLACK;
		}
		invalidate();
	}
	
	private void drawcircle(Canvas canvas, int radius, int color, boolean isFill) {
		Paint circlePaint = new Paint();
		circlePaint.setStrokeWidth(0);
		if(isFill)
			circlePaint.setStyle(Style.FILL);
		else
			circlePaint.setStyle(Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(color);
		// Reads the centre fields, so this must run after onDraw has set x and y.
		canvas.drawCircle(x, y, radius, circlePaint);
	}
}

/*
 * Custom view that draws two concentric stroked arcs around its centre, turned in opposite
 * directions by the angle given to setRote. Each setRote call stores the angle and requests a
 * redraw, which may be done from any thread.
 */
package com.brirebex.musicclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RISView extends View {

	private int x, y;
	private float rote;
	private int color1 = 0xffe3e3e3, color2 = 0xff02a2d4, color3 = 0xff7ecfe8,
			color4 = 0xff6fb440, color5 = 0xffb5d89e;
	private int sweep = 200, sweep_ = 230;
	private RectF rect = new RectF();
	private int stroke_width1 = 1, stroke_width2 = 12, stroke_width3 = 12,
			stroke_width4 = 8, stroke_width5 = 8;

	public RISView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		x = getWidth() / 2;
		y = getHeight() / 2;
		// The radius 114 arc turns forward and the radius 122 arc turns backward by the same
		// angle; rote 30 gives start angles -140 and -230 degrees, each sweeping 230.
		draw(canvas, 114, stroke_width5, color5, -170 + rote, sweep_);
		draw(canvas, 122, stroke_width4, color4, -200 - rote, sweep_);
	}

	public void setRote(float roteAngle) {
		// The remainder keeps the angle under 360 in size, so 370 becomes 10, while negative input
		// stays negative.
		this.rote = roteAngle % 360;
		postInvalidate();
	}

	private void draw(Canvas canvas, int radius, int stroke_width, int color,
			float start, float stop) {
		// The bounds are a square of side 2*radius centred on the view, reusing one RectF, and a
		// new Paint is made on each call.
		rect.set(x - radius, y - radius, x + radius, y + radius);
		// Left, top, right, bottom
		Paint mpaint = new Paint();
		mpaint.setStrokeWidth(stroke_width);
		mpaint.setStyle(Paint.Style.STROKE);
		mpaint.setAntiAlias(true);
		mpaint.setColor(color);
		canvas.drawArc(rect, start, stop, false, mpaint);
	}

	private void drawcircle(Canvas canvas, int radius, int color,
			boolean isFill) {
		Paint paint = new Paint();
		paint.setStrokeWidth(0);
		if (isFill) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}

		paint.setAntiAlias(true);
		paint.setColor(0xff000000);
		canvas.drawCircle(x, y, radius, paint);
	}
}

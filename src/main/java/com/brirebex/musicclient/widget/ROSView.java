/*
 * Custom view that draws four concentric arcs and an outline circle, turning the arcs at different
 * rates from the one angle set by setRote. onDraw works out the centre from the current size on
 * every pass. init fixes the stroke widths and a speed table whose entries multiply the angle.
 */
package com.brirebex.musicclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ROSView extends View {

	private int x, y;
	private float rote;
	private int color1 = 0xffe3e3e3, color2 = 0xff02a2d4, color3 = 0xff7ecfe8,
			color4 = 0xff6fb440, color5 = 0xffb5d89e;
	private int sweep = 200, sweep_ = 230;
	private RectF rect;
	private int stroke_width2, stroke_width3, stroke_width4, stroke_width5;
	private int[] speed;

	public ROSView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		x = getWidth() / 2;
		y = getHeight() / 2;
		// speed[1] is 2 and speed[0] is 1, so the two inner arcs turn forward twice as fast as the
		// two outer arcs turn backward; rote 10 gives start angles -150, -180, 15 and 40.
		draw(canvas, 114, stroke_width5, color5, -170 + rote * speed[1], sweep_);
		draw(canvas, 122, stroke_width4, color4, -200 + rote * speed[1], sweep_);
		draw(canvas, 158, stroke_width3, color3, 25 - rote * speed[0], sweep);
		// Dividing by speed[0], which is 1, gives this arc the same rate as the one above.
		draw(canvas, 170, stroke_width2, color2, 50 - rote / speed[0], sweep);
		drawcircle(canvas, 200, color1, false);
	}

	public void setRote(float roteAngle) {
		// The angle is stored without reduction, so start angles keep growing with the input;
		// drawArc accepts any start angle.
		this.rote = roteAngle;
		postInvalidate();
	}

	private void init() {
		rect = new RectF();
		stroke_width2 = 12;
		stroke_width3 = 12;
		stroke_width4 = 8;
		stroke_width5 = 8;
		speed = new int[4];
		for (int i = 0; i < 4; i++) {
			// This fills speed with 1, 2, 3 and 4; onDraw reads only the first two entries.
			speed[i] = i + 1;
		}
	}

	private void draw(Canvas canvas, int radius, int stroke_width, int color,
			float start, float stop) {
		// The bounds are a square of side 2*radius around the centre, reusing one RectF, and a new
		// Paint is made on each call.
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
		// A stroke width of 0 draws a one-pixel hairline outline when isFill is false.
		paint.setStrokeWidth(0);
		if (isFill) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}

		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas.drawCircle(x, y, radius, paint);
	}
}

/*
 * Draws the ImageView's content through a circle centred in the view with radius half the shorter
 * side, so a 100 by 60 view gets radius 30; the path is rebuilt on every draw, and save and
 * restore keep the clip off later drawing.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle that fits the view (user icons).
 */
public class RoundImageView extends ImageView {
	private Path path = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}

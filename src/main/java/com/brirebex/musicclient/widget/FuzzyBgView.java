/*
 * Fills the whole view with a diagonal linear gradient running from the top-left corner to the
 * bottom-right corner. The gradient uses one of five colour pairs, picked by index. The pair is
 * read again on each draw, so setColor only stores the index and asks for a repaint.
 */
package com.brirebex.musicclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.View;

public class FuzzyBgView extends View {
	private int start = 0xff17b7ff,end = 0xff74387d;
	private int[] starts = new int[]{0xff1cb7ff,0xffaaffb6,0xfffb85d8,0xffc0367a,0xffff9d34};
	private int[] ends = new int[]{0xff74387d,0xff0658b4,0xff3a42ad,0xffffae00,0xff6458ff};
	/**
	 * Index used for both starts and ends, so values 0 to 4 are valid; the default 0 gives the
	 * first pair.
	 */
	private int current;
	
	public FuzzyBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		start = starts[current];
		end = ends[current];
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Style.FILL);
		int width = getWidth();
		int height = getHeight();
		p.setShader(new LinearGradient(0, 0, width, height, start, end, TileMode.MIRROR));
		canvas.drawRect(0, 0, width, height, p);
	}

	/**
	 * Selects the gradient by index into starts/ends.
	 * @param current
	 */
	public void setColor(int current){
		this.current = current;
		invalidate();
	}
	
}

/*
 * Subclasses RoundImageView with only the XML constructor, adding no behaviour of its own.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round user icon of the lists and profile headers.
 */
public class FloatImageView extends RoundImageView {

	public FloatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

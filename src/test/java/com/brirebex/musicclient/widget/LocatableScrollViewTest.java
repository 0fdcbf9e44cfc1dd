package com.brirebex.musicclient.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocatableScrollViewTest {

	@Test
	public void flingAfterLiftIsPolledUntilThePositionSettles() {
		LocatableScrollView view = new LocatableScrollView(RuntimeEnvironment.getApplication(), null);
		View child = new View(RuntimeEnvironment.getApplication());
		child.setMinimumHeight(1000);
		view.addView(child, 100, 1000);
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		final List<Integer> seen = new ArrayList<Integer>();
		view.setOnScrollListener(new LocatableScrollView.OnScrollListener() {
			@Override
			public void onScroll(int scrollY) {
				seen.add(scrollY);
			}
		});
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(1, seen.size());

		view.scrollTo(0, 40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		view.scrollTo(0, 60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

		// Each changed position is reported and polled again; the settled one is reported once more, then polling stops.
		assertEquals(java.util.Arrays.asList(0, 40, 60, 60), seen);
	}
}

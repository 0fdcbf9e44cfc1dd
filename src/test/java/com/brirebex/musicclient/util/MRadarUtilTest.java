/*
 * Checks MRadarUtil.Time's formats for player positions given in milliseconds, for dates in local
 * time, and for the current time in seconds.
 */
package com.brirebex.musicclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRadarUtilTest {

	@Test
	public void timesAreFormattedForThePlayerAndTheHistory() {
		// the player hands milliseconds
		assertEquals("00:00", MRadarUtil.Time.secondsToString(999));
		// 999 ms truncates to 00:00, and 3725 s gives 62:05, so minutes never roll over into
		// hours.
		assertEquals("00:29", MRadarUtil.Time.secondsToString(29 * 1000L));
		assertEquals("01:15", MRadarUtil.Time.secondsToString(75 * 1000L));
		assertEquals("62:05", MRadarUtil.Time.secondsToString(3725 * 1000L));

		// Month 0 is January in GregorianCalendar, and both the calendar and the formatter use the
		// local time zone.
		long time = new GregorianCalendar(2015, 0, 2, 3, 4, 5).getTimeInMillis();
		assertEquals("2015-01-02 03:04", MRadarUtil.Time.getDate(time));
		assertEquals("01-02 03:04", MRadarUtil.Time.getDateNew(time));
		long now = System.currentTimeMillis() / 1000;
		// getCurrentTime is in seconds; a tolerance of 1 allows for a second boundary falling
		// between the two reads.
		assertTrue(Math.abs(MRadarUtil.Time.getCurrentTime() - now) <= 1);
	}
}

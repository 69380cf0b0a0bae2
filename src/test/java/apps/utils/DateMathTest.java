/*
 * Plain JUnit checks of the TimesrUtils and CommonUtil helpers: local midnight in seconds, the UTC
 * day and hour of a Unix second count, same-day comparison in local time, and merging per-session
 * sleep maps by key.
 */
package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The date maths the sleep screens and the hourly step cache rest on. */
public class DateMathTest {

	@Test
	public void timesMorningIsLocalMidnightInSecondsAndLeavesCalendarAlone() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 17, 42, 9);
		long before = c.getTimeInMillis();
		// The calendar is passed in and compared with its earlier time below, so getTimesMorning
		// must not move it.
		int morning = TimesrUtils.getTimesMorning(c);
		assertEquals(before, c.getTimeInMillis());
		Calendar m = Calendar.getInstance();
		// morning is in seconds; the long literal keeps the ×1000 from overflowing int.
		m.setTimeInMillis(morning * 1000L);
		assertEquals(5, m.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, m.get(Calendar.HOUR_OF_DAY) + m.get(Calendar.MINUTE) + m.get(Calendar.SECOND));
	}

	@Test
	public void unixDateAndHourSplitUtcDays() {
		// This is the last second of UTC day 19000: 19000 × 86400 + 86399.
		long t = 19000L * 86400 + 23 * 3600 + 59;
		assertEquals(19000L, TimesrUtils.getUnixDate(t));
		assertEquals(23, TimesrUtils.getUnixHours(t));
		assertEquals(1, TimesrUtils.getUnixDate(t + 3600) - TimesrUtils.getUnixDate(t));
		assertEquals(0, TimesrUtils.getUnixHours(t + 3600));
		// -1 s lies in the day before the epoch, day -1 at hour 23, so day and hour are floored
		// rather than truncated toward zero.
		assertEquals(-1L, TimesrUtils.getUnixDate(-1));
		assertEquals(23, TimesrUtils.getUnixHours(-1));
	}

	@Test
	public void isSameDayComparesLocalCalendarDays() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 0, 30, 0);
		long early = c.getTimeInMillis() / 1000;
		c.set(Calendar.HOUR_OF_DAY, 23);
		long late = c.getTimeInMillis() / 1000;
		assertTrue(CommonUtil.isSameDay(early, late));
		assertFalse(CommonUtil.isSameDay(early, late + 3600));
		// Two zero timestamps are not reported as the same day, even though the values are equal.
		assertFalse(CommonUtil.isSameDay(0, 0));
	}

	@Test
	public void sleepPiecesMergeByKey() {
		Map<String, List<Integer>> target = new HashMap<String, List<Integer>>();
		Map<String, List<Integer>> a = new HashMap<String, List<Integer>>();
		a.put("datetime", new ArrayList<Integer>(Arrays.asList(1, 2)));
		Map<String, List<Integer>> b = new HashMap<String, List<Integer>>();
		b.put("datetime", new ArrayList<Integer>(Arrays.asList(3)));
		b.put("deep", new ArrayList<Integer>(Arrays.asList(4)));
		// A second merge appends to the list already in target rather than replacing it, giving
		// [1, 2, 3].
		CommonUtil.myAddPieceSleepData(target, a);
		CommonUtil.myAddPieceSleepData(target, b);
		assertEquals(Arrays.asList(1, 2, 3), target.get("datetime"));
		assertEquals(Arrays.asList(4), target.get("deep"));
		// the first piece's own list is not changed by the merge
		assertEquals(Arrays.asList(1, 2), a.get("datetime"));
	}
}

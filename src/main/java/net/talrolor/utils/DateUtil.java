package net.talrolor.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Date and time helpers: clock, pattern formatting and the current week's bounds.
 */
public class DateUtil {

	public static final String FORMAT_DATE_MINUTE = "yyyy-MM-dd HH:mm";

	public static final String FORMAT_MONTH_DAY_MINUTE = "MM-dd HH:mm";

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String formatTimestamp(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	public static String getCurrentDate(String pattern) {
		return formatTimestamp(currentTimeMillis(), pattern);
	}

	/**
	 * Seconds as "mm:ss", e.g. 65 gives "01:05".
	 */
	public static String formatDurationShort(int seconds) {
		return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * This week, Monday to Sunday: "mon" is Monday 00:00:00.000 and "sun" is Sunday
	 * 23:59:59.999, both in millis.
	 */
	public static Map<String, Long> getThisWeekRange() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Days since Monday: Monday 0 ... Sunday 6.
		int sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -sinceMonday);
		long monday = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		long sunday = cal.getTimeInMillis() - 1;

		Map<String, Long> range = new HashMap<String, Long>();
		range.put("mon", monday);
		range.put("sun", sunday);
		return range;
	}
}

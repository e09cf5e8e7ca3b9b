package net.talrolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class DateUtilTest {

	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	/** Monday 00:00 to Sunday 23:59:59.999 around now, also where weeks start on Sunday. */
	@Test
	public void thisWeekRunsFromMondayToSunday() {
		for (Locale locale : new Locale[] { Locale.US, Locale.CHINA, Locale.FRANCE }) {
			Locale.setDefault(locale);
			Map<String, Long> range = DateUtil.getThisWeekRange();
			long mon = range.get("mon");
			long sun = range.get("sun");
			long now = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mon);
			assertEquals(locale.toString(), Calendar.MONDAY, cal.get(Calendar.DAY_OF_WEEK));
			assertEquals(0, cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND));
			cal.setTimeInMillis(sun);
			assertEquals(locale.toString(), Calendar.SUNDAY, cal.get(Calendar.DAY_OF_WEEK));
			assertEquals(23, cal.get(Calendar.HOUR_OF_DAY));
			assertEquals(59, cal.get(Calendar.MINUTE));
			assertTrue(locale.toString(), mon <= now && now <= sun);
		}
	}
}

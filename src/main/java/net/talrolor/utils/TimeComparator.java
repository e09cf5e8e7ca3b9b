/*
 * Sorts UserInfoBean objects in descending order of time by comparing user2.time against
 * user1.time. Null times come after all non-null ones and are equal to each other, and any other
 * element type throws ClassCastException.
 */
package net.talrolor.utils;

import java.util.Comparator;

import net.dx.cye.bean.UserInfoBean;

public class TimeComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		UserInfoBean user1 = (UserInfoBean) object1;
		UserInfoBean user2 = (UserInfoBean) object2;
		return compareByTime(user1, user2);
	}

	public int compareByTime(UserInfoBean user1, UserInfoBean user2) {
		if (user1.time == null)
			return user2.time == null ? 0 : 1;
		else if (user2.time == null)
			return -1;
		else
			return user2.time.compareTo(user1.time);
	}
}

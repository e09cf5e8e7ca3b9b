package net.talrolor.utils;

import java.util.Comparator;

import net.dx.cye.bean.UserInfoBean;

/**
 * Default order of users: by the nickname's group letter A to Z, "#" last.
 */
public class UserInfoComparator implements Comparator<UserInfoBean> {

	@Override
	public int compare(UserInfoBean user1, UserInfoBean user2) {
		return compareLetters(user1.letter, user2.letter);
	}

	static int compareLetters(String letter1, String letter2) {
		boolean other1 = "#".equals(letter1);
		boolean other2 = "#".equals(letter2);
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		return letter1.compareTo(letter2);
	}
}

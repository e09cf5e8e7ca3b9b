/*
 * Orders HomeScanResultBean objects by comparing the sort keys that the shared PinyinHelper
 * instance derives from their name fields. Because it is a raw Comparator, any other element type
 * throws ClassCastException.
 */
package net.talrolor.utils;

import java.util.Comparator;

import net.dx.cye.bean.HomeScanResultBean;

public class SortKeyComparator implements Comparator {
	PinyinHelper sortKeyProvider = PinyinHelper.getInstance();

	@Override
	public int compare(Object object1, Object object2) {
		HomeScanResultBean user1 = (HomeScanResultBean) object1;
		HomeScanResultBean user2 = (HomeScanResultBean) object2;
		return compareBySortKey(user1, user2);
	}

	public int compareBySortKey(HomeScanResultBean user1, HomeScanResultBean user2) {
		return sortKeyProvider.getSortKey(user1.name).compareTo(sortKeyProvider.getSortKey(user2.name));
	}
}

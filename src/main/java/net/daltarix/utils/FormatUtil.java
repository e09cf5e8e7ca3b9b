/*
 * Holds string helpers for readable byte sizes and for blank-text checks.
 */
package net.daltarix.utils;

import java.util.Locale;

public class FormatUtil {

	public static final String TAG= FormatUtil.class.getSimpleName();
	
	public static String formatSize(long size) {
		// Units are powers of 1024, shown with two decimals in the default locale. 1536 gives
		// 1.50KB, while anything under 1024, negatives included, prints as whole bytes.
		if (size >= 1 << 30) {
			return String.format(Locale.getDefault(), "%.2fGB", size / (float) (1 << 30));
		} else if (size >= 1 << 20) {
			return String.format(Locale.getDefault(), "%.2fMB", size / (float) (1 << 20));
		} else if (size >= 1 << 10) {
			return String.format(Locale.getDefault(), "%.2fKB", size / (float) (1 << 10));
		}
		return String.format(Locale.getDefault(), "%dB", size);
	}
	
	/**
	 * 判断字符串是否为空或null
	 * @param s
	 * @return 为空则返回true
	 */
	public static boolean isEmpty(String s) {
		return s==null || s.trim().length()==0;
	}

}

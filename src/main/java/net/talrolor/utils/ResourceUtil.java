package net.talrolor.utils;

import android.content.Context;

import net.dx.cye.config.AppConfig;

/**
 * Resource texts and the file category pages they name.
 */
public class ResourceUtil {

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	/**
	 * Page index of a category title, in the order of AppConfig.FILE_TYPE_NAMES: 0 app, 1 music,
	 * 2 video, 3 photo, 4 doc, 5 other; -1 for an unknown title.
	 */
	public static int getCategoryIndex(String title) {
		return AppConfig.FILE_TYPE_LIST.indexOf(title);
	}
}

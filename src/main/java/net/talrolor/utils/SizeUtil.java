package net.talrolor.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Progress percentages and starting an installed app.
 */
public class SizeUtil {

	/** done as a percentage of total, 0 to 100; 0 while total is unknown (0). */
	public static int percent(long done, long total) {
		if (total <= 0) {
			return 0;
		}
		return (int) (done * 100 / total);
	}

	/** Starts the app's launcher activity; false when it has none or it can't start. */
	public static boolean launchApp(Context context, String packageName) {
		Intent intent = ZPackageHelper.getInstance(context).getLaunchIntent(packageName);
		if (intent == null) {
			return false;
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Logger.logException(e);
			return false;
		}
	}
}

package net.talrolor.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device identity sent with the run records.
 */
public class TransferManager {

	/** The phone's IMEI; "" when the system does not give it (no permission, no phone). */
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			Logger.logException(e);
		}
		return imei == null ? "" : imei;
	}

	/** The device model. */
	public static String getPattern() {
		return Build.MODEL;
	}
}

package net.talrolor.utils;

import android.os.Environment;

/**
 * External storage state and the app's folder on it.
 */
public class StorageUtil {

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageMounted() {
		return isExternalStorageAvailable();
	}

	public static boolean isSdCardMounted() {
		return isExternalStorageAvailable();
	}

	public static boolean isStorageReady() {
		return isExternalStorageAvailable();
	}

	/** The folder on external storage, without a trailing "/", e.g. "/sdcard/ChuanYa". */
	public static String getStorageDir(String folder) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
	}
}

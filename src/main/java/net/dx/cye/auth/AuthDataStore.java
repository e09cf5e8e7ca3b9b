/*
 * Saves one authentication row per MAC address through the content provider. A query on mac
 * decides between insert and update, and either way the row's time becomes the current epoch
 * milliseconds. Any exception is logged and swallowed, so callers get no failure signal.
 */
package net.dx.cye.auth;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.talrolor.utils.Logger;

public class AuthDataStore {
	private static final String TAG = AuthDataStore.class.getSimpleName();
	
	public static void saveAuthData(Context context, String mac) {
		
		try {
			Logger.debug(TAG, "保存认证数据");
			ContentResolver resolver = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put(AuthColumns.COLUMN_MAC, mac);
			cv.put(AuthColumns.COLUMN_TIME, System.currentTimeMillis());
			// Query, insert and update all use this one URI, so they reach the same provider path.
			Uri uri = Uri.withAppendedPath(AuthColumns.CONTENT_URI, "2");
			Cursor cursor = resolver.query(uri, null, AuthColumns.COLUMN_MAC + "=?", new String[]{mac}, null);
			// A null cursor means the provider could not answer the query, and nothing is written.
			if (cursor == null) {
				Logger.warn(TAG, "数据库不存在");
			} else {
				try {
				// No matching row means an insert. Otherwise every row with this mac gets the new
				// time, so saving the same mac twice keeps one row.
				if (cursor.getCount() == 0) {
					resolver.insert(uri, cv);
					Logger.debug(TAG, "插入认证数据");
				} else {
					resolver.update(uri, cv, AuthColumns.COLUMN_MAC + "=?", new String[]{mac});
					Logger.debug(TAG, "保存认证数据");
				}
				} finally {
					cursor.close();
				}
			}
			
				
		} catch (Exception e) {
			Logger.printException(e);
			Logger.debug(TAG, "保存认证数据错误");
		}
		
		
	}
}

/*
 * Stores shared-file records in their own SQLite database through a DbHelperBase subclass that
 * serializes each FileInfoBean to Gson JSON keyed by its getId value. There is no in-memory copy:
 * every synchronized method passes straight through to the database helper, so reads always
 * reflect the table. Obtain the object with getInstance and call release to close the database and
 * drop the singleton.
 */
package net.dx.cye.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import net.dx.cye.bean.FileInfoBean;
import net.talrolor.utils.DbHelperBase;
import net.talrolor.utils.Logger;

public class ShareFileCache {

	public static final String TAG = ShareFileCache.class.getSimpleName();

	private Context context;

	private Gson gson;

	private static ShareFileCache instance = null;

	private ShareFileDbHelper dbHelper = null;

	private ShareFileCache(Context context) {
		// The application context keeps the singleton from holding on to the Activity or Service
		// that first called getInstance.
		this.context = context.getApplicationContext();
		gson = new Gson();
		dbHelper = new ShareFileDbHelper(this.context);
	}

	public static synchronized ShareFileCache getInstance(Context context) {
		if (instance == null) {
			instance = new ShareFileCache(context);
		}
		return instance;
	}

	/**
	 * instance is cleared, so the next getInstance() builds a new object with an open dbHelper.
	 */
	public void release() {
		synchronized (ShareFileCache.class) {
			// Only clears the singleton when it is still this object, so releasing an older object
			// leaves a newer instance in place.
			if (instance == this) {
				instance = null;
			}
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		dbHelper = null;
	}

	public synchronized boolean save(FileInfoBean fileInfoBean) {
		return dbHelper.save(dbHelper.tableName, fileInfoBean);
	}

	public synchronized void saveAll(List<FileInfoBean> list) {
		dbHelper.saveAll(dbHelper.tableName, list);
	}

	public synchronized int update(FileInfoBean fileInfoBean) {
		return dbHelper.update(dbHelper.tableName, fileInfoBean);
	}

	public synchronized int updateAll(List<FileInfoBean> list) {
		return dbHelper.updateAll(dbHelper.tableName, list);
	}

	public synchronized FileInfoBean get(String id) {
		return dbHelper.query(dbHelper.tableName, id);
	}

	public synchronized List<FileInfoBean> getAll() {
		return dbHelper.queryAll(dbHelper.tableName);
	}

	/************* DB 操作 ***************/

	class ShareFileDbHelper extends DbHelperBase<FileInfoBean> {

		final String tableName = "tb_share_file";

		public ShareFileDbHelper(Context context) {
			super(context, "dx_cy_share_file.db");

			createTable(tableName);
		}

		@Override
		public byte[] toBytes(FileInfoBean obj) {
			return gson.toJson(obj).getBytes();
		}

		@Override
		public FileInfoBean fromBytes(byte[] bytes) {
			// Decoded with the platform default charset, matching toBytes.
			String json = new String(bytes);
			try {
				FileInfoBean bean = gson.fromJson(json, FileInfoBean.class);
				return bean;
			} catch (JsonSyntaxException e) {
				// Unlike the install table, a parse failure here only logs and returns null; the
				// stored row is left as it is.
				Logger.d(TAG, "数据加解密出现乱码，删除原有数据记录！");
				Logger.printStackTrace(e);
			}

			return null;
		}

		@Override
		public String getId(FileInfoBean obj) {
			return obj.getId();
		}

		@Override
		public void setId(FileInfoBean obj, String id) {
			obj.setId(id);
		}
	}
}

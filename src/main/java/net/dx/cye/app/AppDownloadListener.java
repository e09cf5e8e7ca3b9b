/*
 * Relays download-manager events to an ItemListener so that list rows can redraw. Each progress,
 * speed, status, pause and finish callback passes the task to DownloadManager2.saveTask, which
 * gives back the matching PkgBundleItem or null. Only a non-null item reaches onItemChanged.
 * Events arrive only between register and unregister, which add and remove this object on the
 * shared DownloadManager2 instance. A finished download whose task status is 5 is also handed to
 * ZPackageInstaller.
 */
package net.dx.cye.app;

import android.content.Context;

import net.dx.cye.bean.PkgBundleItem;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.DownloadListener;
import net.talrolor.utils.DownloadManager2;
import net.talrolor.utils.DownloadTask;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZPackageInstaller;

public class AppDownloadListener implements DownloadListener{
	
	static final String TAG = AppDownloadListener.class.getSimpleName();

	private Context context ; 
	private ItemListener listener;
	/**
	 * Singleton fetched in the constructor; register, unregister and every item lookup go through
	 * this one instance.
	 */
	private DownloadManager2 downloadTaskManager;
	public AppPreferences preferences;
	
	public AppDownloadListener(Context context,ItemListener listener) {
		this.listener = listener;
		this.context =  context ; 
		downloadTaskManager = DownloadManager2.getInstance(this.context);
		preferences = AppPreferences.getInstance(this.context);
	}

	public void register() {
		downloadTaskManager.addListener(this);
	}

	public void unregister() {
		downloadTaskManager.removeListener(this);
	}

	/**
	 * The listener gets the whole item and redraws from its fields; the progress and size
	 * arguments are only written to the log.
	 */
	@Override
	public void onProgressChanged(DownloadTask task, long progress, long size) {
		PkgBundleItem item = downloadTaskManager.saveTask(task);
		// 更新列表项
		if (item != null) {
			Logger.e(TAG, "onDownloadProgress()" + item.appName + " , total:"+size+" , value:"+progress  );
			listener.onItemChanged(item);
		}else {
			Logger.e(TAG, "onDownloadProgress(item == null)"  );
		}

	}

	@Override
	public void onSpeedChanged(DownloadTask task, float speed) {
		PkgBundleItem item = downloadTaskManager.saveTask(task);
		// Unlike the other callbacks, this one writes a value onto the item, the speed, before
		// notifying the listener.
		if (item != null) {
			Logger.e(TAG, "onDownloadSpeed()" + item.appName + " , bps:"+speed);
			// 更新列表项
			item.download_speed = speed;
			listener.onItemChanged(item);
		}else {
			Logger.e(TAG, "onDownloadProgress(item == null)"  );
		}

	}
	
	@Override
	public void onStatusChanged(DownloadTask task, int downloadStatus) {
		PkgBundleItem item = downloadTaskManager.saveTask(task);

		if (item != null) {
			Logger.e(TAG, "onDownloadStatusChanged() " + item.appName + " , " + item.status);
			listener.onItemChanged(item);
		}else {
			Logger.e(TAG, "onDownloadStatusChanged(item == null)"  );
		}
	}

	@Override
	public void onTaskAdded(DownloadTask task) {

	}

	/**
	 * Two separate checks run here. The row is redrawn only when the resolved item's status is 1,
	 * and the install is queued when the task's status is 5. ZPackageInstaller.initialize runs
	 * before each enqueueInstall.
	 */
	@Override
	public void onDownloadFinished(DownloadTask task, int status) {
		PkgBundleItem item = downloadTaskManager.saveTask(task);
		// 下载成功,更新显示
		if (item != null  && item.status == 1) {
			listener.onItemChanged(item);
		}
		// The install is queued from the task status when the item was resolved.
		if (task.status == 5 && item != null) {
			ZPackageInstaller.initialize(context);
			ZPackageInstaller.enqueueInstall(item);
		}
	}

	@Override
	public void onTaskStarted(DownloadTask task) {

	}

	@Override
	public void onTaskPaused(DownloadTask task) {
		PkgBundleItem item = downloadTaskManager.saveTask(task);
		if (item != null) {
			Logger.e(TAG, "onTaskAdded()" + "-ts=" + task.status+ ","	+ item.appPkg + item.appName + ",s="
					+ item.status + ",is=" + item.install_status	+ ",ds=" + item.download_status);
			listener.onItemChanged(item);
		}

	}

	@Override
	public void onTaskRemoved(DownloadTask task) {

	}

	public interface ItemListener {
		void onItemChanged(PkgBundleItem item);
	}

	public interface Refreshable {
		void refresh();
	}
	
}

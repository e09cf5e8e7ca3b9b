/*
 * Applies install, uninstall and install-status broadcasts to the matching list item and redraws
 * its row. The item is looked up through AppListActivity.findItemById, by item_id when present and
 * by pkg otherwise. Broadcasts whose item is not in the loaded list are ignored. Each branch
 * changes the item only through updateItemState and then calls refreshItemView.
 */
package net.dx.cye.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.DownloadTask;
import net.talrolor.utils.Logger;
import net.talrolor.utils.PackageRegistry;

class ItemStatusReceiver extends BroadcastReceiver {	
	final AppListActivity activity ; 
	ItemStatusReceiver(AppListActivity activity) {
		this.activity = activity ; 
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A missing status extra reads as -1, which matches no case below.
		int status = intent.getIntExtra("status", -1);
		// AppReceiver names the package only; the installer names the item.
		String itemId = intent.hasExtra("item_id") ? intent.getStringExtra("item_id") : intent.getStringExtra("pkg");

		PkgBundleItem item = null;
		if (itemId != null) {
			item = activity.findItemById(itemId);
		}

		if (item != null) {
			if ("ACTION_NET_APK_ADDED".equals(action)) {
				if (item != null) {
					Logger.e(activity.tag, "onReceive(安装应用)" + item.appName
							+ " , " + item.appPkg + " , " + item.appVersionName);

					switch (status) {
					case 2:
						activity.updateItemState(item, 100, -1, 2, -10, -10, "@@@");
						break;
					case 3:
						activity.updateItemState(item, 100, -1, 1, -10, -10, "@@@");
						break;
					}

					// Runs after the switch for any status, so an added package always leaves the
					// item at status 2 with progress 100.
					activity.updateItemState(item, 100, -1, 2, -10, -10, "@@@");

					activity.refreshItemView(item);

				}
			} else if ("ACTION_NET_APK_REMOVED".equals(action)) {
				if (item != null) {
					// When a package file is registered for this package and version, its expected
					// path in the download directory is checked. A valid file puts the item back
					// at status 1 with install_status -1 and that path. An invalid one resets the
					// item to status 0 and clears the registry flag.
					if (PackageRegistry.getInstance().hasApkFile(item.appPkg,
							item.appVersionName)) {// 存在安装包

						String path = new StringBuilder(
								String.valueOf(AppConfig.NET_DOWNLOAD_DIR)).append("/")
								.append(activity.buildApkFileName(item)).toString();
						boolean exist = activity.packageHelper.isValidApkFile(path);
						if (exist) {

							activity.updateItemState(item, 100, -1, 1, -10, -1, path);

							Logger.e(activity.tag,
									"onReceive(卸载应用，但存在有效安装包) "
											+ item.appName + " , " + item.appPkg
											+ " , " + item.appVersionName);
						} else {
							activity.updateItemState(item, 0, -1, 0, -1, -10, "");

							Logger.e(activity.tag,
									"onReceive(卸载应用，但存在无效安装包，需删除下载记录与安装包) "
											+ item.appName + " , " + item.appPkg
											+ " , " + item.appVersionName);
							PackageRegistry.getInstance().setApkState(false,
									item.appPkg, item.appVersionName);
						}

					} else {// 不存在安装包
						DownloadTask task = activity.downloadTaskManager.findTaskByObj(
								"PkgBundleItem", item.appId);
						if (task != null) {// 存在下载记录
							// With a download record, a task status of 5 resets progress, download
							// status and path. Any other task status copies the task's progress
							// and status onto the item and points the path at the expected file.
							boolean to_install = (task.status == 5);
							activity.updateItemState(
									item,
									to_install ? 0 : task.progress,
									-1,
									0,
									to_install ? -1
											: task.status,
									-10,
									to_install ? ""
											: new StringBuilder(
													String.valueOf(AppConfig.NET_DOWNLOAD_DIR))
													.append("/")
													.append(activity
																	.buildApkFileName(item))
															.toString());

							Logger.e(activity.tag,
									"onReceive(卸载应用，不存在安装包，存在下载记录)"
											+ item.appName + " , " + item.appPkg
											+ " , " + item.appVersionName);
						} else {

							// No file and no record: the item resets to status 0 with
							// download_status -1, and its path is kept.
							activity.updateItemState(item, 0, -1, 0, -1, -10, "@@@");

							Logger.e(activity.tag,
									"onReceive(卸载应用，不存在安装包，不存在下载记录)"
											+ item.appName + " , " + item.appPkg
											+ " , " + item.appVersionName);
						}
					}
					activity.refreshItemView(item);
				}
			} else if ("ACTION_PKG_INSTALL_STATUS".equals(action)) {
				if (item != null) {
					// Only status 2 changes the item; other values just redraw the row.
					switch (status) {
					case 2:
						activity.updateItemState(item, 100, -1, 2, -10, -10, "@@@");
						break;
					}

					activity.refreshItemView(item);
				}
			}
		}
	}
}

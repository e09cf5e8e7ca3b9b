/*
 * Works out a display status for each PkgBundleItem from three sources: the PackageRegistry's
 * records of installed packages and saved APK files, the version code ZPackageHelper reports, and
 * any DownloadTask that DownloadManager2 holds for the item's appId. checkStatuses sends each item
 * one of three ways. It sets status 2 when the installed version is new enough, calls
 * checkDownloadedItem when an older version is installed, and calls checkPendingItem when the
 * package is absent. Those two helpers walk the same file-then-task cascade and differ mainly in
 * the fallback status they write, 3 versus 0. Every field change goes through updateItem, whose
 * sentinel arguments leave chosen fields untouched.
 */
package net.talrolor.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.config.AppConfig;

public class ApkStatusChecker {
	private ZPackageHelper packageHelper;
	private DownloadManager2 dbHelper;
	private Context context;
	static final String TAG = ApkStatusChecker.class.getSimpleName();
	/**
	 * Scratch list reused by every checkItem call; its contents are replaced each time.
	 */
	private ArrayList<PkgBundleItem> items;
	
	public ApkStatusChecker(Context context) {
		this.context = context;
		this.packageHelper = ZPackageHelper.getInstance(context);
		dbHelper = DownloadManager2.getInstance(context);
		items = new ArrayList<PkgBundleItem>();
	}
	
	/**
	 * Wraps one item in the reused list so it goes through the same path as a batch; the caller's
	 * item is changed in place.
	 */
	public void checkItem(PkgBundleItem item) {
		items.clear();
		items.add(item);
		checkStatuses(items);
	}
	
	public void markInstalledItems(List<PkgBundleItem> items){
		for (int i = 0; i < items.size(); i++) {
			final PkgBundleItem item = items.get(i);

			int vc = packageHelper.getVersionCode(item.appPkg);
			// An item whose installed version code is not above its own gets status 3: installed 5
			// against item 7 gives 3, while installed 8 against item 7 leaves status as it was.
			if (vc <= item.appVersionCode) {
				item.status = 3;
			}
		}
	}
	
	

	public void checkStatuses(List<PkgBundleItem> items) {
		// Both return values are discarded; the calls run once, before any hasPackage or
		// hasApkFile query made in the loop.
		PackageRegistry.getInstance().getApkNames(this.context);
		PackageRegistry.getInstance().getPackageNames(this.context);
		for (int i = 0; i < items.size(); i++) {
			final PkgBundleItem item = items.get(i);
			if(PackageRegistry.getInstance().hasPackage(item.appPkg)){// 检查是否安装过
				int currentVer = packageHelper.getVersionCode(item.appPkg);
				// For example, installed 4 against item 6 takes this branch, while installed 6 or
				// higher gives status 2.
				if (currentVer < item.appVersionCode) {
					item.status = 3;
					checkDownloadedItem(items, item, i);
				}else {// 已经安装
					item.status = 2;
					Logger.e(TAG, "checkApkStatus(已安装) "
							+ item.appName +" , "+ item.appPkg+" , "+item.appVersionName);
				}
				
				
			}else {// 未安装
				checkPendingItem(items, item, i);
			}
		}
	}
	/**
	 * Called for an item whose package is installed at a lower version; the fallbacks here write
	 * status 3 where checkPendingItem writes 0.
	 */
	private void checkDownloadedItem(List<PkgBundleItem> items, PkgBundleItem item,int i) {
		boolean apkFileFound = false;
		if(PackageRegistry.getInstance().hasApkFile(item.appPkg,item.appVersionName)){
			apkFileFound = true;
		}
		if (apkFileFound) {
			String path = AppConfig.NET_DOWNLOAD_DIR + "/" + buildApkFileName(item);
			// A registry record alone is not enough: the file at the built path must also pass
			// isValidApkFile, otherwise the path is cleared to an empty string and the registry
			// record is set to false.
			if (packageHelper.isValidApkFile(path)) {
				updateItem(item, 100, -1, 1,
						-10, -1, path);
				Logger.e(TAG, "checkApkStatus(未安装，但存在有效安装包) "
						+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
				
			}else{// APK文件无效，应删除下载记录字段
				updateItem(item, 0, -1, 3, -1,
						-10, "");
				Logger.e(TAG, "checkApkStatus(未安装，但存在无效安装包，需删除下载记录与安装包) "
						+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
				PackageRegistry.getInstance().setApkState(false, item.appPkg, item.appVersionName);
				
			}
		} else {// 检查是否为下载中
			DownloadTask task = dbHelper.findTaskByObj(
					"PkgBundleItem", item.appId);
			if (task != null) {
				// With 500 of 1000 downloaded this branch runs; 1000 of 1000 goes to the next
				// branch, and a progress of 0 falls to the last else.
				if (task.progress > 0 && task.progress < task.size) {// 退出程序后之前曾下载到某一阶段
					// Both outcomes of saveTask write the same fields and put the same item back
					// at index i; only the log line differs.
					if(dbHelper.saveTask(task) == null){
						updateItem(item, task.progress, task.size,
								0, task.status,
								-10, task.savePath);
						task.bundleItem = item;
						items.set(i, task.bundleItem);
						Logger.e(TAG, "checkApkStatus(退出程序，未安装，不存在安装包，下载记录：未下载完成) "+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);	

					}else{
						Logger.d(TAG, "item###:  " + task.status);
						updateItem(item, task.progress, task.size,
								0, task.status,
								-10, task.savePath);
						task.bundleItem = item;
						items.set(i, item);
						Logger.e(TAG, "checkApkStatus(未退出程序，未安装，不存在安装包，下载记录：未下载完成) "+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName + " , " + item.download_status);
					} 
					
				}else if(task.progress > 0 && task.progress == task.size){
					String path = AppConfig.NET_DOWNLOAD_DIR + "/" + buildApkFileName(item);
					// A finished task still needs a valid file at the expected path; if it is
					// missing, progress and download_status are reset while size and path stay.
					if(packageHelper.isValidApkFile(path)){
						updateItem(item, task.progress, -1,
								1, -10,
								-1, path);
						Logger.e(TAG, "checkApkStatus(未安装，存在安装包，下载记录：下载完成) "
								+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
					} else {
						// 可能已经被删除
							updateItem(item, 0, -1,
									3,
									-1, -10, "@@@");
							Logger.e(TAG, "checkApkStatus(未安装，不存在安装包，下载记录：下载完成) "
									+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);

					}

				} else {
					// Covers a progress of zero or less, or above size: the task's own progress,
					// size, status and savePath are copied onto the item.
					updateItem(item, task.progress, task.size,
							3, task.status, -10,
							task.savePath);
					task.bundleItem = item;
					items.set(i, item);
					Logger.e(TAG, "checkApkStatus(未安装，不存在安装包，下载记录：未开始下载) "
							+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);

				}

			} else {// 安装记录中不存在，也之前尚无下载记录
				// No file and no task: progress resets to 0 and download_status to -1, and the
				// path is left untouched.
				updateItem(item, 0, -1, 3, -1,
						-10, "@@@");
				Logger.e(TAG, "checkApkStatus(未安装，不存在安装包，不存在下载记录) "
						+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
			}

		}
	}
	
	/**
	 * Runs the same cascade as checkDownloadedItem for a package that is not installed, except
	 * that the fallback status is 0 throughout.
	 */
	private void checkPendingItem(List<PkgBundleItem> items, PkgBundleItem item,int i){
		
		boolean isApkExists = false;
		if(PackageRegistry.getInstance().hasApkFile(item.appPkg, item.appVersionName)){
			isApkExists = true;
		}
		if (isApkExists) {
			String path = AppConfig.NET_DOWNLOAD_DIR + "/" +this.buildApkFileName(item);
			if (packageHelper.isValidApkFile(path)) {
				updateItem(item, 100, -1, 1,
						-10, -1, path);
				Logger.e(TAG, "checkApkStatus(未安装，但存在有效安装包) "
						+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
			}else {
				updateItem(item, 0, -1, 0, -1,
						-10, "");
				Logger.e(TAG, "checkApkStatus(未安装，但存在无效安装包，需删除下载记录与安装包) "
						+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
				PackageRegistry.getInstance().setApkState(false, item.appPkg, item.appVersionName);

			}

		} else {// 不存在安装包
			DownloadTask task = dbHelper.findTaskByObj(
					"PkgBundleItem", item.appId);
			if (task != null) {
				if (task.progress > 0 && task.progress < task.size) {// 退出程序后之前曾下载到某一阶段
					if(dbHelper.saveTask(task) == null){
						updateItem(item, task.progress, task.size,
								0, task.status,
								-10, task.savePath);
						task.bundleItem = item;
						items.set(i, task.bundleItem);
						Logger.e(TAG, "checkApkStatus(退出程序，未安装，不存在安装包，下载记录：未下载完成) "+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);	

					}else{
						Logger.d(TAG, "item###:  " + task.status);
						updateItem(item, task.progress, task.size,
								0, task.status,
								-10, task.savePath);
						task.bundleItem = item;
						items.set(i, item);
						Logger.e(TAG, "checkApkStatus(未退出程序，未安装，不存在安装包，下载记录：未下载完成) "+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName + " , " + item.download_status);
					} 
					
				}else if(task.progress > 0 && task.progress == task.size){
					String path = AppConfig.NET_DOWNLOAD_DIR + "/" + buildApkFileName(item);
					if(packageHelper.isValidApkFile(path)){
						updateItem(item, task.progress, -1,
								1, -10,
								-1, path);
						Logger.e(TAG, "checkApkStatus(未安装，存在安装包，下载记录：下载完成) "
								+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
					} else {
						// 可能已经被删除
							updateItem(item, 0, -1,
									0,
									-1, -10, "@@@");
							Logger.e(TAG, "checkApkStatus(未安装，不存在安装包，下载记录：下载完成) "
									+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);

					}

				} else {
					updateItem(item, task.progress, task.size,
							0, task.status, -10,
							task.savePath);
					task.bundleItem = item;
					items.set(i, item);
					Logger.e(TAG, "checkApkStatus(未安装，不存在安装包，下载记录：未开始下载) "
							+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);

				}

			} else {// 安装记录中不存在，也之前尚无下载记录
				updateItem(item, 0, -1, 0, -1,
						-10, "@@@");
				Logger.e(TAG, "checkApkStatus(未安装，不存在安装包，不存在下载记录) "
						+ item.appName + " , "+ item.appPkg+" , "+item.appVersionName);
			}
		}
	}
	
	/**
	 * For appPkg "com.example.app" and appVersionName "1.2" this gives "com.example.app_1.2.apk",
	 * which callers place under AppConfig.NET_DOWNLOAD_DIR.
	 */
	private String buildApkFileName(PkgBundleItem item){
		return new StringBuilder().append(item.appPkg).append("_")
				.append(item.appVersionName).append(".apk").toString();
	}

	// -10 leaves download/install status unchanged, -1 leaves size unchanged, "@@@" leaves path unchanged
	void updateItem(PkgBundleItem item, long progress, long itemSize,
			int itemStatus, int download_status, int install_status, String path) {
		// Progress and status are always written; unlike the other fields, a caller has no way to
		// keep their old values.
		item.progress = progress;
		item.status = itemStatus;

		if (download_status != -10) {
			item.download_status = download_status;
		}
		if (install_status != -10) {
			item.install_status = install_status;
		}
		if (itemSize != -1)
			item.size = itemSize;
		// Path must not be null, since equals is called on it; an empty string is written, which
		// is how an invalid file's path gets cleared.
		if (!path.equals("@@@"))
			item.path = path;
	}
}

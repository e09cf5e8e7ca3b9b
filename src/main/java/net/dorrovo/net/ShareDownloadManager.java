/*
 * Binds download tasks to ShareData items and keeps the two in step. Task creation copies item
 * fields onto a new task, and the overridden callbacks copy status, progress, speed, path and
 * finish time back onto the item held in task.context. A task is matched to its item by
 * ShareData.classIdentity plus the item id. When a task's resumable flag is set, status and
 * progress changes are also sent as broadcasts using the ShareFileUtil action strings. Each
 * callback updates the item first and then passes the event on to the superclass.
 */
package net.dorrovo.net;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import net.dx.groupshare.R;
import net.dx.cye.bean.ShareData;
import net.dx.cye.bean.ShareData.EKeySd;
import net.dx.cye.bean.ShareData.EStatusSd;
import net.dx.cye.cache.InstallCache;
import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.dorrovo.net.ZDMTask.EDownloadErrorStatus;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.PackageRegistry;

public class ShareDownloadManager extends DownloadManager {

	private static ShareDownloadManager instance = null;

	/**
	 * Lazily created process-wide instance. Only the application context is kept, so the singleton
	 * never holds on to an Activity.
	 */
	public static synchronized ShareDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new ShareDownloadManager(context.getApplicationContext());
		}
		return instance;
	}

	private static final String TAG2 = "ZDMImpl";

	private Context context;

	protected ShareDownloadManager(Context context) {
		super(context);
		this.context = context;
	}

	//////////////////////////////
	// ShareData task工具方法
	//////////////////////////////

	/**
	 * 用于根据task状态及任务关联信息重新取回item
	 */
	public ShareData onTaskChanged(ZDMTask task) {
		// Ignores the task status and returns the bound item only when the task was created for a
		// ShareData. For any other object type, or when nothing is bound, it returns null.
		if (task.context != null && task.objType.equals(ShareData.classIdentity)) {
			return (ShareData) task.context;
		}
		return null;
	}

	public ShareData getShareDataById(String id) {
		// Looks the task up by type and item id, then applies the same binding check as
		// onTaskChanged.
		ZDMTask task = findTaskByObject(ShareData.classIdentity, id);
		if (task != null) {
			if (task.context != null && task.objType.equals(ShareData.classIdentity)) {
				return (ShareData) task.context;
			}
		}
		return null;
	}

	/**
	 * 创建或更新任务
	 */
	public ZDMTask checkAndStartDownload(ShareData item, boolean showNotification) {
		// With no task for this id, a new PENDING task is created. Otherwise the existing task is
		// re-bound to this item instance and its status is copied onto the item. A task that is
		// FAILED, STOPPED or CANCELED is started again, while DOWNLOADING, PENDING and FINISHED
		// tasks are left alone.
		ZDMTask task = findTaskByObject(ShareData.classIdentity, item.id);
		Logger.log(TAG2, "checkAndStartDownload " + item.downUrl + " task.status=" + (task != null ? task.status : -1));
		if (task == null) {
			task = createPendingTask(item, showNotification);
		} else {
			task.context = item;
			task.resumable = showNotification;
			// update status
			item.setTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
			// The task's path wins over the item's, so the item points at the file actually being
			// written.
			if (!item.filePath.equals(task.path)) {
				Logger.log(TAG2, "item.path " + item.filePath + " -> " + task.path);
				item.filePath = task.path;
			}
			// update
			if (task.status != EDownLoadStatus.STAT_DOWNLOADING && task.status != EDownLoadStatus.STAT_PENDING
					&& task.status != EDownLoadStatus.STAT_FINISHED) {
				task.start();
			}
		}
		return task;
	}

	/**
	 * 新建状态为STAT_PENDING的task
	 */
	public ZDMTask createPendingTask(ShareData item, boolean showNotification) {
		// Called when no task exists for item.id. The new task is registered with the PENDING
		// status already set and mirrored onto the item.
		Logger.log(TAG2, "new task for " + item.downUrl);
		// 准备好
		item.filePath = "";
		// The path starts out empty. resolvePath later fills item.filePath with a unique name
		// under the inbox folder for the item's type.
		ZDMTask task = new ZDMTask(this, item.downUrl, item.filePath);
		task.setObjInfo(ShareData.classIdentity, item.id);
		task.taskId = item.id;
		task.clientId = item.remoteId;
		task.taskName = item.name;
		// serverTag carries the item's upload-list flag as the text "true" or "false".
		task.serverTag = String.valueOf(item.isAddedUploadList);
		task.fileMd5 = item.md5;
		// 关联
		task.context = item;
		// 页面通知
		task.resumable = showNotification;
		// Status is set before addTask, so the item's temporary status matches the task as soon as
		// the task is registered.
		task.status = EDownLoadStatus.STAT_PENDING;
		item.setTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
		addTask(task);
		return task;
	}

	/**
	 * Same as createPendingTask, except that the task and item start in STAT_READY_DM instead of
	 * PENDING.
	 */
	public ZDMTask createReadyTask(ShareData item, boolean showNotification) {
		Logger.log(TAG2, "new task for " + item.downUrl);
		// 准备好
		item.filePath = "";
		ZDMTask task = new ZDMTask(this, item.downUrl, item.filePath);
		task.setObjInfo(ShareData.classIdentity, item.id);
		task.taskId = item.id;
		task.clientId = item.remoteId;
		task.taskName = item.name;
		task.serverTag = String.valueOf(item.isAddedUploadList);
		task.fileMd5 = item.md5;
		// 关联
		task.context = item;
		// 页面通知
		task.resumable = showNotification;
		task.status = EDownLoadStatus.STAT_READY_DM;
		item.setTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
		addTask(task);
		return task;
	}

	//////////////////////////////
	// 回调接口
	//////////////////////////////

	private Intent broadcastIntent;
	
	/**
	 * Reuses one Intent field for every broadcast. Each call overwrites the action and all seven
	 * extras before sending, so no value carries over from an earlier broadcast.
	 */
	private void sendDownloadBroadcast(Context context, String action, String id, String name, String iconUrl,
			String path, int percent, EDownLoadStatus status, String taskId) {
		if (broadcastIntent == null) broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.putExtra("id", id);
		broadcastIntent.putExtra("name", name);
		broadcastIntent.putExtra("icon_url", iconUrl);
		broadcastIntent.putExtra("path", path);
		broadcastIntent.putExtra("result", percent);
		broadcastIntent.putExtra("status", status);
		broadcastIntent.putExtra("task_id", taskId);
		context.sendBroadcast(broadcastIntent);
	}
	
	private void sendUpdateBroadcast(ShareData item, ZDMTask task, String action) {
		// Uses the item's progress and length, which onProgress keeps current. For example, 512 of
		// 2048 bytes gives a percent of 25.
		int percent = ShareFileUtil.percentOf(item.progress, item.length);
		sendDownloadBroadcast(context, action, item.id, item.name, item.iconUrl, item.filePath,
				percent, task.status, task.taskId);
	}

	/**
	 * For ShareData tasks, a missing bound item throws a NullPointerException instead of being
	 * skipped. The broadcast is sent before the item's fields are updated for the new status.
	 */
	@Override
	public void onStatusChanged(ZDMTask task, EDownLoadStatus status) {
		if (task.objType.equals(ShareData.classIdentity)) {
			ShareData item = (ShareData) task.context;
			if (item == null) throw new NullPointerException("when change status, item == null");
			
			// 下载队列界面通知
			if (task.resumable) {
				// resumable holds the showNotification flag given when the task was created or
				// re-bound. It decides whether the download queue screen gets broadcasts.
				sendUpdateBroadcast(item, task, ShareFileUtil.ACTION_STATUS);
			}
			if (task.status == EDownLoadStatus.STAT_FINISHED) {
				if (!item.filePath.equals(task.path)) {
					Logger.log(TAG2, item.downUrl + "，赋值前：item.path " + item.filePath);
					item.filePath = task.path;
					Logger.log(TAG2, item.downUrl + "，赋值后：item.path " + item.filePath);
				}
				//针对下载完成之后的文件进行处理，改变状态值
				FileUtil.FILE_TYPE_MIME dataType = item.dataType;
				// Only APP files move to NEEDS_INSTALL, and only items with a non-empty appId are
				// recorded in the package registry and the install cache. Every other type is
				// marked INSTALLED right away.
				if (dataType == FileUtil.FILE_TYPE_MIME.APP) { // 仅安装包才这样添加到缓存
					// 刚下载完成，等待安装
					item.status = EStatusSd.STAT_NEEDS_INSTALL;
					if (!TextUtils.isEmpty(item.appId)) {
						PackageRegistry.getInstance().setApkState(true, item.appPkg, item.appVersionName);
						InstallCache.getInstance(context).saveDownloaded(item);
					}
				} else {
					item.status = EStatusSd.STAT_INSTALLED;
				}
				// Only music, video and photo files are handed to the media scanner, so they show
				// up in the device's media library.
				if (dataType == FileUtil.FILE_TYPE_MIME.MUSIC || dataType == FileUtil.FILE_TYPE_MIME.VIDEO
						|| dataType == FileUtil.FILE_TYPE_MIME.PHOTO) {
					// 让媒体库扫描新文件
			    	MediaScannerConnection.scanFile(context, new String[]{task.path}, null, null);					
				}
				postEvent(context.getString(R.string.download_fmt_download_success, item.name));
			} else if (task.status == EDownLoadStatus.STAT_FAILED
					|| task.status == EDownLoadStatus.STAT_PASSIVE_CANCEL
					|| task.status == EDownLoadStatus.STAT_CANCELED
					|| task.status == EDownLoadStatus.STAT_STOPPED) {
				// Among the stopping statuses, only FAILED posts a message. STOPPED, CANCELED and
				// PASSIVE_CANCEL change the item without telling the user.
				if (task.status == EDownLoadStatus.STAT_FAILED) {
					postEvent(context.getString(R.string.download_fmt_download_failed, item.name));
				}
			}
			// update status
			item.setTmpStatus(EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), task.status.ordinal());
			
			// 结束时间
			if (task.status != EDownLoadStatus.STAT_DOWNLOADING) {
				// Any status other than DOWNLOADING stamps finishedTime, including PENDING and
				// READY as well as the end states.
				item.finishedTime = DateUtil.currentTimeMillis();
			}
		}
		// Runs for every task, whether or not it belongs to a ShareData.
		super.onStatusChanged(task, status);
	}

	/**
	 * Adds nothing to the base behaviour; item.Bps is taken from task.speed in onProgress instead.
	 */
	@Override
	public void onSpeedChanged(ZDMTask task, float speed) {
		super.onSpeedChanged(task, speed);
	}

	/**
	 * Copies speed and byte counts onto the item before broadcasting, because sendUpdateBroadcast
	 * computes its percent from those item fields.
	 */
	@Override
	public void onProgress(ZDMTask task, long doneBytes, long totalBytes) {
		if (task.objType.equals(ShareData.classIdentity)) {
			ShareData item = (ShareData) task.context;
			if (item == null) {
				throw new NullPointerException("when update progress, item == null");
			}
			item.Bps = task.speed;
			item.progress = doneBytes;
			item.length = totalBytes;
			
			// 下载队列界面通知
			if (task.resumable) {
				sendUpdateBroadcast(item, task, ShareFileUtil.ACTION_PROGRESS);
			}
		}
		super.onProgress(task, doneBytes, totalBytes);
	}

	@Override
	public void onError(ZDMTask task, EDownloadErrorStatus errorStatus) {
		super.onError(task, errorStatus);
	}

	/**
	 * For ShareData tasks, posts the "added" message with the item name before the superclass
	 * handles the event.
	 */
	@Override
	public void onAdded(ZDMTask task) {
		if (task.objType.equals(ShareData.classIdentity)) {
			ShareData item = (ShareData) task.context;
			if (item == null) {
				throw new NullPointerException("when task added, item == null");
			}
			// toast
			postEvent(context.getString(R.string.download_fmt_has_added, item.name));
		}
		super.onAdded(task);
	}

	/**
	 * Custom messages are ignored on purpose.
	 */
	@Override
	public void onCustomMessage(int what, int arg1, Object obj) {
		// do nothing
	}

	/**
	 * obj must be a ShareData; any other type fails on the cast. The chosen path is stored on the
	 * item as well as returned.
	 */
	@Override
	public String resolvePath(Object obj, String... params) {
		ShareData item = (ShareData) obj;
		if (item == null) {
			throw new NullPointerException("when getDmPath, item == null");
		}
		item.filePath = ShareFileUtil.getDownloadPath(item, context);
		return item.filePath;
	}

}

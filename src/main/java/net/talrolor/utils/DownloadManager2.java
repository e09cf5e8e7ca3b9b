/*
 * A singleton built on DownloadManager that ties download tasks to PkgBundleItem packages. Each
 * task is identified by the type name "PkgBundleItem" plus an app id, and carries its package in
 * bundleItem. Start, work and restart requests pass a network check, then dispatchAction routes
 * them to checkAndStartDownload, scheduleNext or restartTask. Task callbacks copy status and
 * progress into the package and, for active tasks, send broadcasts. startIdleWatcher and
 * clearFinishedTasks update the records stored under "NewTaskList".
 */
package net.talrolor.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.cache.InstallCache;
import net.dx.cye.config.AppConfig;

public class DownloadManager2 extends DownloadManager {
    static final String TAG3 = "ZDMImpl";
    static DownloadManager2 INSTANCE = null;
    Context context;
    Dialog dialog;

    /**
     * An existing instance adopts the newest context, so later broadcasts, APK checks and cache
     * writes use whichever context called last.
     */
    public static synchronized DownloadManager2 getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new DownloadManager2(ctx);
        } else {
            INSTANCE.context = ctx;
        }
        return INSTANCE;
    }

    public synchronized void startIdleWatcher() {
        final List<DownloadTask> autoStartList = new ArrayList<DownloadTask>();
        final List<DownloadTask> faultTaskList = new ArrayList<DownloadTask>();
        // The task list is locked only while sorting tasks; waitForIdle and the store writes below
        // run outside the lock.
        synchronized (tasks) {
            for (DownloadTask t : tasks) {
                switch (t.status) {
                    // Tasks in status 0 or 1 are stopped and kept for saving. Status 5 is checked
                    // below, and any other status is ignored.
                    case 0:
                        autoStartList.add(t);
                        t.stop();
                        break;
                    case 1:
                        autoStartList.add(t);
                        t.stop();
                        break;
                    case 5:
                        // A status 5 task whose saved file is not a valid APK is queued for
                        // deletion from the store.
                        boolean isApkValide = ZPackageHelper.getInstance(context)
                                .isValidApkFile(t.savePath);
                        if (!isApkValide) {
                            Logger.e(
                                    TAG3,
                                    t.savePath + " 下载完成，但安装包不完整，需删除下载记录与安装包");

                            faultTaskList.add(t);
                        }
                        break;
                }
            }
        }

        waitForIdle();

        for (DownloadTask t : autoStartList) {
            // The saved tasks are written with status 2, so the stored records no longer tell 0
            // and 1 apart.
            t.status = 2;
        }
        // The invalid downloads leave the store but remain in the in-memory task list.
        store.deleteAll("NewTaskList", faultTaskList);
        store.saveAll("NewTaskList", autoStartList);
        Logger.i("test", "程序退出时数据保存在数据库。：autoStartList.size():" + autoStartList.size());
    }

    public List<DownloadTask> getNewTaskList() {
        return store.loadAll("NewTaskList");
    }

    protected DownloadManager2(Context ctx) {
        super(ctx);
        Logger.v("alex", "new ZDMImp()");
        this.context = ctx;
    }

    /**
     * Returns the task's package, or null when bundleItem is null or of another type. Nothing is
     * stored.
     */
    public PkgBundleItem saveTask(DownloadTask task) {
        if (task.bundleItem == null || !(task.bundleItem instanceof PkgBundleItem))
            return null;

        return (PkgBundleItem) task.bundleItem;
    }

    /**
     * Returns null for an unknown id or for a task without a PkgBundleItem.
     */
    public PkgBundleItem getBundleItem(String taskId) {
        DownloadTask task = findTaskByObj("PkgBundleItem", taskId);
        if (task == null || task.bundleItem == null || !(task.bundleItem instanceof PkgBundleItem))
            return null;

        return (PkgBundleItem) task.bundleItem;
    }

    public DownloadTask findTask(String taskId) {
        return findTaskByObj("PkgBundleItem", taskId);
    }

    public DownloadTask getTask(String appPackage) {
        return findTaskByPackage("PkgBundleItem", appPackage);
    }

    private enum TaskAction {
        START_DOWNLOAD, START_WORK, RESTART_DOWNLOAD;
    }

    // ============================normal-logic-start=================================//
    public void startWork(Context ctx) {
        checkNetworkAndRun(ctx, TaskAction.START_WORK, null, false);
    }

    public void startDownload(Context ctx, PkgBundleItem pkg, boolean inited) {
        checkNetworkAndRun(ctx, TaskAction.START_DOWNLOAD, pkg, inited);
    }

    /**
     * Unlike startDownload, this skips the network check and returns the task.
     */
    public DownloadTask enqueueDownload(PkgBundleItem pkg, boolean inited) {
        return checkAndStartDownload(pkg, inited);
    }

    private void dispatchAction(TaskAction action, PkgBundleItem pkg, boolean inited) {
        switch (action) {
            case START_DOWNLOAD:
                checkAndStartDownload(pkg, inited);
                break;
            case START_WORK:
                scheduleNext();
                break;
            case RESTART_DOWNLOAD:
                restartTask(pkg);
                break;
            default:
                break;
        }
    }

    /**
     * Wi-Fi and mobile lead to the same dispatch and differ only in the log. With neither, a toast
     * is shown and the request is dropped rather than queued.
     */
    private void checkNetworkAndRun(Context context, TaskAction action, PkgBundleItem pkg,
            boolean inited) {
        if (NetworkUtils.isWifiConnected(context)) {
            Logger.d(TAG3, "checkNetDlg(WIFI)");
            dispatchAction(action, pkg, inited);
        } else if (NetworkUtils.isMobileConnected(context)) {
            Logger.d(TAG3, "checkNetDlg(2G/3G)");
            dispatchAction(action, pkg, inited);
        } else {
            Logger.d(TAG3, "checkNetDlg(NULL)");
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.network_null_msg), Toast.LENGTH_SHORT).show();
        }
    }

    public DownloadTask checkAndStartDownload(PkgBundleItem pkg, boolean active) {
        // The lookup uses the app id alone, so a new version of a known app reuses the existing
        // task and its save path.
        DownloadTask task = findTaskByObj("PkgBundleItem", pkg.appId);
        Logger.i(TAG3,
                "checkAndStartDownload " + pkg.appPkg + " task.status=" + (task != null ? task.status
                        : -1));
        if (task != null) {
            task.bundleItem = pkg;
            task.active = active;
            pkg.download_status = task.status;
            // pkg.path must be non-null here. The task's path wins, so the package points at the
            // task's file.
            if (!pkg.path.equals(task.savePath)) {
                Logger.i(TAG3, "item.path " + pkg.path + " -> " + task.savePath);
                pkg.path = task.savePath;
            }

            // Tasks in status 0, 1 or 5 are left as they are. Any other status gets pause().
            if (task.status != 1
                    && task.status != 0
                    && task.status != 5) {
                task.pause();
            }
        } else {
            Logger.i("", "checkAndStartDownload_real() new task for " + pkg.appPkg);
            // For example, appPkg com.example.app with version 1.2 gives
            // NET_DOWNLOAD_DIR/com.example.app_1.2.apk.
            pkg.path =
                    AppConfig.NET_DOWNLOAD_DIR + "/" + pkg.appPkg + "_" + pkg.appVersionName
                            + ".apk";
            File downloadDir = new File(AppConfig.NET_DOWNLOAD_DIR);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            task = new DownloadTask(this, pkg.url, pkg.path);
            task.setIdentity("PkgBundleItem", pkg.appId);
            task.bundleItem = pkg;
            task.active = active;
            // The new task's initial status is copied to the package before addTask, so callers
            // see it at once.
            pkg.download_status = task.status;

            addTask(task);
        }

        return task;
    }

    /**
     * 重新下载任务.
     *
     * @param pkg 任务数据模型
     */
    private void restartTask(PkgBundleItem pkg) {
        // Assumes a task for pkg.appId already exists, because the result is dereferenced without
        // a null check.
        DownloadTask task = findTaskByObj("PkgBundleItem", pkg.appId);
        if (!pkg.path.equals(task.savePath)) {
            Logger.i(TAG3, "item.path " + pkg.path + " -> " + task.savePath);
            pkg.path = task.savePath;
        }
        // This is the same pause() step that checkAndStartDownload applies to tasks outside status
        // 0, 1 and 5.
        task.pause();
    }

    public void restartDownload(Context context, PkgBundleItem pkg) {
        checkNetworkAndRun(context, TaskAction.RESTART_DOWNLOAD, pkg, true);
    }

    public void clearFinishedTasks() {
        resumeAll();

        List<DownloadTask> clearList = new ArrayList<DownloadTask>();
        synchronized (tasks) {
            for (DownloadTask t : tasks) {
                switch (t.status) {
                    case 3:
                        clearList.add(t);
                        break;
                }
            }
            // Removal happens under the same lock as the scan; the store delete follows outside
            // it.
            tasks.removeAll(clearList);
        }
        store.deleteAll("NewTaskList", clearList);
    }

    // ============================normal-logic-end=================================//

    @SuppressWarnings("unused")
    static void sendTaskBroadcast(Context ctx, String what, String appId, String name,
            String iconUrl, String path, int progress, int status, String taskUuid) {
        Intent i = new Intent(what);
        Bundle b = new Bundle();
        b.putString("id", appId);
        b.putString("name", name);
        b.putString("icon_url", iconUrl);
        b.putString("path", path);
        // The progress value travels under the key "result", next to the status and task id.
        b.putInt("result", progress);
        b.putInt("status", status);
        b.putString("task_id", taskUuid);
        i.putExtras(b);
        ctx.sendBroadcast(i);
    }

    public void sendInstalledBroadcast(Context ctx, String what, String installid) {
        Intent i = new Intent(what);
        Bundle b = new Bundle();
        b.putString("installed_id", installid);
        i.putExtras(b);
        ctx.sendBroadcast(i);
    }

    @Override
    public void onStatusChanged(DownloadTask task, int status) {
        super.onStatusChanged(task, status);
        // Base handling always runs first, and tasks without a PkgBundleItem get nothing more.
        if (task.bundleItem == null || !(task.bundleItem instanceof PkgBundleItem))
            return;

        PkgBundleItem pkg = (PkgBundleItem) task.bundleItem;
        pkg.download_status = status;
        // Only active tasks broadcast. The progress extra is 0 here, and the new status goes under
        // "status".
        if (task.active)
            sendTaskBroadcast(context, "net.dengxian.action.DOWNLOAD_FINISHED", pkg.appId, pkg.appName,
                    pkg.icon_url, pkg.path, 0, pkg.download_status, task.taskUuid);
    }

    @Override
    public void onProgressChanged(DownloadTask task, long done, long total) {
        super.onProgressChanged(task, done, total);
        if (task.bundleItem == null || !(task.bundleItem instanceof PkgBundleItem))
            return;

        PkgBundleItem pkg = (PkgBundleItem) task.bundleItem;
        // The package keeps raw byte counts; the percentage is computed only for the broadcast.
        pkg.progress = done;
        pkg.size = total;
        if (task.active) {
            // For example, 2,500,000 of 10,000,000 bytes gives 25. With a total of 0 the float
            // result is NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
            int p = (int) ((float) pkg.progress / (float) pkg.size * 100.0f);
            sendTaskBroadcast(context, "net.dengxian.action.UPDATE_DOWNLOAD_PROGRESS", pkg.appId, pkg.appName,
                    pkg.icon_url, pkg.path, p, 0, task.taskUuid);
        }
    }

    @Override
    public void onDownloadFinished(DownloadTask task, int result) {
        // Only a task ending in status 5 with a PkgBundleItem is recorded. The package is marked
        // before super.onDownloadFinished runs.
        if (task.status == 5 && task.bundleItem != null
                && task.bundleItem instanceof PkgBundleItem) {
            PkgBundleItem pkg = (PkgBundleItem) task.bundleItem;
            pkg.status = 1;
            // Records the package name and version as having an APK, then saves the package to the
            // install cache.
            PackageRegistry.getInstance()
                    .setApkState(true, pkg.appPkg, pkg.appVersionName);
            InstallCache.getInstance(context).saveDownloaded(pkg);
        }
        super.onDownloadFinished(task, result);
    }
}

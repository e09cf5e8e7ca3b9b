package net.dorrovo.net;

import net.dx.cye.bean.ShareData;
import net.dorrovo.net.ZDMTask.EDownLoadStatus;

/**
 * Run once the share service is up: gives each download restored from the store its transfer
 * record back, then lets the queue go on with the pending ones. A download whose record is gone
 * stays stopped until checkAndStartDownload binds one and restarts it.
 */
public class StartWorkTask implements Runnable {
    private final InitDaemon daemon;

    public StartWorkTask(InitDaemon daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        ShareDownloadManager manager = daemon.zdmManager;
        for (ZDMTask task : manager.getAllTasks()) {
            if (task.context == null && ShareData.classIdentity.equals(task.objType)) {
                task.context = daemon.transferManager.findById(task.objId, false);
                if (task.context == null && task.status == EDownLoadStatus.STAT_PENDING)
                    task.status = EDownLoadStatus.STAT_STOPPED;
            }
        }
        manager.scheduleTasks();
    }
}

/*
 * Mirrors download manager events into the receiver screen's share list. Status and progress
 * events look up the task's ShareData and pass it to updateShareData. An added task appends its
 * ShareData to shareList, then updates with null as the item. A removed task only refreshes the
 * clear button, and percent and error events are ignored. Every update passes 0 as its first
 * argument, where the sender screen passes 1.
 */
package net.dx.cye.transmission.view;

import net.dx.cye.bean.ShareData;
import net.dorrovo.net.DownloadManager;
import net.dorrovo.net.ShareFileUtil;
import net.dorrovo.net.ZDMTask;

class ReceiverTaskListener implements DownloadManager.TaskListener{
    final ActivityFileReceiver receiver;

    ReceiverTaskListener(ActivityFileReceiver activityFileReceiver) {
        this.receiver = activityFileReceiver;
    }

    @Override
    public void onStatusChanged(ZDMTask task, ZDMTask.EDownLoadStatus status) {
        ShareData shareData = ShareFileUtil.findShareDataForTask(receiver.fileReceiverClient, task,
                receiver.shareManager);
        receiver.updateShareData(0, shareData, receiver.shareList);
    }

    @Override
    public void onProgress(ZDMTask task, long downLen, long totalLen) {
        ShareData shareData = ShareFileUtil.findShareDataForTask(receiver.fileReceiverClient, task,
                receiver.shareManager);
        receiver.updateShareData(0, shareData, receiver.shareList);
    }

    @Override
    public void onPercent(ZDMTask task, float percent) {

    }

    @Override
    public void onError(ZDMTask task, ZDMTask.EDownloadErrorStatus status) {
    }

    @Override
    public void onAdded(ZDMTask task) {
        ShareData shareData = ShareFileUtil.findShareDataForTask(receiver.fileReceiverClient, task,
                receiver.shareManager);
        // Appended without a duplicate check, so each onAdded call adds a row.
        receiver.shareList.add(shareData);
        receiver.updateShareData(0, null, receiver.shareList);
    }

    @Override
    public void onRemoved(ZDMTask task) {
        receiver.updateClearButton();
    }
}

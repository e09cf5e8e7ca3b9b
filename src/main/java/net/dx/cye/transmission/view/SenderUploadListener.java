/*
 * Mirrors upload events into the sender screen's share list, always calling updateShareData with 1
 * as the first argument. Progress and status changes pass the changed ShareData. Added items and
 * changed share lists are appended to shareList and followed by an update with null as the item.
 * Percent and removal events change nothing.
 */
package net.dx.cye.transmission.view;

import java.util.List;

import net.dx.cye.bean.ShareData;
import net.dorrovo.net.HttpSocket;
import net.dorrovo.net.ShareDataSource;

class SenderUploadListener implements ShareDataSource.Listener {
    final ActivityFileSender sender;

    SenderUploadListener(ActivityFileSender activityFileSender) {
        this.sender = activityFileSender;
    }

    @Override
    public void onProgress(ShareData shareData, long downLen, long totalLen) {
        sender.updateShareData(1, shareData, sender.shareList);
    }

    @Override
    public void onPercent(ShareData shareData, float percent) {

    }

    @Override
    public void onStatusChanged(ShareData shareData, HttpSocket.EUploadStatus status) {
        sender.updateShareData(1, shareData, sender.shareList);
    }

    @Override
    public void onAdded(ShareData shareData) {
        // An item already flagged isAddedUploadList is skipped, so this path never lists it twice.
        if (!shareData.isAddedUploadList) {
            sender.shareList.add(shareData);
            sender.updateShareData(1, null, sender.shareList);
        }
    }

    @Override
    public void onRemoved(ShareData data) {
        // 发送端不接受服务器端删除共享文件
    }

    @Override
    public void onShareListChanged(List<? extends ShareData> list) {
        // Appends the whole list without checking for items already present.
        sender.shareList.addAll(list);
        sender.updateShareData(1, null, sender.shareList);
    }
}

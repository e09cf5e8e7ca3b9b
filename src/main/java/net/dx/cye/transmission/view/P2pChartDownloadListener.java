/*
 * Forwards download status and progress to the p2p chat's list. Each event first runs the base
 * listener. It then looks up the ShareData that belongs to the task through the chat client and
 * share manager. Finally it asks the adapter, which must be a ReceiveFileChartItem, to refresh
 * that item.
 */
package net.dx.cye.transmission.view;

import net.dx.cye.bean.ShareData;
import net.dorrovo.net.EmptyTaskListener;
import net.dorrovo.net.ShareFileUtil;
import net.dorrovo.net.ZDMTask;

/**
 * 下载任务监听器。
 */
class P2pChartDownloadListener extends EmptyTaskListener {
    final ActivityP2pChart chart;

    P2pChartDownloadListener(ActivityP2pChart activityP2pChart) {
        this.chart = activityP2pChart;
    }

    @Override
    public void onStatusChanged(ZDMTask task, ZDMTask.EDownLoadStatus status) {
        super.onStatusChanged(task, status);
        // Looked up anew on every event, and the adapter receives whatever the lookup returns.
        ShareData shareData = ShareFileUtil.findShareDataForTask(chart.chatClient, task, chart.shareManager);
        ((ReceiveFileChartItem) chart.adapter).refreshItem(shareData);
    }

    @Override
    public void onProgress(ZDMTask task, long downLen, long totalLen) {
        super.onProgress(task, downLen, totalLen);
        ShareData shareData = ShareFileUtil.findShareDataForTask(chart.chatClient, task, chart.shareManager);
        ((ReceiveFileChartItem) chart.adapter).refreshItem(shareData);
    }
}

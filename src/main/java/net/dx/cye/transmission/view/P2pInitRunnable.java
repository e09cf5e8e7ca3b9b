/*
 * Runs the p2p chart's pending step. For Init_Msg it reads the history key stored under the remote
 * user's id, gives it to the chart and to its ReceiveFileChartItem adapter, and refreshes the
 * view.
 */
package net.dx.cye.transmission.view;

class P2pInitRunnable implements Runnable {

    final ActivityP2pChart chart;
    P2pInitRunnable(ActivityP2pChart activityP2pChart) {
        this.chart = activityP2pChart;
    }
    @Override
    public void run() {
        // The choice is read when run executes, not when the runnable is posted; only Init_Msg
        // does any work.
        switch (chart.runnableChoice) {
            case Init_Msg:
                ReceiveFileChartItem adapter = (ReceiveFileChartItem) chart.adapter;
                chart.userId = chart.chatManager.getString(chart.remoteUserId);
                adapter.setUserId(chart.userId);
                chart.refreshView();
            default:
                break;
        }
    }
}

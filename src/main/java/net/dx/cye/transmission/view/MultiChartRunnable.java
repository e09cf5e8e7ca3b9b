/*
 * Loads the group chat's history key. It reads multichat_user_id from the chat manager, stores it
 * on the chart and on its adapter, which must be a ChatChartAdapter, then refreshes the chart
 * view.
 */
package net.dx.cye.transmission.view;

class MultiChartRunnable implements Runnable {
    final ActivityMultiChart chart;

    MultiChartRunnable(ActivityMultiChart activityMultiChart) {
        this.chart = activityMultiChart;
    }

    @Override
    public void run() {
        ChatChartAdapter adapter = (ChatChartAdapter) chart.adapter;
        chart.userId = chart.chatManager.getString("multichat_user_id");
        adapter.setUserId(chart.userId);
        chart.refreshView();
    }
}

/*
 * Multi-user chat screen: it reports MultiChart mode and, after the base setup, posts a
 * MultiChartRunnable on chartView to run 200 ms later.
 */
package net.dx.cye.transmission.view;

public class ActivityMultiChart extends ActivityBaseChart {
    public static final String MULTI_USER_ID_KEY = "multichat_user_id";

    @Override
    public ChartMode getChartMode() {
        return ChartMode.MultiChart;
    }

    @Override
    public void setupChart() {
        super.setupChart();
        chartRunnable = new MultiChartRunnable(this);
        chartView.postDelayed(chartRunnable, 200L);
    }
}

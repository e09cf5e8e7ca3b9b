/*
 * Drives the chart list's span animation and visible-range updates from scroll events. A fling or
 * a touch scroll pauses the animator and refreshes items. When scrolling goes idle, it refreshes,
 * applies the range saved by the last onScroll and resumes the animator. While the chart's
 * flinging or touchScrolling flag is set, onScroll updates the range live; otherwise it only
 * stores the numbers for the idle case.
 */
package net.dx.cye.transmission.view;

import android.widget.AbsListView;

import net.dx.cye.transmission.custom.SpanAnimator;

class ChartScrollListener implements android.widget.AbsListView.OnScrollListener{
    final ActivityBaseChart chart;

    ChartScrollListener(ActivityBaseChart activityBaseChart) {
        this.chart = activityBaseChart;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Created lazily in both callbacks, since either one may run first.
        if (chart.spanAnimator == null) {
            chart.spanAnimator = new SpanAnimator(chart.currentActivity);
        }
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 该状态下用户不会碰触屏幕而且scroll正在平缓的减速直至停止
                chart.spanAnimator.pause();
                chart.refreshItems();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// scroll 已不在持续滑动了
                // 更新显示内容
                chart.refreshItems();
                // Uses the values stored by onScroll, because this callback receives no positions
                // of its own.
                chart.updateVisibleRange(view, this.chart.firstVisibleItem, this.chart.visibleItemCount,
                        this.chart.totalItemCount);
                // 继续动画
                chart.spanAnimator.resume();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // 暂停目前动画运行
                chart.spanAnimator.pause();
                // 刷新列表
                chart.refreshItems();
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (chart.spanAnimator == null) {
            chart.spanAnimator = new SpanAnimator(chart.currentActivity);
        }
        // 实时更新显示内容，第一个可见item等
        if (this.chart.flinging || this.chart.touchScrolling) {
            chart.updateVisibleRange(view, firstVisibleItem, visibleItemCount, totalItemCount);
        } else {
            // When the list is not moving, the range is only remembered here and applied on the
            // next idle state.
            this.chart.firstVisibleItem = firstVisibleItem;
            this.chart.visibleItemCount = visibleItemCount;
            this.chart.totalItemCount = totalItemCount;
        }
    }
}

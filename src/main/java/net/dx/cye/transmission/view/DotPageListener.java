/*
 * Keeps the page-indicator dots in step with the pager: on each page selection it resets the dots
 * on either side to normal and marks the selected one focused.
 */
package net.dx.cye.transmission.view;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import net.talrolor.utils.Logger;
import net.dx.groupshare.R;

class DotPageListener implements ViewPager.OnPageChangeListener {
    final ActivityBaseChart chart;

    DotPageListener(ActivityBaseChart chart) {
        this.chart = chart;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // p is the index before the new page and dotWidth the one after, each skipped when outside
        // 0..dotCount-1; a dot more than one step away keeps whatever image it had.
        int p = arg0 - 1;
        int dotWidth = arg0 + 1;
        int dotCount = chart.dotContainer.getChildCount();
        Logger.debug(chart.TAG, "arg0: " + arg0 + " // p: " + p + " // next: " + dotWidth + " // dotCount: " + dotCount);
        if (p >= 0) {
            ((ImageView) chart.dotContainer.getChildAt(p)).setImageResource(R.drawable.shape_page_dot_normal);
        }
        if (dotWidth < dotCount) {
            ((ImageView) chart.dotContainer.getChildAt(dotWidth)).setImageResource(R.drawable.shape_page_dot_normal);
        }
        ((ImageView) chart.dotContainer.getChildAt(arg0)).setImageResource(R.drawable.shape_page_dot_focused);
    }
}

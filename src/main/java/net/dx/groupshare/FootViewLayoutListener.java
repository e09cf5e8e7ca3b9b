/*
 * On a global layout pass, stores the footer's measured height under
 * sp_main_activity_footview_height, but only while prefs.getFootViewHeight() still reports 0.
 */
package net.dx.groupshare;

import android.view.ViewTreeObserver;

class FootViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity activity;

    FootViewLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (this.activity.prefs.getFootViewHeight() == 0) {
            this.activity.prefs.putInt("sp_main_activity_footview_height", this.activity.footView.getMeasuredHeight());
        }
    }
}

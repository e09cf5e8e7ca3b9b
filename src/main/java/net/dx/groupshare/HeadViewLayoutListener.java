/*
 * While prefs.getHeadViewHeight() reports 0, stores a header height made of the top bar's measured
 * height plus the shared-files hint's height and AppConfig.TOPBAR_MARGIN, with the
 * hint-plus-margin sum cast to int before it is added.
 */
package net.dx.groupshare;

import android.view.ViewTreeObserver;

import net.dx.cye.config.AppConfig;

class HeadViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity activity;

    HeadViewLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (this.activity.prefs.getHeadViewHeight() == 0) {
            this.activity.prefs.putInt("sp_main_activity_headview_height", this.activity.topBarView.getMeasuredHeight() + ((int) (this.activity.sharedFilesHint.getMeasuredHeight() + AppConfig.TOPBAR_MARGIN)));
        }
    }
}

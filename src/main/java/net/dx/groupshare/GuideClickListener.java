/*
 * Advances the first-run guide: the guide view's tag holds the current step number (MainHandler
 * sets it to 11), which is parsed back to an int for MainActivity.showGuideStep.
 */
package net.dx.groupshare;

import android.view.View;

class GuideClickListener implements View.OnClickListener {
    final MainHandler parent;

    GuideClickListener(MainHandler parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        MainActivity.showGuideStep(this.parent.activity, Integer.valueOf(this.parent.activity.guideView.getTag().toString()).intValue());
    }
}

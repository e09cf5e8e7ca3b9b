/*
 * Shows the Wi-Fi guide for the current share name, building a new WifiGuideDialog on the current
 * activity for every click.
 */
package net.dx.groupshare;

import android.view.View;

import net.dx.cye.homepage.WifiGuideDialog;

class HomepageClickListener implements View.OnClickListener {
    final MainActivity activity;

    HomepageClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new WifiGuideDialog(this.activity.currentActivity).showWifiGuide(this.activity.getCurrentShareName());
    }
}

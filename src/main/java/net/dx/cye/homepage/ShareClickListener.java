/*
 * On tap, reads the current Wi-Fi name from the activity's helper, converts it with displaySsid
 * and shows the Wi-Fi guide dialog with that text.
 */
package net.dx.cye.homepage;

import android.view.View;

class ShareClickListener implements View.OnClickListener {

    final PersonalShareActivity activity;

    ShareClickListener(PersonalShareActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String wifiName = activity.appHelper.getWifiName();
        new WifiGuideDialog(activity.context).showWifiGuide(activity.appHelper.displaySsid(wifiName));
    }

}

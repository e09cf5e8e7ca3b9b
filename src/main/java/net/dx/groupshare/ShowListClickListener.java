/*
 * On click, turns the app helper's current scan results into a home list via buildHomeList and
 * passes it to the activity's showList.
 */
package net.dx.groupshare;

import android.view.View;

import java.util.List;

import net.dx.cye.bean.HomeScanResultBean;

class ShowListClickListener implements View.OnClickListener {
	final MainActivity activity;

	ShowListClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		List<HomeScanResultBean> validList = activity.appHelper.buildHomeList(activity.appHelper.getScanResults());

		activity.showList(validList);
	}
}

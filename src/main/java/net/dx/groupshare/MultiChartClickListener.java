/*
 * Opens ActivityMultiChart for a result under request code 108, which sets its result apart from
 * other screens the activity starts for results.
 */
package net.dx.groupshare;

import android.content.Intent;
import android.view.View;

import net.dx.cye.transmission.view.ActivityMultiChart;

class MultiChartClickListener implements View.OnClickListener {
	final MainActivity activity;

	MultiChartClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent(activity.currentActivity, ActivityMultiChart.class);
		activity.startActivityForResult(intent, 108);
	}
}
